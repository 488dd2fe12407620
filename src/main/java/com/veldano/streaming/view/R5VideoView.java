/*
 * A FrameLayout that hosts a stream's video, either as a plain SurfaceView for publishing that
 * sizes itself to keep the source aspect ratio, or as a GLSurfaceView driven by
 * R5VideoViewRenderer for subscribing. attachStream picks the surface from the stream mode and
 * starts a 250 ms Timer whose ticks finish setup and update the debug overlay on the main thread.
 * The timer is cancelled when the view leaves its window and restarted when it returns. Z-order
 * flags are stored on the view and applied to whichever surface exists, and turning either flag on
 * turns the other off.
 */
package com.veldano.streaming.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.source.R5VideoSource;

import java.util.Timer;

public class R5VideoView extends FrameLayout {

    private static final String LOG_TAG = "R5VideoView";

    /**
     * Current stream or null; it is read by DebugUpdateTask and by the preview surface's
     * onMeasure.
     */
    R5Stream stream;

    // Publisher
    SurfaceView previewSurface;

    // Subscribe Renderer
    R5VideoViewRenderer renderer;

    /**
     * Non-null only after startDebugTimer, and reset to null by attachStream(null) and by
     * onDetachedFromWindow.
     */
    private Timer refreshTimer;

    /**
     * Stored here so they apply to surfaces made later, in initPublisherSurface and attachGLView,
     * as well as to the current one.
     */
    private boolean zOrderOnTopFlag = false;
    private boolean zOrderMediaOverlayFlag = false;

    /**
     * Size and scale mode passed to getPreviewSurface; streamlessSet marks that a non-zero size
     * was given, so the preview keeps that aspect without a stream, and attachStream clears it.
     */
    protected int width;
    protected int height;
    protected int scale;
    protected boolean streamlessSet;

    /**
     * Read by DebugUpdateTask on each tick, so it only has an effect while the debug timer runs.
     */
    boolean showDebug = false;
    TextView debugView;

    public R5VideoView(Context context) {
        super(context);
    }

    public R5VideoView(Context context, R5Stream stream) {
        super(context);
        attachStream(stream);
    }

    /**
     * No stream is attached here, so no debug timer starts and the surface is created unbound.
     */
    public R5VideoView(final Context context, R5Stream.StreamMode mode) {
        super(context);
        // The same choice as attachStream makes for a stream in this mode.
        if (mode == R5Stream.StreamMode.Susbscribe) {
            initSubscribeRenderer();
        } else {
            initPublisherSurface();
        }
    }

    public R5VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * initialize the publisher video renderer
     */

    final void initPublisherSurface() {
        Log.d(LOG_TAG, "init publisher renderer ()");
        // If the surface already exists it is only rebound to the current stream, so no second
        // surface is added.
        if (previewSurface != null) {
            if (stream != null)
                stream.setView(previewSurface);
            return;
        }

        previewSurface = new SurfaceView(getContext()) {
            // The measuring code reads scale, width, height and streamlessSet from this same outer
            // view.
            private R5VideoView videoView = R5VideoView.this;

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // resolveSize yields the size the parent allows, for example the exact size under
                // an EXACTLY spec.
                int measuredWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                int measuredHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

                // Without a stream or an explicit size there is no aspect to keep, so default
                // measuring applies.
                if (!streamlessSet && videoView.stream == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                R5VideoSource source;
                // When a stream is present, its scale mode overwrites the scale passed to
                // getPreviewSurface.
                if (!streamlessSet) {
                    source = videoView.stream.getVideoSource();
                    scale = videoView.stream.getScaleMode();
                } else {
                    source = null;
                }

                // if scaling none or stretch, proceed as normal
                if (scale >= 2 || (!streamlessSet && source == null)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                float sourceAspect;

                // A source turned 90 or 270 degrees swaps its axes, so the aspect is inverted; for
                // example, 16:9 (1.778) becomes 0.5625.
                if (source != null) {
                    if (source.getOrientation() % 180 == 0) {
                        sourceAspect = source.getDisplayAspect();
                    } else {
                        sourceAspect = 1.0f / source.getDisplayAspect();
                    }
                } else {
                    // This is the streamlessSet path, and the cast makes the division floating
                    // point: 640 and 480 give 1.333.
                    sourceAspect = (float) width / height;
                }

                float containerAspect = (measuredWidth * 1.0f) / (measuredHeight * 1.0f);
                // In mode 0 a 1000x500 container (2.0) with a 1.5 source becomes 750x500, and a
                // 500x500 container becomes 500x333, so the result fits inside. In mode 1 a
                // 500x500 container with a 1.5 source becomes 750x500 and overflows the container.
                if ((scale == 0 && containerAspect > sourceAspect) || (scale == 1 && containerAspect < sourceAspect)) {
                    measuredWidth = (int) (measuredHeight * sourceAspect);
                } else {
                    measuredHeight = (int) (measuredWidth / sourceAspect);
                }

                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        };

        // Binding here covers a stream that was attached before the surface existed.
        if (stream != null)
            stream.setView(previewSurface);

        // The flags are set before addView so they apply when the surface is attached.
        previewSurface.setZOrderOnTop(zOrderOnTopFlag);
        previewSurface.setZOrderMediaOverlay(zOrderMediaOverlayFlag);

        // This two-argument addView takes a child index; MATCH_PARENT equals -1, which adds the
        // surface as the last child with default layout params.
        addView(previewSurface, LayoutParams.MATCH_PARENT);
    }

    /**
     * initialize the subscriber video renderer
     */

    final void initSubscribeRenderer() {

        // Remove the original view
        if (previewSurface != null) {
            // Switching to subscribing removes the publisher surface and unbinds it from the
            // stream.
            Log.d(LOG_TAG, "remove initial view");
            removeView(previewSurface);
            if (stream != null)
                stream.setView(null);
            // Gone from the layout, so a later publisher surface is made afresh.
            previewSurface = null;
        }

        // The renderer is created only once, and a renderer supplied through setRenderer is kept
        // as it is.
        if (renderer == null) {
            Log.d(LOG_TAG, "initSubscribe() - internal");

            GLSurfaceView newGlSurfaceView = new GLSurfaceView(getContext());
            // Requests an OpenGL ES 2 context with 8-bit RGBA and no depth or stencil buffer.
            newGlSurfaceView.setEGLContextClientVersion(2);
            newGlSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            renderer = new R5VideoViewRenderer(newGlSurfaceView);
            // With false, onDrawFrame passes 1 to the stream's on_draw_frame.
            renderer.overrideCoreRenderer = false;

            addView(newGlSurfaceView, LayoutParams.MATCH_PARENT);
            // attachStream calls the stream's surface callbacks right away with a 0x0 size, and
            // the real size follows in onSurfaceChanged.
            if (this.stream != null)
                renderer.attachStream(this.stream);
            renderer.start();
        }
    }

    /**
     * Reapplies the flags to the live surface; the publisher surface is used when both exist, and
     * nothing happens before either is made. In each branch the flag being cleared is turned off
     * before the other is set.
     */
    private void applyZOrder() {
        if (previewSurface != null) {
            // Stream Publisher (SurfaceView)
            if (zOrderOnTopFlag) {
                previewSurface.setZOrderMediaOverlay(false);
                previewSurface.setZOrderOnTop(true);
            } else if (zOrderMediaOverlayFlag) {
                previewSurface.setZOrderOnTop(false);
                previewSurface.setZOrderMediaOverlay(true);
            } else {
                previewSurface.setZOrderMediaOverlay(false);
                previewSurface.setZOrderOnTop(false);
            }
        } else if (renderer != null) {

            // Stream Subscriber (GLSurfaceView)
            GLSurfaceView surfaceView = renderer.getGLView();
            if (surfaceView != null) {
                if (zOrderOnTopFlag) {
                    surfaceView.setZOrderMediaOverlay(false);
                    surfaceView.setZOrderOnTop(true);
                } else if (zOrderMediaOverlayFlag) {
                    surfaceView.setZOrderOnTop(false);
                    surfaceView.setZOrderMediaOverlay(true);
                } else {
                    surfaceView.setZOrderMediaOverlay(false);
                    surfaceView.setZOrderOnTop(false);
                }
            }
        }
    }

    /**
     * Used for external renderers; it applies the stored z-order flags before adding the view, as
     * initPublisherSurface does, and ignores a null view.
     */
    private void attachGLView(GLSurfaceView view) {
        if (view != null) {
            view.setZOrderOnTop(zOrderOnTopFlag);
            view.setZOrderMediaOverlay(zOrderMediaOverlayFlag);
            addView(view, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Cancelling any previous timer keeps only one timer running, and dropping the overlay lets
     * the next tick rebuild it when showDebug is set.
     */
    private void startDebugTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (debugView != null) {
            this.removeView(debugView);
            debugView = null;
        }

        refreshTimer = new Timer();
        // The first tick comes after 250 ms and then every 250 ms, each posting work to the main
        // thread; the same view fills both fields of the task.
        refreshTimer.scheduleAtFixedRate(new DebugTimerTask(this, this), 250, 250);
    }

    /**
     * Set whether the surface should be on top of all other views and surfaces.
     * Turning this on turns off the media overlay setting. The default is false.
     *
     * @param onTop whether the surface is placed on top
     */
    public void setZOrderOnTop(boolean onTop) {
        zOrderOnTopFlag = onTop;
        if (onTop) {
            zOrderMediaOverlayFlag = false;
        }
        applyZOrder();
    }

    public boolean getZOrderOnTop() {
        return zOrderOnTopFlag;
    }

    /**
     * Control whether the surface is placed on top of another regular surface view in the window.
     * Turning this on turns off the on-top setting.
     *
     * @param onTop whether the surface is placed as a media overlay
     */
    public void setZOrderMediaOverlay(boolean onTop) {
        zOrderMediaOverlayFlag = onTop;
        if (onTop) {
            zOrderOnTopFlag = false;
        }
        applyZOrder();
    }

    public boolean getZOrderMediaOverlay() {
        return zOrderMediaOverlayFlag;
    }

    /**
     * Returns the preview surface, creating it if needed
     */

    public SurfaceView getPreviewSurface() {

        // A zero size leaves streamlessSet as it was, because only a non-zero size changes it.
        return getPreviewSurface(0, 0, 0);
    }

    /**
     * Returns the preview surface, creating it if needed
     */

    public SurfaceView getPreviewSurface(int width, int height) {
        return getPreviewSurface(width, height, 0);
    }

    /**
     * Returns the preview surface, creating it if needed
     */
    public SurfaceView getPreviewSurface(int _width, int _height, int _scale) {
        // These are stored even when zero, but onMeasure uses width and height only when
        // streamlessSet is true.
        this.width = _width;
        this.height = _height;
        this.scale = _scale;

        if (this.width != 0 && this.height != 0) {
            streamlessSet = true;
        }

        // An existing surface is returned unchanged, and the new size and scale take effect at its
        // next measure pass.
        if (previewSurface == null) {
            Log.d(LOG_TAG, "getPreviewSurface()");
            initPublisherSurface();
        }
        return previewSurface;
    }

    public void setStreamRotation(float rotation) {
        // The int cast drops the fractional part, so 90.7 becomes 90.
        previewSurface.setRotation((int) rotation);
    }

    /**
     * Attach the stream and start live rendering
     */

    public void attachStream(final R5Stream stream) {
        // A stream replaces any fixed size set through getPreviewSurface.
        this.streamlessSet = false;
        this.stream = stream;
        // An existing renderer is rebound first, even to null, so it stops calling the old stream.
        if (renderer != null)
            renderer.attachStream(stream);
        if (this.stream != null) {
            Log.d(LOG_TAG, "attachStream():stream " + stream.getStreamMode());
            if (stream.getStreamMode() == R5Stream.StreamMode.Publish) {
                Log.d(LOG_TAG, "init publisher renderer =>");
                initPublisherSurface();
            } else if (stream.getStreamMode() == R5Stream.StreamMode.Susbscribe) {
                initSubscribeRenderer();
            } else {
                // A mode that is neither Publish nor Susbscribe is handled like publishing.
                Log.d(LOG_TAG, "init renderer =>");
                initPublisherSurface();
            }
            // The timer's ticks can also create a surface that is still missing later.
            startDebugTimer();
        } else {
            Log.d(LOG_TAG, "attachStream():nostream");
            // A null stream stops the timer but leaves the surfaces and any overlay in place.
            if (refreshTimer != null)
                refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public R5VideoViewRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(R5VideoViewRenderer vRenderer) {
        // The old renderer is paused but its GL view stays in the layout, and the new view is
        // added after it. Passing null only pauses the current renderer, which stays in the field.
        if (renderer != null) {
            renderer.stop();
        }
        if (vRenderer != null) {
            Log.d(LOG_TAG, "setRenderer() - external.");
            renderer = vRenderer;
            attachGLView(renderer.getGLView());
            if (stream != null)
                renderer.attachStream(stream);
            renderer.start();
        }
    }

    /**
     * The debug timer runs only while the view is in a window: it stops when the view leaves it and
     * starts again, for an attached stream, when the view comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (stream != null && refreshTimer == null) {
            startDebugTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Takes effect on the next timer tick rather than at once.
     */
    public void showDebugView(boolean show) {
        this.showDebug = show;
    }
}
