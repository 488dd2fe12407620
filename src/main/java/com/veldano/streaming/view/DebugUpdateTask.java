/*
 * On the main thread, each tick creates the renderer or preview surface for the stream's mode if
 * it is still missing, then shows, refreshes or removes the debug text overlay according to
 * showDebug. It reads and writes package-private fields of R5VideoView directly, so it depends on
 * running on the UI thread as DebugTimerTask arranges.
 */
package com.veldano.streaming.view;

import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldano.streaming.R5Stream;

class DebugUpdateTask implements Runnable {

    final DebugTimerTask timerTask;

    DebugUpdateTask(DebugTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        // With no stream there is nothing to set up or report, and an overlay that already exists
        // is left as it is.
        if (timerTask.videoView.stream == null)
            return;

        if (timerTask.videoView.stream.getStreamMode() == R5Stream.StreamMode.Susbscribe && timerTask.videoView.renderer == null) {
            Log.d("R5VideoView", "StartTimer() subscriber");
            timerTask.videoView.initSubscribeRenderer();
        } else if (timerTask.videoView.stream.getStreamMode() == R5Stream.StreamMode.Publish && timerTask.videoView.previewSurface == null) {
            Log.d("R5VideoView", "StartTimer() publisher");
            timerTask.videoView.initPublisherSurface();
        }
        if (timerTask.videoView.showDebug) {
            String info = "";
            try {
                // If this throws, info stays empty and the overlay is shown blank rather than
                // skipped.
                info = timerTask.videoView.stream.getDebugInfo();
            } catch (Exception e) {
                Log.e("R5VideoView", "Failed to get debug info");
                e.printStackTrace();
            }

            // The overlay is made once and kept in the view's field; bringChildToFront keeps it
            // above the video surface added earlier.
            if (timerTask.videoView.debugView == null) {
                timerTask.videoView.debugView = new TextView(timerTask.view.getContext());
                timerTask.videoView.debugView.setTextColor(Color.WHITE);
                timerTask.videoView.debugView.setBackgroundColor(Color.argb(70, 0, 0, 0));
                timerTask.videoView.addView(timerTask.videoView.debugView, FrameLayout.LayoutParams.MATCH_PARENT);
                timerTask.videoView.bringChildToFront(timerTask.videoView.debugView);
            }
            timerTask.videoView.debugView.setText(info);
        } else if (timerTask.videoView.debugView != null) {
            timerTask.videoView.removeView(timerTask.videoView.debugView);
            timerTask.videoView.debugView = null;
        }
    }
}
