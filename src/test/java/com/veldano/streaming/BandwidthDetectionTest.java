/*
 * Tests R5BandwidthDetection against BandwidthApp, which counts the bytes it serves and receives.
 * The rate of each download or upload check must be within a factor of two of what the app
 * actually moved during the check, and checkSpeeds must report once with both numbers. The app is
 * created lazily in setUp and kept across tests. stopApp clears it after the class, or in the
 * middle of the failure test, and the next setUp creates it again. Listener results are kept as
 * strings in a CopyOnWriteArrayList, so the polling await can read the list while callbacks add to
 * it.
 */
package com.veldano.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldano.standin.RealClock;
import com.veldano.standin.server.BandwidthApp;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BandwidthDetectionTest {

    /**
     * Static so one app serves every test. It is null after stopApp, which is how setUp knows to
     * create a new one.
     */
    private static BandwidthApp app;
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Each callback stores one string: "success kbps", "both download upload" or "failure
     * message". assertRate and checkSpeeds split these strings on spaces.
     */
    private final R5BandwidthDetection.CallbackListener listener = new R5BandwidthDetection.CallbackListener() {
        @Override
        public void onSuccess(int kbps) {
            results.add("success " + kbps);
        }

        @Override
        public void onSuccess(int download, int upload) {
            results.add("both " + download + " " + upload);
        }

        @Override
        public void onFailure(Error error) {
            results.add("failure " + error.getMessage());
        }
    };

    @Before
    public void setUp() throws Exception {
        if (app == null) {
            app = new BandwidthApp();
        }
    }

    @AfterClass
    public static void stopApp() {
        if (app != null) {
            app.close();
            app = null;
        }
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s. The final check makes a timeout fail the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The reported speed against what the app moved in the time the check took. */
    private void assertRate(String result, long bytes, long startNanos) {
        // Expected kbps is bits divided by seconds divided by 1024. For example, 1,280,000 bytes
        // in 2 s is 10,240,000 bits / 2 / 1024 = 5000.
        double seconds = (RealClock.nanos() - startNanos) / 1e9;
        double expected = bytes * 8 / seconds / 1024;
        double reported = Integer.parseInt(result.split(" ")[1]);
        // Any reported rate strictly between half and twice the expected rate passes.
        assertTrue(result + " against " + expected, reported > 0.5 * expected && reported < 2 * expected);
    }

    @Test
    public void downloadAndUploadChecksReportTheirRate() throws Exception {
        // The counters are read before starting, so only this check's bytes are compared.
        long served = app.bytesServed.get();
        long start = RealClock.nanos();
        new R5BandwidthDetection(listener).checkDownloadSpeed("localhost", 0.5);
        await(() -> !results.isEmpty());
        assertRate(results.get(0), app.bytesServed.get() - served, start);

        long received = app.bytesReceived.get();
        start = RealClock.nanos();
        new R5BandwidthDetection(listener).checkUploadSpeed("localhost", 0.5);
        await(() -> results.size() == 2);
        assertRate(results.get(1), app.bytesReceived.get() - received, start);
        // After a pause, the size must still be 2: each check reports exactly once.
        Thread.sleep(200);
        assertEquals(2, results.size());
    }

    @Test
    public void checkSpeedsReportsBothOnceAfterBothHalves() throws Exception {
        new R5BandwidthDetection(listener).checkSpeeds("localhost", 1);
        await(() -> !results.isEmpty());
        // The pause gives a second callback time to arrive, which would make the size 2 and fail
        // the test.
        Thread.sleep(300);
        assertEquals(1, results.size());
        String[] both = results.get(0).split(" ");
        assertEquals("both", both[0]);
        assertTrue(Integer.parseInt(both[1]) > 0 && Integer.parseInt(both[2]) > 0);
    }

    @Test
    public void failureAndMissingListener() throws Exception {
        // With the app stopped, nothing listens on its port, so the connection attempt fails.
        stopApp();
        new R5BandwidthDetection(listener).checkDownloadSpeed("localhost", 0.2);
        await(() -> results.stream().anyMatch(result -> result.startsWith("success")));
        assertTrue(results.contains("failure There was an unexpected error when attempting to connect to your server or the bandwidthdetection web app"));

        // A server that takes the request and never answers fails it at the read timeout.
        results.clear();
        // This socket accepts the connection but never answers. Try-with-resources frees the port
        // for later tests.
        try (ServerSocket stalled = new ServerSocket(BandwidthApp.PORT)) {
            new R5BandwidthDetection(listener).checkUploadSpeed("localhost", 0.2);
            await(() -> results.stream().anyMatch(result -> result.startsWith("success")));
            assertTrue(results.get(0), results.get(0).startsWith("failure"));
        }

        try {
            // A null listener must throw at the check call with the message below, not later on a
            // callback.
            new R5BandwidthDetection(null).checkUploadSpeed("localhost", 1);
            fail();
        } catch (Exception expected) {
            assertEquals("R5BandwidthDetection requires a CallbackListener in order to return results", expected.getMessage());
        }
    }
}
