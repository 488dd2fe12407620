/*
 * Robolectric tests of a subscriber stream that plays what a publisher sends through the shared
 * Streams.server. They check the audio that reaches the speaker, frame listeners, stream images,
 * the playback audio handler and echo cancellation. setUp makes the microphone a sawtooth and
 * registers a ShadowAudioTrack listener that decodes every written buffer into 16-bit samples in
 * played, so tests judge playback by comparing those samples with the microphone's pattern.
 * tearDown removes the listener and restores the static R5AudioController mode and sample rate,
 * which tests here change.
 */
package com.veldano.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Looper;

import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.media.R5AudioController;
import com.veldano.streaming.source.R5StreamImageBytes;
import com.veldano.streaming.source.R5StreamImageBytesRingPool;
import com.veldano.standin.device.DeviceStandIns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    /** The microphone gives a sawtooth rising by 7 a sample. */
    static final int STEP = 7;

    private Streams publisher;
    private Streams subscriber;
    /**
     * Written from the audio listener and read by the test thread while it polls, hence a
     * copy-on-write list.
     */
    private final List<Short> played = new CopyOnWriteArrayList<>();
    /**
     * The last AudioTrack that received data; volatile because the listener sets it and the test
     * thread reads it.
     */
    private volatile AudioTrack track;
    /**
     * Decodes little-endian 16-bit PCM: the low byte is masked and the high byte keeps its sign,
     * so bytes 0x10, 0xFF give -240; a lone trailing byte is ignored.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (audioTrack, bytes, format) -> {
        track = audioTrack;
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            played.add((short) ((bytes[i] & 0xff) | bytes[i + 1] << 8));
        }
    };

    @Before
    public void setUp() throws Exception {
        Streams.setUp();
        // Sample i is (i % 1000) * 7 - 3500, rising from -3500 to 3493 and dropping back every
        // 1000 samples, so consecutive samples differ by STEP except at each wrap.
        DeviceStandIns.useMicrophone(i -> (i % 1000) * STEP - 3500);
        // STANDARD playback is set here and AEC is restored in tearDown; the echo tests switch to
        // AEC themselves.
        R5AudioController.mode = R5AudioController.PlaybackMode.STANDARD;
        ShadowAudioTrack.addAudioDataListener(speaker);
        publisher = new Streams().withDevices();
        subscriber = new Streams();
        subscriber.feed = publisher.feed;
    }

    private void publish() {
        publisher.publish("show", R5Stream.RecordType.Live);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        subscriber.stop();
        publisher.stop();
        R5AudioController.mode = R5AudioController.PlaybackMode.AEC;
        R5AudioController.getInstance().sampleRate = 8000;
    }

    /** How many played samples follow the one before as the microphone's sawtooth does. */
    private int sawtoothSteps() {
        // A whole period yields 999 steps, but its wrap pair, a difference of -6993, does not
        // count, so lost, reordered or altered audio shows up as fewer steps.
        int steps = 0;
        for (int i = 1; i < played.size(); i++) {
            if (played.get(i) - played.get(i - 1) == STEP) {
                steps++;
            }
        }
        return steps;
    }

    @Test
    public void playPlaysThePublishersAudioAndStopEndsIt() {
        publish();
        // Almost any queued audio exceeds 0.0001 seconds, which is what brings about the faster
        // playback checked below.
        subscriber.stream.connection.getConfiguration().setBufferTime(0.0001f);
        subscriber.stream.play("show");
        // More than 1600 matching steps means well over one full sawtooth period arrived in order.
        assertTrue(subscriber.await(() -> sawtoothSteps() > 1600));
        assertEquals(R5ConnectionEvent.CONNECTED, subscriber.events.get(0));
        assertEquals(R5ConnectionEvent.START_STREAMING, subscriber.events.get(1));
        // Buffered audio above the configured buffer time plays faster.
        assertTrue(subscriber.await(() -> track.getPlaybackParams().getSpeed() == 1.2f));
        assertTrue(subscriber.stream.audioController.setPlaybackGain(0.5f));
        assertTrue(subscriber.stream.audioController.setVolume(1f));
        // The server counts this subscriber while it plays; after stop the count drops to 0 and
        // setVolume reports false.
        assertEquals(1, Streams.server.stream("show").subscriberCount());

        subscriber.stop();
        assertFalse(subscriber.stream.audioController.setVolume(1f));
        assertEquals(0, Streams.server.stream("show").subscriberCount());
    }

    @Test
    public void playingANameNobodyPublishesGivesAnError() {
        publish();
        // Only "show" is published, so this name has no source.
        subscriber.stream.play("nobody");
        assertTrue(subscriber.await(() -> subscriber.events.contains(R5ConnectionEvent.ERROR)));
        assertFalse(subscriber.events.contains(R5ConnectionEvent.START_STREAMING));
    }

    @Test
    public void framesReachTheListenerUntilItIsCleared() {
        publish();
        List<Object[]> frames = new CopyOnWriteArrayList<>();
        subscriber.stream.setFrameListener((data, format, width, height) -> frames.add(new Object[] { data, format, width, height }));
        subscriber.stream.play("show", false);
        assertTrue(subscriber.await(() -> frames.size() > 2));
        Object[] frame = frames.get(0);
        assertEquals(R5StreamFormat.YUV_BIPLANAR, frame[1]);
        assertEquals(320, frame[2]);
        assertEquals(240, frame[3]);
        // A 320x240 biplanar frame is 76800 luma bytes plus 38400 interleaved chroma bytes, 115200
        // in all, each 0x80 here.
        byte[] expected = new byte[320 * 240 * 3 / 2];
        java.util.Arrays.fill(expected, (byte) 0x80);
        assertArrayEquals(expected, (byte[]) frame[0]);

        // After clearing, the test waits for over 200 more frames at the server; an unchanged
        // listener count shows that none of them reached it.
        subscriber.stream.setFrameListener(null);
        int seen = frames.size();
        int drawn = Streams.server.stream("show").frames.size();
        assertTrue(subscriber.await(() -> Streams.server.stream("show").frames.size() > drawn + 200));
        assertEquals(seen, frames.size());
    }

    @Test
    public void forcedRgbDecodeGivesRgbFrames() {
        publish();
        List<Object[]> frames = new CopyOnWriteArrayList<>();
        subscriber.stream.setFrameListener((data, format, width, height) -> frames.add(new Object[] { data, format }));
        subscriber.stream.playWithForcedRGBDecode("show");
        assertTrue(subscriber.await(() -> frames.size() > 0));
        assertEquals(R5StreamFormat.RGB, frames.get(0)[1]);
        byte[] rgb = (byte[]) frames.get(0)[0];
        // Three bytes per pixel: 320 * 240 * 3 = 230400.
        assertEquals(320 * 240 * 3, rgb.length);
        assertEquals(128, rgb[0] & 0xff);
    }

    @Test
    public void thePlaybackHandlerSeesSamplesBeforeTheyPlay() {
        publish();
        AtomicInteger handled = new AtomicInteger();
        subscriber.stream.play("show");
        // Set after play; the handler overwrites each buffer with 1234 and counts samples, so 1234
        // reaching the speaker shows it runs before playback.
        subscriber.stream.setPlaybackAudioHandler((samples, count, time) -> {
            java.util.Arrays.fill(samples, 0, count, (short) 1234);
            handled.addAndGet(count);
        });
        assertTrue(subscriber.await(() -> handled.get() > 1000 && played.contains((short) 1234)));
        int before = played.indexOf((short) 1234);
        // Up to 320 samples from the first played 1234 must all be 1234, or fewer if the list is
        // shorter.
        assertTrue(played.subList(before, Math.min(played.size(), before + 320)).stream().allMatch(s -> s == 1234));
    }

    @Test
    public void streamImagesAreThePublishersFrame() {
        publish();
        subscriber.stream.play("show");
        assertTrue(subscriber.await(() -> subscriber.stream.getStats().nb_video_frames > 0));

        Bitmap image = subscriber.stream.getStreamImage();
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
        assertEquals(Color.rgb(128, 128, 128), image.getPixel(10, 10));

        assertNotNull(subscriber.stream.getStreamImageBytes());
        // After the pool is cleared the next call still returns bytes: a Y plane of 76800 and a
        // chroma plane of 38400.
        R5StreamImageBytesRingPool.clear();
        R5StreamImageBytes bytes = subscriber.stream.getStreamImageBytes();
        assertNotNull(bytes);
        assertEquals(R5StreamFormat.YUV_BIPLANAR, bytes.getFormat());
        assertEquals(320 * 240, bytes.data[0].length);
        assertEquals(320 * 240 / 2, bytes.data[1].length);

        R5Stream.R5Stats stats = subscriber.stream.getStats();
        // Requires more than 16 bytes per received packet on average.
        assertTrue(stats.pkts_received > 0 && stats.total_bytes_received > stats.pkts_received * 16);

        // While publishing, the camera's last YV12 frame is converted (Y 0x80, no chroma: 132).
        Bitmap preview = publisher.stream.getStreamImage();
        assertEquals(Color.rgb(132, 132, 132), preview.getPixel(5, 5));
    }

    @Test
    public void aMicrophoneThatHearsThePlaybackPublishesLessOfIt() {
        double share = publishedShareOfTheEcho(8000);
        assertTrue("published " + share + " of it", share < 0.5);
    }

    @Test
    public void theEchoCancellerAlsoRunsAt16000Hz() {
        // Neither silence nor the microphone's signal unchanged.
        double share = publishedShareOfTheEcho(16000);
        assertTrue("published " + share + " of it", share > 0 && share < 1);
    }

    /** The share of what a microphone hears from the playback that is published, at the rate. */
    private double publishedShareOfTheEcho(int sampleRate) {
        // The canceller runs in AEC mode; the rate is set on the publisher's controller, whose
        // microphone path is measured.
        R5AudioController.mode = R5AudioController.PlaybackMode.AEC;
        publisher.stream.audioController.sampleRate = sampleRate;
        // 262144 slots record what the microphone returned, indexed by sample number modulo the
        // length, so published frames can be matched with their input afterwards.
        short[] mic = new short[1 << 18];
        int[] echoStart = { -1 };
        AtomicInteger heard = new AtomicInteger();
        DeviceStandIns.useMicrophone(i -> {
            // Someone talks (noise) until the speaker has played a while; from then on the
            // microphone hears only the speaker, sample for sample from the first one it played.
            if (echoStart[0] < 0 && played.size() > 4000) {
                echoStart[0] = i;
            }
            // Before the echo starts, a pseudo-random value from hashing the index, in
            // -7999..7999; after it, heard walks played in order from its start and gives 0 once
            // it catches up.
            int sample = echoStart[0] < 0 ? (int) (Long.hashCode(i * 0x9E3779B97F4A7C15L) % 8000)
                    : heard.get() < played.size() ? played.get(heard.getAndIncrement()) : 0;
            mic[i % mic.length] = (short) sample;
            return sample;
        });
        publish();
        subscriber.stream.play("show");
        // The frames stored at the server are read only after this wait returns true.
        assertTrue(subscriber.awaitStoppedByLicence());

        // An audio frame stamped t holds the microphone's samples from t - 160 on.
        double heardEnergy = 0;
        double publishedEnergy = 0;
        for (byte[] frame : new java.util.ArrayList<>(Streams.server.stream("show").frames)) {
            // Bytes 8 to 11 hold the timestamp, big-endian.
            long t = (frame[8] & 0xffL) << 24 | (frame[9] & 0xff) << 16 | (frame[10] & 0xff) << 8 | (frame[11] & 0xff);
            // Uses only frames whose byte 1 is 0, and only once 800 samples have passed since the
            // echo began. That gives the canceller, which re-estimates its delay every 800
            // samples, time to lock on.
            if (frame[1] != 0 || echoStart[0] < 0 || t - 160 < echoStart[0] + 800) {
                continue;
            }
            // Payload samples start at byte 20 and are little-endian; with t = 5000 the pair at j
            // = 24 is compared with mic[4842].
            for (int j = 20; j + 1 < frame.length; j += 2) {
                short published = (short) ((frame[j] & 0xff) | frame[j + 1] << 8);
                short heardSample = mic[(int) (t - 160 + (j - 20) / 2) % mic.length];
                heardEnergy += heardSample * (double) heardSample;
                publishedEnergy += published * (double) published;
            }
        }
        // More than 1.6e9 of heard energy makes the ratio rest on a substantial stretch of echo.
        assertTrue("heard " + heardEnergy, heardEnergy > 1600 * 1000.0 * 1000.0);
        // Below 0.5 means the canceller removed more than half the echo's energy.
        return publishedEnergy / heardEnergy;
    }
}
