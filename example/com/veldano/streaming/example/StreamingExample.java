/*
 * Runs a publish-and-play round trip on one machine. main hands the class to JUnit, whose
 * Robolectric runner builds the Android sandbox and then calls run. run starts a StreamServer over
 * a temporary recordings directory and publishes the camera and microphone as "example". It then
 * plays that name on a second connection and counts the frames it receives. Nothing advances
 * without runFor, which on each pass feeds the shared camera field one preview frame and moves the
 * main looper on, so the camera must be opened before the first runFor call.
 */
package com.veldano.streaming.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.veldano.standin.RealClock;
import com.veldano.standin.device.DeviceStandIns;
import com.veldano.standin.server.StreamServer;
import com.veldano.streaming.R5Connection;
import com.veldano.streaming.R5Stream;
import com.veldano.streaming.R5StreamProtocol;
import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.source.R5Camera;
import com.veldano.streaming.source.R5Microphone;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Publishes camera and microphone to a stream and plays it back from a second connection, as an
 * app does, against the server stand-in, with Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {

    /**
     * Prints each failure's trace, then exits with 0 only if every test passed and with 1
     * otherwise, so a script can check the result.
     */
    public static void main(String[] args) {
        // JUnit starts Robolectric's sandbox, in which the example runs.
        Result result = JUnitCore.runClasses(StreamingExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The player's client: the publisher's remote calls arrive here. */
    public static class PlayerClient {
        /**
         * Receives the metadata string that publisher.updateStreamMeta sends once the player is
         * set up.
         */
        public void onMetaData(String metadata) {
            System.out.println("player:    metadata " + metadata);
        }
    }

    /**
     * Stays null until run opens it. runFor drives its preview callback, so runFor fails if it is
     * called before this is set.
     */
    private Camera camera;
    /**
     * A single 320x240 YV12 frame, the size the R5Camera below asks for. It is built once and
     * handed to every preview callback.
     */
    private final byte[] frame = DeviceStandIns.yv12Frame(320, 240, 0x80);

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The system property server.port overrides the default port 8554, and both connections
        // use the same value through configuration.
        int port = Integer.getInteger("server.port", 8554);
        File recordings = Files.createTempDirectory("recordings").toFile();
        // Try-with-resources closes the server when run ends, including when a step throws.
        try (StreamServer server = new StreamServer(port, recordings).start()) {
            // Installs the device replacements into the context; openCamera on the next line comes
            // after it.
            DeviceStandIns.install(context);
            camera = DeviceStandIns.openCamera();
            System.out.println("server stand-in on port " + port);

            R5Stream publisher = new R5Stream(new R5Connection(configuration(port)));
            publisher.setListener(event -> System.out.println("publisher: " + event + " (" + event.message + ")"));
            publisher.attachCamera(new R5Camera(camera, 320, 240));
            publisher.attachMic(new R5Microphone());
            publisher.publish("example", R5Stream.RecordType.Live);
            // Waits up to 3 s for the publisher's network to be ready before a player subscribes.
            // On timeout it simply goes on.
            runFor(3000, publisher::getNetworkIsReady);

            R5Stream player = new R5Stream(new R5Connection(configuration(port)));
            // The client is set before play, so calls that arrive early have an object to land on.
            player.client = new PlayerClient();
            player.setListener(event -> System.out.println("player:    " + event + " (" + event.message + ")"));
            AtomicInteger frames = new AtomicInteger();
            player.setFrameListener((data, format, width, height) -> {
                // Only the first three frames are printed, but the counter counts all of them for
                // the total printed later.
                if (frames.incrementAndGet() <= 3) {
                    System.out.println("player:    frame " + width + "x" + height + " " + format);
                }
            });
            player.play("example");
            // Returns as soon as one frame has arrived, or after 3 s.
            runFor(3000, () -> frames.get() > 0);
            publisher.updateStreamMeta();

            // The licence stand-in refuses every key, so the library stops both streams itself.
            runFor(5000, () -> publisher.getStreamMode() == R5Stream.StreamMode.Idle && player.getStreamMode() == R5Stream.StreamMode.Idle);
            // If runFor timed out while waiting for Idle, the count and modes are printed anyway;
            // nothing here fails the test.
            System.out.println("player:    " + frames.get() + " frames received");
            publisher.stop();
            player.stop();
            // Runs whatever the stop calls posted to the main looper, so the modes printed next
            // are the ones after stopping.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("publisher: " + publisher.getStreamMode() + ", player: " + player.getStreamMode());
        }
    }

    /**
     * Each call builds a new RTSP configuration for localhost on the given port with the name
     * "live". This way the publisher and the player never share one object.
     */
    private static R5Configuration configuration(int port) {
        R5Configuration configuration = new R5Configuration(R5StreamProtocol.RTSP, "localhost", port, "live");
        configuration.setLicenseKey("example-key");
        return configuration;
    }

    /**
     * What a device does by itself: the camera delivers a frame every 40 ms and the main looper
     * runs (its clock, which the library reads under Robolectric, kept with the real one).
     */
    private void runFor(long maxMillis, BooleanSupplier done) throws InterruptedException {
        // Time is measured with RealClock, not the looper's clock, because idleFor below moves the
        // looper's clock forward.
        long start = RealClock.nanos();
        // The number of milliseconds the main looper has been moved forward so far.
        long idled = 0;
        // Stops when done is true or maxMillis has passed. The condition is checked before any
        // frame, so a condition that is already true feeds nothing. A timeout returns quietly.
        while (!done.getAsBoolean() && (RealClock.nanos() - start) / 1_000_000 < maxMillis) {
            shadowOf(camera).invokePreviewCallback(frame);
            long elapsed = (RealClock.nanos() - start) / 1_000_000;
            // Moves the looper forward by only the real time since the last pass, so its clock
            // follows the real one. For example, elapsed 85 ms with idled 42 gives idleFor(43 ms).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - idled));
            idled = elapsed;
            // 40 ms between passes gives about 25 camera frames per second.
            Thread.sleep(40);
        }
    }
}
