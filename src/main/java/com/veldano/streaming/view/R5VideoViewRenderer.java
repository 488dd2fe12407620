/*
 * Forwards GL surface lifecycle and draw callbacks to an R5Stream, which does the actual drawing.
 * Until the stream reports its network ready, it clears a few blank frames; on the first ready
 * frame it re-sends the surface size and skips drawing, then draws each later frame through
 * onDrawFrame(int, int). The width and height from onSurfaceChanged are kept so that a stream
 * attached later receives the current size.
 */
package com.veldano.streaming.view;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.veldano.streaming.R5Stream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class R5VideoViewRenderer implements GLSurfaceView.Renderer {

    public static String TAG = "R5VideoViewRenderer";
    private static int maxBlankFrames = 5;
    /**
     * The counter starts at the maximum, so nothing is cleared before the stream has been ready
     * once; after a ready spell, at most 5 clears follow, counting from 0 to 5.
     */
    private int blankFrameCount = maxBlankFrames;
    protected R5Stream stream;
    protected int width;
    protected int height;
    protected GLSurfaceView view;
    protected boolean overrideCoreRenderer = true;

    public R5VideoViewRenderer(GLSurfaceView view) {
        this.view = view;
        setUpGLView(view, this);
    }

    /**
     * This is a hook for subclasses, called from the constructor before subclass fields are
     * initialised; it is empty here.
     */
    protected void setUpGLView(GLSurfaceView view, GLSurfaceView.Renderer renderer) {

    }

    public GLSurfaceView getGLView() {
        return view;
    }

    public void attachStream(R5Stream stream) {
        // Attaching the same stream again does nothing, so its surface callbacks are not repeated.
        if (this.stream != null && this.stream == stream) {
            return;
        }
        this.stream = stream;
        if (this.stream != null) {
            stream.on_surface_created();
            // Before the first onSurfaceChanged, width and height are both 0.
            stream.on_surface_changed(width, height);
        }
    }

    public void start() {
        view.setRenderer(this);
    }

    /**
     * Pauses the view's rendering thread. A GLSurfaceView takes a renderer only once, so the
     * renderer is not taken off it.
     */
    public void stop() {
        view.onPause();
    }

    /**
     * Orientation and scale are not used in this class.
     */
    public void onDrawFrame(int orientation, int scale) {
        // Passes 1 while overrideCoreRenderer is false and 0 when it is true.
        stream.on_draw_frame(!overrideCoreRenderer ? 1 : 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (this.stream != null) {
            stream.on_surface_created();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        if (this.stream != null) {
            stream.on_surface_changed(width, height);
        }
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (this.stream == null || !this.stream.getNetworkIsReady()) {
            // render some blank frames
            if (blankFrameCount < maxBlankFrames) {
                gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                blankFrameCount += 1;
            }
        } else {
            if (blankFrameCount > 0) {
                // re-send the surface size once the stream becomes ready
                stream.on_surface_changed(width, height);
                blankFrameCount = 0;
                // This frame is spent on the resize, and drawing starts on the next frame.
                return;
            }
            onDrawFrame(stream.getOrientationMetadata(), stream.getScaleMode());
            blankFrameCount = 0;
        }
    }
}
