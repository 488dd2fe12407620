/*
 * Tests R5AdaptiveBitrateController, which compares a stream's buffered time with its buffer time
 * and moves the camera bitrate between six levels, plus a level -1 that restrains video. The first
 * test publishes through the Streams helper and makes the server hold its reading, so the publish
 * buffer fills and the controller steps down on its own. The second test subclasses R5Stream so
 * the test sets the buffered time directly, and it drives updates by moving the main looper
 * forward with tick. JUnit makes a new instance for each test, so each test gets its own
 * controller. tearDown closes that controller and releases the server's hold.
 */
package com.veldano.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.veldano.standin.device.ShadowEncoderCodec;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.source.R5AdaptiveBitrateController;
import com.veldano.streaming.source.R5Camera;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveBitrateTest {

    private final R5AdaptiveBitrateController controller = new R5AdaptiveBitrateController();

    @Before
    public void setUp() throws Exception {
        Streams.setUp();
    }

    @After
    public void tearDown() {
        // Closing again and releasing the hold here also covers a test that failed before its own
        // cleanup ran, so the next test starts with the server reading.
        controller.Close();
        Streams.server.setHoldReading(false);
    }

    @Test
    public void aFillingPublishBufferStepsTheEncoderBitrateDown() {
        Streams publisher = new Streams(new R5Connection(Streams.configuration())).withDevices();
        // A 0.1 s buffer time means a small backlog already passes the step-down threshold once
        // reading is held.
        publisher.stream.connection.getConfiguration().setBufferTime(0.1f);
        try {
            publisher.publish("abr", R5Stream.RecordType.Live);
            // The pass-through encoder far exceeds 256 kbps, so the code first reads its bitrate
            // as kbps, once and for good.
            publisher.await(() -> publisher.stream.getVideoSource().getBitrate() == 256);
            controller.AttachStream(publisher.stream);
            controller.setUpdateDelaySeconds(0.1);
            // The server stops reading, so sent media piles up in the publisher's buffer.
            Streams.server.setHoldReading(true);

            publisher.await(() -> publisher.events.contains(R5ConnectionEvent.ABR_LEVEL_CHANGED));
            // Stops updates so the level cannot change between reading it and checking the
            // bitrate.
            controller.stop();
            int level = controller.getBitRateLevel();
            assertTrue(level < 5);
            // Level -1 uses entry 0's bitrate (the level rules test expects 100 at -1), so the
            // index is kept at 0 or above.
            int bitrate = controller.getBitrateLevelValues()[Math.max(level, 0)];
            assertEquals(bitrate, publisher.stream.getVideoSource().getBitrate());
            // The encoder is rebuilt with the new bitrate.
            publisher.await(() -> ShadowEncoderCodec.configured.stream().anyMatch(format -> format.getInteger(MediaFormat.KEY_BIT_RATE) == bitrate));
        } finally {
            controller.Close();
            Streams.server.setHoldReading(false);
            publisher.stop();
        }
    }

    @Test
    public void levelAndStepRules() {
        // A one-element array lets the anonymous subclass read the value the test changes between
        // ticks.
        double[] buffered = { 0 };
        R5Stream stream = new R5Stream(new R5Connection(Streams.configuration())) {
            @Override
            public double getBufferedTime() {
                return buffered[0];
            }
        };
        List<R5ConnectionEvent> events = new CopyOnWriteArrayList<>();
        stream.setListener(events::add);
        // No Camera is given; the source is used only for its bitrate, which the controller reads
        // and sets.
        R5Camera camera = new R5Camera(null, 320, 240);
        camera.setBitrate(0);
        stream.attachCamera(camera);

        // Attached while the source reports no bitrate, the levels are built once it does.
        controller.AttachStream(stream);
        controller.setUpdateDelaySeconds(0.1);
        camera.setBitrate(1000);
        tick(1);
        // At 1000 kbps the top level is the source's own bitrate, and the five levels below it are
        // 10, 20, 40, 60 and 80 percent of it.
        assertArrayEquals(new int[] { 100, 200, 400, 600, 800, 1000 }, controller.getBitrateLevelValues());
        assertEquals(5, controller.getBitRateLevel());

        // Over 80% of the buffer time: one level down each update.
        buffered[0] = 0.9;
        tick(1);
        assertEquals(4, controller.getBitRateLevel());
        assertEquals(800, camera.getBitrate());
        // One step down gives exactly one ABR_LEVEL_CHANGED event.
        assertEquals(Collections.singletonList(R5ConnectionEvent.ABR_LEVEL_CHANGED), events);
        // Under 20% for more than three updates: one level up; a middling update starts the count again.
        buffered[0] = 0.1;
        // Three low updates are not enough; the fourth one below raises the level.
        tick(3);
        assertEquals(4, controller.getBitRateLevel());
        tick(1);
        assertEquals(5, controller.getBitRateLevel());
        buffered[0] = 0.1;
        tick(2);
        // Two low updates have been counted. After the manual set to 3, a 0.5 update (between 20%
        // and 80%) resets the count, so four more low updates are needed to reach 4.
        controller.SetBitrateLevel(3);
        buffered[0] = 0.5;
        tick(1);
        buffered[0] = 0.1;
        tick(3);
        assertEquals(3, controller.getBitRateLevel());
        tick(1);
        assertEquals(4, controller.getBitRateLevel());

        // Level -1 restrains video (unless video is required) and leaving it lifts that.
        controller.SetBitrateLevel(-1);
        assertTrue(stream.publisher.isRestrainingVideo());
        assertEquals(100, camera.getBitrate());
        controller.SetBitrateLevel(0);
        assertFalse(stream.publisher.isRestrainingVideo());
        controller.requiresVideo = true;
        // Values below -1 are clamped to -1. With requiresVideo set, level -1 no longer restrains
        // video.
        controller.SetBitrateLevel(-7);
        assertEquals(-1, controller.getBitRateLevel());
        assertFalse(stream.publisher.isRestrainingVideo());

        // Maintained levels stay until resume; a closed controller changes nothing.
        controller.SetBitrateLevelAndMaintain(2);
        buffered[0] = 0.9;
        // While the level is maintained, three updates over 80% leave it at 2.
        tick(3);
        assertEquals(2, controller.getBitRateLevel());
        controller.resume();
        // After resume, one high update steps down again, from 2 to 1.
        tick(1);
        assertEquals(1, controller.getBitRateLevel());
        controller.Close();
        // Once closed, neither updates nor SetBitrateLevel change the level, so it stays at 1.
        tick(2);
        controller.SetBitrateLevel(5);
        assertEquals(1, controller.getBitRateLevel());
    }

    /**
     * Each step is 100 ms, the update delay the tests set, so one step is one controller update.
     */
    private static void tick(int updates) {
        for (int i = 0; i < updates; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
