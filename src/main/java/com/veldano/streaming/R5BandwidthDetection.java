/*
 * Measures download and upload throughput against an HTTP endpoint on a given host by keeping a
 * fixed number of parallel transfers in flight for a time window. Each transfer runs as an
 * AsyncTask and reports its bit count to a per-slot callback, which records the count in a
 * TransferResult and clears the task's slot in a shared list. A scheduled ticker polls the number
 * of occupied slots every 50 ms and refills them until the window ends. After that it waits for
 * the slots to drain and divides the summed bits by the elapsed seconds and 1024. checkSpeeds
 * chains the two checks by temporarily swapping the active listener.
 */
package com.veldano.streaming;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds one active listener that the public checks report to; checkSpeeds replaces it for the
 * length of a combined run and then puts the caller's listener back.
 */
public class R5BandwidthDetection {

    private final static String TAG = "R5BandwidthDetection";

    /**
     * Used for both the connect and the read timeout of every request, so a stalled transfer fails
     * after five seconds instead of holding its slot open.
     */
    private final static int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Number of downloads kept in flight at once; also the size of the scheduled pool that runs
     * the download ticker.
     */
    private final static int DOWNLOAD_THREADS = 4;
    /**
     * Number of uploads kept in flight at once; also the size of the scheduled pool that runs the
     * upload ticker.
     */
    private final static int UPLOAD_THREADS = 4;
    /**
     * Character count of each upload body, 40960; every character is an ASCII letter or digit and
     * takes one byte in UTF-8, so each upload sends 327680 bits.
     */
    private final static int UPLOAD_PAYLOAD_SIZE = 1024 * 40;

    // Source of listener for callback
    // after bandwidth detection
    private CallbackListener listener;
    /**
     * Caller's listener saved by checkSpeeds while the active listener is swapped for the chained
     * download and upload callbacks.
     */
    private CallbackListener originalListener;

    // Verbose logging
    private boolean downloadLogging = false;
    private boolean uploadLogging = false;
    private boolean speedLogging = false;

    // Callback events
    public interface CallbackListener {
        /**
         * The check methods call this with the final rate, while inside this class the
         * per-transfer callbacks receive the bit count of one transfer through it.
         */
        void onSuccess(int speedInKbitsPerSecond);
        void onSuccess(int downloadSpeedInKbitsPerSecond, int uploadSpeedInKbitsPerSecond);
        void onFailure(Error error);
    }

    /**
     * Occupied-slot count from the previous tick, compared so the "waiting" message is logged only
     * when the count changes; reset at the start of each check.
     */
    private int lastPendingCount = 0;
    /**
     * One slot per started download, never removed, so slot indices stay valid; a slot becomes
     * null once its callback fires, making the non-null count the number still in flight.
     */
    private List<AsyncTask> downloadTasks;
    /**
     * Indexed by TransferResult.id; each entry's speed is summed into the total bits when the
     * download check finishes.
     */
    private List<TransferResult> downloadResults;
    private ScheduledExecutorService downloadExecutor;
    private List<AsyncTask> uploadTasks;
    private List<TransferResult> uploadResults;
    private ScheduledExecutorService uploadExecutor;

    // Private implementation
    private enum TransferState {
        PENDING,
        PROCESSING,
        COMPLETED,
        FAILED
    }

    /**
     * Per-transfer record. Despite its name, speed holds the number of bits the transfer reported,
     * not a rate, and it stays 0 for a failed transfer. The final rate uses the check's overall
     * elapsed time, not these start and end times.
     */
    private class TransferResult {
        int id;
        Date startTime;
        Date endTime;
        TransferState state;
        int speed;
        TransferResult(int id) {
            this.id = id;
            this.startTime = new Date();
            this.state = TransferState.PENDING;
        }
    }

    /**
     * Builds a 62-character alphabet of 10 digits, 26 lowercase and 26 uppercase letters, used to
     * fill upload bodies.
     */
    private class RandomStringGenerator {
        private final Random random;
        private final char[] alphabet;

        private RandomStringGenerator() {
            this.random = new Random();
            StringBuilder sb = new StringBuilder();

            for (char c = '0'; c <= '9'; c++) {
                sb.append(c);
            }

            for (char c = 'a'; c <= 'z'; c++) {
                sb.append(c);
            }

            for (char c = 'A'; c <= 'Z'; c++) {
                sb.append(c);
            }

            this.alphabet = sb.toString().toCharArray();
        }

        /**
         * Picks each of the length characters independently and uniformly from the alphabet; a
         * length of 0 yields an empty string.
         */
        String randomString(int length) {
            char[] randomString = new char[length];

            for (int i = 0; i < randomString.length; i++) {
                randomString[i] = alphabet[random.nextInt(alphabet.length)];
            }

            return new String(randomString);
        }
    }

    /**
     * Performs one GET, reads the whole body and reports its size as characters times 8 through
     * onSuccess, or reports onFailure. Both calls happen on the background thread, and the return
     * value is not read by this class.
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean> {

        private CallbackListener listener;
        private TransferResult result;

        DownloadTask(CallbackListener listener, TransferResult result) {
            super();
            this.listener = listener;
            this.result = result;
        }

        @Override
        protected void onPreExecute() {
            // doInBackground reports every outcome through the listener, so a task without one is
            // cancelled before its background work.
            if (listener == null) {
                cancel(true);
                return;
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String endpoint = params[0];

            HttpURLConnection conn = null;
            int sizePayloadInBits;

            try {
                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(CONNECT_TIMEOUT_MS);

                // Sends the request and waits for the status; 2xx and 3xx responses are accepted
                // and anything else is reported as a failure.
                int statusCode = conn.getResponseCode();

                if (statusCode < 200
                    || statusCode >= 400) {

                    listener.onFailure(new Error("Status code returned from server was outside of acceptable range"));
                    return false;
                }

                // The reader decodes with the platform default charset, so the count below is of
                // decoded characters, and one character is counted as 8 bits.
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                InputStreamReader reader = new InputStreamReader(in);

                StringBuilder bodyBuilder = new StringBuilder();
                int payloadCharacter;
                boolean receivedData = false;

                while ((payloadCharacter = reader.read()) != -1) {
                    if (!receivedData) {
                        receivedData = true;
                        // Records when the first character arrives, after connection setup and the
                        // status line.
                        this.result.startTime = new Date();
                    }
                    bodyBuilder.append((char)payloadCharacter);
                }

                // Count the number of characters downloaded from this payload
                // Multiply by eight to get size in bits
                sizePayloadInBits = bodyBuilder.toString().length() * 8;

            } catch (IOException ioe) {
                // Any IOException, including a malformed URL or a timeout, becomes one onFailure
                // call, and the task ends without reporting bits.
                ioe.printStackTrace();
                listener.onFailure(new Error("There was an unexpected error when attempting to connect to your server or the bandwidthdetection web app"));
                return false;
            } finally {
                if (conn != null) {
                    // Close the connection
                    conn.disconnect();
                }
            }

            // Reached only when the try block completed, and only after the finally block has
            // already disconnected.
            listener.onSuccess(sizePayloadInBits);

            return true;
        }
    }

    /**
     * Performs one POST carrying a random 40960-character body. On a 2xx or 3xx status it reports
     * the fixed payload size in bits; the response body is never read.
     */
    private class UploadTask extends AsyncTask<String, Void, Boolean> {

        private CallbackListener listener;
        private TransferResult result;

        UploadTask(CallbackListener listener, TransferResult result) {
            super();
            this.listener = listener;
            this.result = result;
        }

        @Override
        protected void onPreExecute() {
            if (listener == null) {
                cancel(true);
                return;
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String endpoint = params[0];

            HttpURLConnection conn = null;

            try {
                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(CONNECT_TIMEOUT_MS);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Obtaining the output stream opens the connection, and the writer is closed
                // before getResponseCode so the whole body is sent before the status is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
                String randomString = new RandomStringGenerator().randomString(UPLOAD_PAYLOAD_SIZE);
                this.result.startTime = new Date();
                writer.write(randomString);
                writer.flush();
                writer.close();
                os.close();

                int statusCode = conn.getResponseCode();

                if (statusCode < 200
                    || statusCode >= 400) {

                    listener.onFailure(new Error("Status code returned from server was outside of acceptable range"));
                    return false;
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
                listener.onFailure(new Error("There was an unexpected error when attempting to connect to your server or the bandwidthdetection web app"));
                return false;
            } finally {
                if (conn != null) {
                    // Close the connection
                    conn.disconnect();
                }
            }

            // Reports 40960 × 8 = 327680 bits, the size written, rather than a measured value.
            listener.onSuccess(UPLOAD_PAYLOAD_SIZE * 8);

            return true;
        }
    }

    // Constructor
    public R5BandwidthDetection(CallbackListener listener) {
        // A null listener is accepted here, but then each public check throws until one is set.
        this.setListener(listener);
    }

    /**
     * The callback handed to one DownloadTask. idx points into downloadResults and taskIdx into
     * downloadTasks; startDownloadTask appends to both lists together, so the two values are
     * equal. It runs on the task's background thread.
     */
    private CallbackListener createDownloadCallback(final int idx, final int taskIdx) {
        return new CallbackListener() {
            @Override
            public void onSuccess(int speedInKbitsPerSecond) {
                logDownload("Download callback: Success (single) " + speedInKbitsPerSecond);
                TransferResult result = downloadResults.get(idx);
                if (result != null) {
                    logDownload("Download callback: Result not null, will set state, bits, and completed");
                    result.state = TransferState.COMPLETED;
                    result.speed = speedInKbitsPerSecond;
                    result.endTime = new Date();
                }
                logDownload("Download callback: Success nullifying pending download task at index " + taskIdx);
                // The slot is cleared only after the result has been filled in, so when the ticker
                // sees zero occupied slots every completed result already carries its bits.
                downloadTasks.set(taskIdx, null);
            }

            @Override
            public void onSuccess(int speedInKbitsPerSecond, int uploadSpeedInKbitsPerSecond) {}

            @Override
            public void onFailure(Error error) {
                logDownloadError("Error in checkDownloadSpeed download callback: " + error.getMessage());
                TransferResult result = downloadResults.get(idx);
                if (result != null) {
                    logDownload("Download callback: Result not null, will set state");
                    result.state = TransferState.FAILED;
                }
                logDownload("Download callback: Failure passing this up to mListener");
                // Forwards to whatever listener is active at this moment; every failing task
                // forwards separately, and the check keeps running, with this result contributing
                // 0 bits.
                getListener().onFailure(error);
                logDownload("Download callback: Failure nullifying pending download task at index " + taskIdx);
                downloadTasks.set(taskIdx, null);
            }
        };
    }

    /**
     * Appends a fresh result and a task slot at matching indices, then submits the task; it is
     * called from the caller's thread for the first batch and from the ticker thread for refills.
     */
    private void startDownloadTask(String endpoint) {
        int idx = downloadResults.size();
        TransferResult result = new TransferResult(idx);
        downloadResults.add(result);
        CallbackListener cb = this.createDownloadCallback(idx, downloadTasks.size());
        // Typed, so the endpoint goes in as the String[] doInBackground takes.
        AsyncTask<String, Void, Boolean> task = new DownloadTask(cb, result);
        downloadTasks.add(task);
        // THREAD_POOL_EXECUTOR lets the transfers run in parallel rather than one after another on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoint);
        downloadResults.get(idx).state = TransferState.PROCESSING;
    }

    /**
     * Counts occupied slots, meaning downloads whose callback has not yet run.
     */
    private int countPendingDownloads() {
        int count = 0;
        // The request threads clear their slots while this thread adds new ones, so the list is
        // synchronized and held while it is walked.
        synchronized (downloadTasks) {
            for (AsyncTask task: downloadTasks) {
                if (task != null) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Upload counterpart of createDownloadCallback: it records the reported bits or the failure
     * for slot idx and then clears the task slot taskIdx, which equals idx.
     */
    private CallbackListener createUploadCallback(final int idx, final int taskIdx) {
        return new CallbackListener() {
            @Override
            public void onSuccess(int speedInKbitsPerSecond) {
                logUpload("Upload callback: Success (single) " + speedInKbitsPerSecond);
                TransferResult result = uploadResults.get(idx);
                if (result != null) {
                    logUpload("Upload callback: Result not null, will set state, bits, and completed");
                    result.state = TransferState.COMPLETED;
                    result.speed = speedInKbitsPerSecond;
                    result.endTime = new Date();
                }
                logUpload("Upload callback: Success nullifying pending upload task at index " + taskIdx);
                // Cleared last for the same reason as in the download callback: the ticker totals
                // the results only after every slot is empty.
                uploadTasks.set(taskIdx, null);
            }
            @Override
            public void onSuccess(int downloadSpeedInKbitsPerSecond, int uploadSpeedInKbitsPerSecond) {}
            @Override
            public void onFailure(Error error) {
                logUploadError("Error in checkUploadSpeed upload callback: " + error.getMessage());
                TransferResult result = uploadResults.get(idx);
                if (result != null) {
                    logUpload("Upload callback: Result not null, will set state");
                    result.state = TransferState.FAILED;
                }
                logUpload("Upload callback: Failure passing this up to mListener");
                // During checkSpeeds the active listener is uploadCallback, which passes the error
                // on to the saved original listener.
                getListener().onFailure(error);
                logUpload("Upload callback: Failure nullifying pending upload task at index " + taskIdx);
                uploadTasks.set(taskIdx, null);
            }
        };
    }

    /**
     * Same slot and result bookkeeping as startDownloadTask, applied to the upload lists.
     */
    private void startUploadTask(String endpoint) {
        int idx = uploadResults.size();
        TransferResult result = new TransferResult(idx);
        uploadResults.add(result);
        CallbackListener cb = this.createUploadCallback(idx, uploadTasks.size());
        // Typed, so the endpoint goes in as the String[] doInBackground takes.
        AsyncTask<String, Void, Boolean> task = new UploadTask(cb, result);
        uploadTasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoint);
        uploadResults.get(idx).state = TransferState.PROCESSING;
    }

    /**
     * Counts occupied upload slots, meaning uploads whose callback has not yet run.
     */
    private int countPendingUploads() {
        int count = 0;
        // The request threads clear their slots while this thread adds new ones, so the list is
        // synchronized and held while it is walked.
        synchronized (uploadTasks) {
            for (AsyncTask task: uploadTasks) {
                if (task != null) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Active listener during the download half of checkSpeeds. On success it stores the download
     * rate, installs uploadCallback and starts the upload half on the ticker thread that delivered
     * the rate.
     */
    private CallbackListener createSpeedCallback(final String originHost, final double uploadDuration) {
        return new CallbackListener() {
            @Override
            public void onSuccess(int speedInKbitsPerSecond) {
                downloadSpeed = speedInKbitsPerSecond;
                logSpeeds("checkSpeeds finished download check with bandwidth of " + downloadSpeed + "Kbps");

                logSpeeds("checkSpeeds setting mListener to be uploadListener");
                // Must happen before checkUploadSpeed, which checks for a listener and reports its
                // final rate to whatever listener is active.
                setListener(uploadCallback);

                try {
                    logSpeeds("checkSpeeds starting checkUploadSpeed");
                    checkUploadSpeed(originHost, uploadDuration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int downloadSpeedInKbitsPerSecond, int uploadSpeedInKbitsPerSecond) {
            }

            @Override
            public void onFailure(Error error) {
                logSpeedError("Error in checkSpeeds download callback: " + error.getMessage());
                // Goes straight to the saved listener, because the active listener is this
                // callback and calling it would only loop back here.
                originalListener.onFailure(error);
            }
        };
    }

    /**
     * Each logging helper is silent unless its flag is set, and every flag starts false.
     */
    private void logDownload(String message) {
        if (downloadLogging) {
            Log.d(TAG, message);
        }
    }

    private void logDownloadError(String message) {
        if (downloadLogging) {
            Log.e(TAG, message);
        }
    }

    private void logUpload(String message) {
        if (uploadLogging) {
            Log.d(TAG, message);
        }
    }

    private void logUploadError(String message) {
        if (uploadLogging) {
            Log.e(TAG, message);
        }
    }

    private void logSpeeds(String message) {
        if (speedLogging) {
            Log.d(TAG, message);
        }
    }

    private void logSpeedError(String message) {
        if (speedLogging) {
            Log.e(TAG, message);
        }
    }

    // Accessor methods
    private CallbackListener getListener() {
        return this.listener;
    }
    private void setListener(CallbackListener listener) {
        this.listener = listener;
    }

    // Public methods

    /**
     * Check download speeds against the bandwidthdetection app
     * located at "originHost".
     *
     * This method executes DOWNLOAD_THREADS HTTP GET requests to
     * the bandwidth detection API and tracks the size of data downloaded
     * during the test. The execution environment stops checking for pending
     * download tasks after "forSeconds" seconds has passed, and then
     * reports the number of kilobits per second that were read.
     *
     * @param originHost - The string representation of the host for API requests.
     * @param forSeconds - How many seconds to execute the download check.
     * @throws Exception - If CallbackListener has not been set.
     */
    public void checkDownloadSpeed(String originHost, double forSeconds) throws Exception {
        // Without a listener, the result computed at the end of the check would have nowhere to
        // go.
        if (this.getListener() == null) {
            throw new Exception("R5BandwidthDetection requires a CallbackListener in order to return results");
        }

        // Plain HTTP on port 5080; downloads and uploads use the same path and differ only in the
        // request method.
        final String endpoint = "http://" + originHost + ":5080/bandwidthdetection/detect";
        final Date startTime = new Date();
        // Fractions of a millisecond are truncated; for example, 2.5 seconds gives 2500 ms.
        final long durationMs = (long) (forSeconds * 1000);

        this.lastPendingCount = 0;

        // New synchronized lists for each check, because request threads and the ticker thread
        // both modify them.
        downloadTasks = Collections.synchronizedList(new ArrayList<AsyncTask>());
        downloadResults = Collections.synchronizedList(new ArrayList<TransferResult>());

        // Start tasks
        for (int i = 0; i < DOWNLOAD_THREADS; i++) {
            this.startDownloadTask(endpoint);
        }

        // Stops any ticker left from an earlier download check, so only one ticker reads the new
        // lists.
        if (downloadExecutor != null) {
            downloadExecutor.shutdownNow();
            downloadExecutor = null;
        }

        // A fixed-rate task never runs concurrently with itself, so only one tick executes at a
        // time even though the pool has four threads.
        downloadExecutor = Executors.newScheduledThreadPool(DOWNLOAD_THREADS);
        // Ticks begin immediately and then every 50 ms until shutdown.
        downloadExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                Date now = new Date();
                long timeElapsedInMs = now.getTime() - startTime.getTime();
                int pending = countPendingDownloads();
                // Once the window has elapsed no new tasks are started; the check completes only
                // on a tick that finds no occupied slots, so the reported time includes the drain.
                if (timeElapsedInMs >= durationMs) {
                    logDownload("checkDownloadSpeed: Maybe done...");
                    // See if there are pending tasks. If there are, loop again
                    if (pending > 0) {
                        if (pending != lastPendingCount) {
                            logDownload("Waiting for " + pending + " pending download tasks to complete");
                        }
                    }
                    else {
                        logDownload("checkDownloadSpeed: Done...");
                        // Report a result here
                        double totalBits = 0;
                        double totalTime = timeElapsedInMs / 1000.0;
                        Iterator i = downloadResults.iterator();
                        logDownload("checkDownloadSpeed: Have " + downloadResults.size() + " results");
                        while (i.hasNext()) {
                            totalBits += ((TransferResult)i.next()).speed;
                        }
                        logDownload("checkDownloadSpeed: totalBits: " + totalBits + " and totalTime: " + totalTime);
                        int resultSpeed = (int) Math.round(totalBits / totalTime / 1024);
                        logDownload("checkDownloadSpeed finished check with bandwidth of " + resultSpeed + "Kbps");
                        // Delivered on the ticker thread, not the thread that started the check.
                        getListener().onSuccess(resultSpeed);
                        // Shutdown lets the current tick finish and stops later periodic runs.
                        downloadExecutor.shutdown();
                    }
                }
                else {
                    logDownload("checkDownloadSpeed: Not done, will attempt to add more");
                    // Re-counts after each start because callbacks can clear slots at the same
                    // time, keeping four downloads in flight while the window is open.
                    while(pending < DOWNLOAD_THREADS) {
                        logDownload("checkDownloadSpeed: Adding task");
                        startDownloadTask(endpoint);
                        pending = countPendingDownloads();
                    }
                }
                // Stored on every tick, so the comparison above detects a change since the
                // previous tick.
                lastPendingCount = pending;
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Check upload speeds against the bandwidthdetection app
     * located at "originHost".
     *
     * This method executes UPLOAD_THREADS HTTP POST requests to
     * the bandwidth detection API and tracks the size of data uploaded
     * during the test. The execution environment stops checking for pending
     * upload tasks after "forSeconds" seconds has passed, and then
     * reports the number of kilobits per second that were sent.
     *
     * @param originHost - The string representation of the host for API requests.
     * @param forSeconds - How many seconds to execute the upload check.
     * @throws Exception - If CallbackListener has not been set.
     */
    public void checkUploadSpeed(String originHost, double forSeconds) throws Exception {
        // Same guard as the download check: the final rate is delivered only through the listener.
        if (this.getListener() == null) {
            throw new Exception("R5BandwidthDetection requires a CallbackListener in order to return results");
        }

        final String endpoint = "http://" + originHost + ":5080/bandwidthdetection/detect";
        final Date startTime = new Date();
        final long durationMs = (long) (forSeconds * 1000);

        // This field is also used by the download ticker; each check resets it when it starts.
        this.lastPendingCount = 0;

        // Replacing the lists starts the upload bookkeeping from empty for this check.
        uploadTasks = Collections.synchronizedList(new ArrayList<AsyncTask>());
        uploadResults = Collections.synchronizedList(new ArrayList<TransferResult>());

        // Start tasks
        for (int i = 0; i < UPLOAD_THREADS; i++) {

            this.startUploadTask(endpoint);
        }

        // Stops an earlier upload ticker so only the new one runs.
        if (uploadExecutor != null) {
            uploadExecutor.shutdownNow();
            uploadExecutor = null;
        }

        uploadExecutor = Executors.newScheduledThreadPool(UPLOAD_THREADS);
        uploadExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                Date now = new Date();
                long timeElapsedInMs = now.getTime() - startTime.getTime();
                int pending = countPendingUploads();
                // Same end rule as the download ticker: the window must have passed and every slot
                // must be empty.
                if (timeElapsedInMs >= durationMs) {
                    logUpload("checkUploadSpeed: Maybe done...");
                    // See if there are pending tasks. If there are, loop again
                    if (pending > 0) {
                        if (pending != lastPendingCount) {
                            logUpload("Waiting for " + pending + " pending upload tasks to complete");
                        }
                    }
                    else {
                        logUpload("checkUploadSpeed: Done...");
                        // Report a result here
                        double totalBits = 0;
                        double totalTime = timeElapsedInMs / 1000.0;
                        Iterator i = uploadResults.iterator();
                        logUpload("checkUploadSpeed: Have " + uploadResults.size() + " results");
                        while (i.hasNext()) {
                            totalBits += ((TransferResult)i.next()).speed;
                        }
                        logUpload("checkUploadSpeed: totalBits: " + totalBits + " and totalTime: " + totalTime);
                        int resultSpeed = (int) Math.round(totalBits / totalTime / 1024);
                        logUpload("checkUploadSpeed finished check with bandwidth of " + resultSpeed + "Kbps");
                        // During checkSpeeds this reaches uploadCallback, which combines the value
                        // with the stored download rate.
                        getListener().onSuccess(resultSpeed);
                        uploadExecutor.shutdown();
                    }
                }
                else {
                    logUpload("checkUploadSpeed: Not done, will attempt to add more");
                    // Keeps four uploads in flight while the window is open, re-counting after
                    // each start.
                    while(pending < UPLOAD_THREADS) {
                        logUpload("checkUploadSpeed: Adding task");
                        startUploadTask(endpoint);
                        pending = countPendingUploads();
                    }
                }
                lastPendingCount = pending;
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * -1 marks a rate not yet measured in the current checkSpeeds run.
     */
    private int downloadSpeed = -1;
    private int uploadSpeed = -1;

    /**
     * Check download (first) then upload (second) speeds against the
     * bandwidthdetection app located at "originHost". This method is a
     * wrapper around checkDownloadSpeed and checkUploadSpeed, and
     * calls those methods sequentially.
     *
     * This method executes UPLOAD_THREADS and DOWNLOAD_THREADS
     * and returns a CallbackListener::onSuccess(int, int) result
     * with the first argument indicating download speed and the
     * second indicating upload speed (in kilobits per second).
     *
     * @param originHost - The string representation of the host for API requests.
     * @param forSeconds - How many seconds to execute both checks, split evenly between them.
     * @throws Exception - If CallbackListener has not been set.
     */
    public void checkSpeeds(final String originHost, double forSeconds) throws Exception {
        // Checked before the swap below, because the saved listener is the one that finally
        // receives both rates.
        if (this.getListener() == null) {
            throw new Exception("R5BandwidthDetection requires a CallbackListener in order to return results");
        }

        // Splits the time evenly; for example, 10 seconds gives 5 seconds for downloads followed
        // by 5 seconds for uploads.
        final double downloadDuration = forSeconds * 0.5, uploadDuration = forSeconds * 0.5; // 50% of the given time allotted for a test
        // Saved before the listener is replaced, because both chained callbacks deliver their
        // results and failures to it.
        originalListener = this.getListener();

        // Reset speeds on each check
        this.downloadSpeed = -1;
        this.uploadSpeed = -1;

        // The upload duration is captured in the callback, since the upload check starts only
        // after the download rate arrives.
        this.setListener(this.createSpeedCallback(originHost, uploadDuration));

        logSpeeds("checkSpeeds starting checkDownloadSpeed");
        checkDownloadSpeed(originHost, downloadDuration);
    }

    // Callback listener for upload speed testing
    // This is installed by the checkSpeeds download callback
    private CallbackListener uploadCallback = new CallbackListener() {
        @Override
        public void onSuccess(int speedInKbitsPerSecond) {
            // Runs on the upload ticker thread, after the download rate was stored by the speed
            // callback.
            uploadSpeed = speedInKbitsPerSecond;
            logSpeeds("checkSpeeds finished upload check with bandwidth of " + downloadSpeed + "Kbps");
            logSpeeds("checkSpeeds resetting mListener to be original");
            // Reset to original listener
            setListener(originalListener);
            logSpeeds("checkSpeeds calling onSuccesss (double)");
            // And call on success with both
            getListener().onSuccess(downloadSpeed, uploadSpeed);
        }

        @Override
        public void onSuccess(int downloadSpeedInKbitsPerSecond, int uploadSpeedInKbitsPerSecond) {
        }

        @Override
        public void onFailure(Error error) {
            logSpeedError("Error in checkSpeeds upload callback: " + error.getMessage());
            // Uses the saved listener directly, because the active listener is this callback and
            // calling it would only loop back here.
            originalListener.onFailure(error);
        }
    };
}
