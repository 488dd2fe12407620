/*
 * Runs on the Timer's background thread and posts a new DebugUpdateTask to the main looper, so
 * each tick's work on the view happens on the UI thread.
 */
package com.veldano.streaming.view;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

class DebugTimerTask extends TimerTask {
    final R5VideoView videoView;
    final R5VideoView view;

    DebugTimerTask(R5VideoView videoView, R5VideoView view) {
        this.videoView = videoView;
        this.view = view;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new DebugUpdateTask(this));
    }
}
