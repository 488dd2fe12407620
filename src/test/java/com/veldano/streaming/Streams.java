package com.veldano.streaming;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.source.R5Camera;
import com.veldano.streaming.source.R5Microphone;
import com.veldano.standin.RealClock;
import com.veldano.standin.device.DeviceStandIns;
import com.veldano.standin.server.StreamServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the streaming tests share: the server stand-in, devices, and a stream with its events. */
final class Streams {

    static StreamServer server;
    static File records;

    final R5Stream stream;
    final List<R5ConnectionEvent> events = new CopyOnWriteArrayList<>();
    final AtomicInteger micFrames = new AtomicInteger();
    Camera camera;
    /** Runs on every await step; by default it gives the camera a frame. */
    Runnable feed = () -> {
        if (camera != null) {
            shadowOf(camera).invokePreviewCallback(this.frame);
        }
    };
    byte[] frame = DeviceStandIns.yv12Frame(320, 240, 0x80);

    /** Installs the device stand-ins and makes sure the server stand-in runs. */
    static synchronized void setUp() throws IOException {
        DeviceStandIns.install(RuntimeEnvironment.getApplication());
        if (server == null) {
            records = Files.createTempDirectory("records").toFile();
            server = new StreamServer(0, records).start();
        }
        server.setHoldReading(false);
    }

    /** A configuration for the server stand-in; its licence key is refused like any other. */
    static R5Configuration configuration() {
        R5Configuration configuration = new R5Configuration(R5StreamProtocol.RTSP, "localhost", server.getPort(), "live");
        configuration.setLicenseKey("test-key");
        return configuration;
    }

    Streams() {
        this(new R5Connection(configuration()));
    }

    Streams(R5Connection connection) {
        stream = new R5Stream(connection);
        stream.setListener(event -> events.add(event));
    }

    /** Attaches a camera (320x240) and a microphone that counts the frames it passes on. */
    Streams withDevices() {
        camera = DeviceStandIns.openCamera();
        stream.attachCamera(new R5Camera(camera, 320, 240));
        stream.attachMic(new R5Microphone() {
            @Override
            public void processData(byte[] pcm, double streamTime) {
                micFrames.incrementAndGet();
            }
        });
        return this;
    }

    /** Publishes and feeds camera frames until the stream is sending. */
    Streams publish(String name, R5Stream.RecordType type) {
        stream.publish(name, type);
        await(() -> events.contains(R5ConnectionEvent.START_STREAMING) || events.contains(R5ConnectionEvent.ERROR));
        return this;
    }

    /**
     * Runs feed every 40 ms until the condition holds (at most 6 s, else it fails), moving the
     * main looper's clock, which the library's timing reads, along with the real one.
     */
    boolean await(BooleanSupplier condition) {
        long start = RealClock.nanos();
        long idled = 0;
        while (RealClock.nanos() - start < 6_000_000_000L) {
            feed.run();
            long elapsed = (RealClock.nanos() - start) / 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - idled));
            idled = elapsed;
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(40);
        }
        throw new AssertionError("condition not met in 6 s; events " + events + ", in use " + stream._streamInUse
                + ", mode " + stream.getStreamMode() + ", microphone frames " + micFrames);
    }

    /**
     * Waits for the licence refusal and the end of the code's own stop: the stream is back to Idle
     * once the server has its teardown (in use is cleared before that).
     */
    boolean awaitStoppedByLicence() {
        return await(() -> events.contains(R5ConnectionEvent.LICENSE_ERROR) && !stream._streamInUse
                && stream.getStreamMode() == R5Stream.StreamMode.Idle);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the stream and waits for a stopping audio controller's thread to end. */
    void stop() {
        stream.stop();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !stream.audioController.isControllerRunning() && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("R5AudioController")); i++) {
            sleep(10);
        }
    }
}
