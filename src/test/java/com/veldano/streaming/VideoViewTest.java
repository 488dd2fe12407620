/*
 * Robolectric tests of R5VideoView, which hosts a camera preview SurfaceView for a publishing
 * stream and a GL renderer for a subscribing one. setUp publishes "view" with devices and gives
 * the subscriber the same feed. Tests attach streams to one shared view, measure the preview under
 * each scale mode and orientation, and drive the renderer through a fake GL10 while ShadowR5Stream
 * records what reached the engine. tearDown detaches the view before stopping both streams.
 */
package com.veldano.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.view.R5VideoView;
import com.veldano.streaming.view.R5VideoViewRenderer;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    private Streams publisher;
    private Streams subscriber;
    private final R5VideoView view = new R5VideoView(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Streams.setUp();
        publisher = new Streams().withDevices().publish("view", R5Stream.RecordType.Live);
        subscriber = new Streams();
        subscriber.feed = publisher.feed;
    }

    @After
    public void tearDown() {
        view.attachStream(null);
        subscriber.stop();
        publisher.stop();
    }

    /**
     * Both specs are EXACTLY, so the result shows how the view sizes itself against a fixed
     * container.
     */
    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    /**
     * The debug view is the first TextView child; this returns null while it is not shown.
     */
    private TextView debugText() {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextView) {
                return (TextView) view.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void publishingViewHostsThePreviewMeasuredByScaleModeAndOrientation() {
        view.attachStream(publisher.stream);
        SurfaceView preview = view.getPreviewSurface();
        assertSame(preview, view.getChildAt(0));

        // A 4:3 source in a 1000x500 container: fit, fill, stretch.
        publisher.stream.setScaleMode(0);
        // Fit keeps 4:3 inside the container: the height of 500 limits it, and the width is 500 *
        // 4 / 3 = 666.67, truncated to 666.
        assertEquals(666, measure(preview, 1000, 500)[0]);
        assertEquals(500, measure(preview, 1000, 500)[1]);
        publisher.stream.setScaleMode(1);
        // Fill covers the container: width 1000, height 1000 * 3 / 4 = 750.
        assertEquals(750, measure(preview, 1000, 500)[1]);
        publisher.stream.setScaleMode(2);
        assertEquals(1000, measure(preview, 1000, 500)[0]);
        assertEquals(500, measure(preview, 1000, 500)[1]);
        // Turned 90 degrees the source is 3:4.
        publisher.stream.getVideoSource().setOrientation(90);
        publisher.stream.setScaleMode(0);
        // At 3:4, fit gives a width of 500 * 3 / 4 = 375.
        assertEquals(375, measure(preview, 1000, 500)[0]);

        view.setZOrderOnTop(true);
        view.setZOrderMediaOverlay(true);
        // The two z-order flags exclude each other: whichever is set last stays, and the other is
        // cleared.
        assertFalse(view.getZOrderOnTop());
        assertTrue(view.getZOrderMediaOverlay());
        view.setZOrderOnTop(true);
        assertFalse(view.getZOrderMediaOverlay());

        // A view made for publishing holds a preview surface, not a renderer.
        R5VideoView publishing = new R5VideoView(RuntimeEnvironment.getApplication(), R5Stream.StreamMode.Publish);
        assertTrue(publishing.getChildAt(0) instanceof SurfaceView);
        assertNull(publishing.getRenderer());

        // After a subscriber had the view, a publisher gets a preview surface in it again.
        subscriber.stream.play("view");
        view.attachStream(subscriber.stream);
        view.attachStream(publisher.stream);
        // The preview surface, displaced while the subscriber had the view, is a child of the view
        // again.
        assertSame(view, view.getPreviewSurface().getParent());
    }

    @Test
    public void subscribingViewHostsTheRendererWhichDrivesTheEngine() {
        subscriber.stream.play("view");
        view.attachStream(subscriber.stream);
        R5VideoViewRenderer renderer = view.getRenderer();
        assertNotNull(renderer);
        assertSame(renderer.getGLView(), view.getChildAt(0));
        ShadowR5Stream engine = Shadow.extract(subscriber.stream);
        assertTrue(engine.isSurfaceCreated());

        AtomicInteger clears = new AtomicInteger();
        // A proxy GL10 that counts glClear calls and returns null from every method.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
            if (method.getName().equals("glClear")) {
                clears.incrementAndGet();
            }
            return null;
        });
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 640, 480);
        // The renderer's onSurfaceChanged passes the size to the engine.
        assertEquals(640, engine.getSurfaceWidth());
        assertTrue(subscriber.await(() -> subscriber.events.contains(R5ConnectionEvent.START_STREAMING)
                && subscriber.stream.getStats().nb_video_frames > 0));

        // The first ready frame re-sends the size, the next ones draw.
        subscriber.stream.on_surface_changed(1, 1);
        renderer.onDrawFrame(gl);
        assertEquals(480, engine.getSurfaceHeight());
        assertEquals(0, engine.getDrawnFrames());
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(2, engine.getDrawnFrames());

        // Without a ready stream, a few blank frames are drawn, then nothing.
        renderer.attachStream(null);
        for (int i = 0; i < 8; i++) {
            renderer.onDrawFrame(gl);
        }
        // The count covers every glClear on the proxy, so 5 is the total after the eight draws
        // without a stream.
        assertEquals(5, clears.get());

        view.showDebugView(true);
        // Once the view updates it, the debug text begins with the engine's version.
        assertTrue(subscriber.await(() -> debugText() != null && debugText().getText().toString().startsWith(ShadowR5Stream.VERSION)));

        // Out of its window the view stops updating; back in one, it starts again.
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(view);
        ((ViewGroup) view.getParent()).removeView(view);
        // Each poll of await increments the counter, so the two waits span more than 3 and then
        // more than 18 polls.
        int[] steps = { 0 };
        assertTrue(subscriber.await(() -> ++steps[0] > 3));
        // If "stale" survives about 15 more polls, the detached view updated nothing.
        debugText().setText("stale");
        assertTrue(subscriber.await(() -> ++steps[0] > 18));
        assertEquals("stale", debugText().getText().toString());
        // Back in a window, the updates resume and overwrite "stale".
        activity.setContentView(view);
        assertTrue(subscriber.await(() -> debugText() != null && debugText().getText().toString().startsWith(ShadowR5Stream.VERSION)));

        // A renderer set in place of a started one takes over.
        R5VideoViewRenderer next = new R5VideoViewRenderer(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        // getRenderer returns the new renderer at once; hiding the debug view afterwards removes
        // its TextView.
        view.setRenderer(next);
        assertSame(next, view.getRenderer());
        view.showDebugView(false);
        assertTrue(subscriber.await(() -> debugText() == null));
    }
}
