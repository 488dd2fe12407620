/*
 * Runs one live media stream over an R5Connection, either as a subscriber that plays a remote
 * stream or as a publisher that sends camera and microphone media, with the heavy work done by
 * native methods. The play and publish entry points go through startSubscription or
 * startPublishing, which mark the stream as in use, start native playback or the camera preview,
 * start a polling thread that wakes every two seconds, and then ask the native side to validate
 * the SDK license. Connection status comes back through onConfigurationStatus, which sets the
 * volatile network flags and forwards an event to the listener. On the publish side, write and
 * sendBlankAudio wrap media in RTP packets with a four-byte channel prefix and pass them to native
 * queue_payload. stop tears down audio, codec, native stream and listeners, and clearing
 * _streamInUse both allows a new start and ends the polling thread.
 */
package com.veldano.streaming;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.core.RtpPacket2;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.core.SessionDescription;
import com.veldano.streaming.core.protocol.rtp.RtpPayloadType;
import com.veldano.streaming.core.protocol.rtp.RtpSequenceNumber;
import com.veldano.streaming.core.protocol.rtp.RtpTimestamp;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5ConnectionListener;
import com.veldano.streaming.event.R5FrameListener;
import com.veldano.streaming.event.R5PlaybackAudioHandler;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.media.IDataSource;
import com.veldano.streaming.media.R5AudioController;
import com.veldano.streaming.source.R5Microphone;
import com.veldano.streaming.source.R5Publisher;
import com.veldano.streaming.source.R5StreamImageBytes;
import com.veldano.streaming.source.R5StreamImageBytesRingPool;
import com.veldano.streaming.source.R5VideoSource;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves one R5Connection; streamMode records the current role, and _streamInUse is
 * the gate that both start paths check and that both polling loops watch.
 */
public class R5Stream {
    /**
     * Min log level
     */
    public static int LOG_LEVEL_DEBUG = 0;

    /**
     * Middle log level
     */
    public static int LOG_LEVEL_INFO = 1;

    /**
     * Middle - high log level
     */
    public static int LOG_LEVEL_WARN = 2;

    /**
     * High log level
     */
    public static int LOG_LEVEL_ERROR = 3;

    private static String logTag = "R5Stream";

    private static int streamCounter = 0;

    /**
     * Stays Idle until play or publish runs; stop resets Susbscribe to Idle, but a Publish stream
     * returns to Idle only through onPublisherFlushEmptyCallback.
     */
    public enum StreamMode {
        Idle, Susbscribe, Publish
    }

    /**
     * recordTypeToInt maps these to 0 for Live, 1 for Record and 2 for Append, and startPublishing
     * maps them to the strings "live", "record" and "append" for the publisher.
     */
    public enum RecordType {
        Record, Append, Live
    }

    /**
     * Keys for the properties map given to beginLocalRecordingWithProperties; the code casts their
     * values to Integer, Integer, String and Boolean in that order.
     */
    public static final String VideoBitrateKey = "R5VideoBitrateLocalRecord";
    public static final String AudioBitrateKey = "R5AudioBitrateLocalRecord";
    public static final String RecordDirectoryKey = "R5RecordDirectoryLocalRecord";
    public static final String RecordMediaScanKey = "R5RecordMediaScanLocalRecord";

    public Object client;
    protected long nativeHandle;

    private StreamMode streamMode;
    /**
     * _networkIsReady is set on CONNECTED and cleared on DISCONNECTED, and _networkIsSending is
     * set on START_STREAMING; they are volatile because the polling threads read them while
     * callbacks write them.
     */
    protected volatile boolean _networkIsReady, _networkIsSending;
    /**
     * Set to true by a start path before its polling thread begins; any code that clears it makes
     * that thread leave its loop within about two seconds.
     */
    protected volatile boolean _streamInUse = false;

    /**
     * Exponential moving average of the native smoothed bitrate, updated only by the subscriber
     * polling loop.
     */
    private double smoothedBitrate = 0.0;

    public R5Connection connection;
    public R5AudioController audioController;
    protected R5Publisher publisher;
    protected R5Microphone mic;
    private R5VideoSource videoSource;
    protected R5ConnectionListener listener;
    public Surface mSurface;

    /**
     * Separate RTP sequence counters for the two kinds of media in write: is_disc 0 advances
     * audioSeq and is_disc 1 advances videoSeq; neither is reset in this class.
     */
    private int videoSeq = 0;
    private int audioSeq = 0;

    protected R5FrameListener frameListener;
    protected R5PlaybackAudioHandler playbackAudioHandler;

    /**
     * Cached scale mode, used when the stream is not subscribing; in subscribe mode the native
     * value is used instead.
     */
    private int scaleMode = 0;

    /**
     * Set by either license callback when validation reports 0; the polling loop then calls stop.
     */
    protected volatile boolean sdkValidationFailed = false;

    /**
     * Registers this stream on the connection so the two reference each other, creates the
     * publisher and takes the shared audio controller; a null connection throws at once.
     */
    public R5Stream(R5Connection connection) {
        streamMode = StreamMode.Idle;
        this.connection = connection;
        this.connection.stream = this;
        publisher = new R5Publisher(this);
        audioController = R5AudioController.getInstance();
    }

    /**
     * Order matters here: the in-use guard comes first, audio playback starts and the stream name
     * is written into the configuration before the worker thread builds its StreamConfiguration
     * from that configuration.
     */
    private void startSubscription(final String streamName, final boolean useRGBScalar, final boolean useHardwareAcceleration) {

        Log.d("R5Stream", ">> play()");
        Log.d("R5Stream", "Setting config");
        final R5Configuration configuration = connection.getConfiguration();

        // A second start returns here before touching audio or configuration, so the running
        // stream is left unchanged.
        if (_streamInUse) {
            Log.d("R5Stream", "Stream already in use");
            return;
        }

        R5AudioController audioController = this.audioController;
        // The sample rate is read on the calling thread and captured for the worker thread.
        final int sampleRate = audioController.sampleRate;
        audioController.StartPlayback(this);
        streamMode = StreamMode.Susbscribe;

        configuration.setStreamName(streamName);
        Log.d("R5Stream", "setup the configuration");

        // Must be true before the thread starts, or its loop would exit at once.
        _streamInUse = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                connection.getConfiguration().tryConvertURL();

                // A null session gives empty SDP strings and no SETUP lines; startStream then
                // receives forceRGB as 1 or -1 and forceHwDecode as 1 or 0, and no surface.
                StreamConfiguration config = new StreamConfiguration(null, R5Stream.this);
                config.sample_rate = sampleRate;

                // Initiate subscription
                startStream(config, (useRGBScalar ? 1 : -1), (useHardwareAcceleration ? 1 : 0), null);

                // Polls every two seconds; on license failure it calls stop and clears the flag
                // again itself, so the loop ends even if stop left the flag set.
                while (_streamInUse) {
                    if(sdkValidationFailed) {
                        stop();
                        _streamInUse = false;
                    }

                    if (_networkIsReady) {
                        double lastSmoothedBitrate = getBitrateSmoothed();
                        // New samples count for 5 percent: with a previous average of 1000 and a
                        // sample of 2000 the average becomes 0.05 * 2000 + 0.95 * 1000 = 1050.
                        smoothedBitrate = lastSmoothedBitrate * 0.05f + smoothedBitrate * 0.95f;

                        // Utilization estimate; the result is currently not acted upon
                        double utilization = 0.4f * (smoothedBitrate / 578.0);
                        int bitrateState = utilization < 200.0 ? -1 : utilization == 200.0 ? 0 : 1;
                    }

                    try {
                        Thread.sleep(2000L);
                    } catch (Exception er) {
                    }

                }

            }
        }).start();

        // The license check runs on the calling thread after the worker has started, so a failure
        // is acted on by the polling loop on its next pass, up to two seconds later.
        String licenseKey = configuration.getLicenseKey();

        if (requiresSdkLicense() == 1)
        {
            // With a license key the native validator is asked to check it; with no key the
            // subscriber callback is called with status 0, which raises LICENSE_ERROR and sets
            // sdkValidationFailed.
            if (licenseKey != null && licenseKey.length() > 0)
            {
                String bundleID = configuration.getBundleID();
                // The subscriber passes -1 as the record type, a value that recordTypeToInt never
                // produces.
                validateSdkLicense(bundleID, configuration.getLicenseKey(), streamName, -1);
            }
            else
            {
                onSdkLicenseVerificationSubscriber(0, streamName);
            }
            return;
        }
    }

    /**
     * A null or Live type maps to 0.
     */
    protected int recordTypeToInt(RecordType type) {
        if (type == RecordType.Append) {
            return 2;
        }
        if (type == RecordType.Record) {
            return 1;
        }
        return 0;
    }

    /**
     * Any value other than 1 or 2, including the -1 used for subscribers, maps back to Live.
     */
    protected RecordType intToRecordType(int type) {
        if (type == 2) {
            return RecordType.Append;
        }
        if (type == 1) {
            return RecordType.Record;
        }
        return RecordType.Live;
    }

    /**
     * Resends the metadata so the streamingMode field reflects the new audio restraint;
     * restrainVideo does the same for video.
     */
    public void restrainAudio(boolean restrain) {
        publisher.restrainAudio(restrain);
        updateStreamMeta();
    }

    public void restrainVideo(boolean restrain) {
        publisher.restrainVideo(restrain);
        updateStreamMeta();
    }

    public StreamMode getStreamMode() {
        return streamMode;
    }

    /**
     * Status 1 reports LICENSE_VALID and status 0 reports LICENSE_ERROR and flags the failure; any
     * other value is ignored.
     */
    protected void onSdkLicenseVerificationSubscriber(int subscriberStatus, String streamName)
    {
        if(subscriberStatus == 1)
        {
            onConfigurationStatus(R5ConnectionEvent.LICENSE_VALID.value(), "Valid License");
        }
        else if (subscriberStatus == 0)
        {
            onConfigurationStatus(R5ConnectionEvent.LICENSE_ERROR.value(), "Invalid License");
            sdkValidationFailed = true;
        }
    }

    /**
     * Default playback: no forced RGB conversion and hardware decode requested; the license key is
     * masked in the log.
     */
    public void play(String streamname) {
        R5Configuration configuration = connection.getConfiguration();

        Log.d("RStream", "License Key: " + (TextUtils.isEmpty(configuration.getLicenseKey()) ? "none" : "****"));
        Log.d("R5Stream", "Bundle ID: " + configuration.getBundleID());

        startSubscription(streamname, false, true);
    }

    /**
     * Same as play but lets the caller choose hardware decoding.
     */
    public void play(String streamname, boolean useHW){
        R5Configuration configuration = connection.getConfiguration();

        Log.d("RStream", "License Key: " + (TextUtils.isEmpty(configuration.getLicenseKey()) ? "none" : "****"));
        Log.d("R5Stream", "Bundle ID: " + configuration.getBundleID());

        startSubscription(streamname, false, useHW);
    }

    /**
     * Forces RGB output and turns off hardware decoding.
     */
    public void playWithForcedRGBDecode(String streamname) {
        R5Configuration configuration = connection.getConfiguration();

        Log.d("RStream", "License Key: " + (TextUtils.isEmpty(configuration.getLicenseKey()) ? "none" : "****"));
        Log.d("R5Stream", "Bundle ID: " + configuration.getBundleID());

        startSubscription(streamname, true, false);
    }

    /**
     * Unlike the subscribe path, this one starts the camera preview rather than calling
     * startStream, and its polling thread resends the stream metadata every two seconds once the
     * network is ready.
     */
    private void startPublishing(final String streamName, RecordType recordType) {

        if (_streamInUse) {
            Log.d("R5Stream", "Stream already in use");
            return;
        }

        Log.d("R5Stream:doPublish", "stream name: " + streamName + ", record type: " + recordType);


        final R5Configuration configuration = connection.getConfiguration();
        streamMode = R5Stream.StreamMode.Publish;
        if (recordType == R5Stream.RecordType.Record) {
            publisher.record_type = "record";
        } else if (recordType == RecordType.Append) {
            publisher.record_type = "append";
        } else {
            publisher.record_type = "live";
        }

        connection.getConfiguration().setStreamName(streamName);

        // Set before the preview and the polling thread start, so the loop below runs.
        _streamInUse = true;


        // Start Camera preview
        publisher.startPreview(this);


        new Thread(new Runnable() {
            @Override
            public void run() {

                while (_streamInUse) {
                    if(sdkValidationFailed) {
                        stop();
                        _streamInUse = false;
                    }

                    if (_networkIsReady) {
                        updateStreamMeta();
                    }

                    try {
                        Thread.sleep(2000L);
                    } catch (Exception er) {
                    }

                }
            }
        }).start();



        // The record type goes to the native validator as 0, 1 or 2.
        int recordTypeValue = recordTypeToInt(recordType);

        String licenseKey = configuration.getLicenseKey();

        if (requiresSdkLicense() == 1)
        {
            if (licenseKey != null && licenseKey.length() > 0)
            {
                validateSdkLicense(configuration.getBundleID(), configuration.getLicenseKey(), streamName, recordTypeValue);
            }
            else
            {
                onSdkLicenseVerificationPublisher(0, streamName, recordTypeToInt(recordType));
            }
            return;
        }
    }

    /**
     * Same status handling as the subscriber callback: 1 is valid, 0 is invalid and stops the
     * stream through the polling loop, other values are ignored.
     */
    protected void onSdkLicenseVerificationPublisher(int publishSvalidationResult, String streamName, int recordTypeValue)
    {
        if(publishSvalidationResult == 1)
        {
            onConfigurationStatus(R5ConnectionEvent.LICENSE_VALID.value(), "Valid License");
        }
        else if (publishSvalidationResult == 0)
        {
            onConfigurationStatus(R5ConnectionEvent.LICENSE_ERROR.value(), "Invalid License");
            sdkValidationFailed = true;
        }
    }

    public void publish(String streamName, RecordType recordType) {
        R5Configuration configuration = connection.getConfiguration();

        int recordTypeValue =  recordTypeToInt(recordType);
        Log.d("R5Stream", "stream name: " + streamName + ", record type: " + recordTypeValue);

        Log.d("R5Stream", "License Key: " + (TextUtils.isEmpty(configuration.getLicenseKey()) ? "none" : "****"));
        Log.d("R5Stream", "Bundle ID: " + configuration.getBundleID());


        startPublishing(streamName, recordType);

    }

    /**
     * Builds the onMetaData map from the attached sources and their restraint flags; with a mic
     * attached and video restrained the mode is "Audio", and with neither source sending it is
     * "Empty".
     */
    public void updateStreamMeta() {
        if (publisher == null) {
            return;
        }
        // hasVideo ignores the restraint flag, so orientation and size are still sent while video
        // is restrained.
        boolean hasVideo = videoSource != null;
        boolean sendingAudio = mic != null && !publisher.isRestrainingAudio();
        boolean sendingVideo = videoSource != null && !publisher.isRestrainingVideo();

        String streamingMode = "Video/Audio";
        if (!sendingVideo && sendingAudio) {
            streamingMode = "Audio";
        } else if (!sendingAudio && sendingVideo) {
            streamingMode = "Video";
        } else if (!sendingAudio && !sendingVideo) {
            streamingMode = "Empty";
        }

        Map<Object, Object> meta = new HashMap<>();
        meta.put("streamingMode", streamingMode);
        if (hasVideo) {
            // Normalize to [0, 360) and snap down to a multiple of 90
            int orientation = (videoSource.getOrientation() % 360 + 360) % 360;
            orientation = orientation - orientation % 90;
            meta.put("orientation", "" + orientation);
            int width = videoSource.getWidth();
            int height = videoSource.getHeight();
            meta.put("resolution", "" + width + "," + height);
            // Example: a 640x480 source at orientation -90 normalizes to 270, which is not a
            // multiple of 180, so resolution is "640,480" and v-width and v-height are swapped to
            // 480 and 640; an orientation of 100 snaps down to 90.
            boolean upright = orientation % 180 == 0;
            meta.put("v-width", "" + (upright ? width : height));
            meta.put("v-height", "" + (upright ? height : width));
        }
        // The metadata goes out through send and the publisher; a failure is only logged so the
        // polling thread keeps running.
        try {
            send("onMetaData", meta);
        } catch (Exception err) {
            Log.e(logTag, "Failed to send meta data");
        }
    }

    public native void emptyPublishQueue();

    /**
     * Stores the mic, which updateStreamMeta and local recording read, and attaches the publisher
     * to this stream again.
     */
    public void attachMic(R5Microphone microphone) {
        mic = microphone;
        publisher.attachStream(this);
    }

    public R5Microphone getAudioSource() {
        return mic;
    }

    public boolean getNetworkIsReady() {
        return _networkIsSending;
    }

    /**
     * License validation is cancelled first so no late callback flags a failure after teardown;
     * audio stops by mode, then codec and local recording close, then the native stream stops,
     * then the native frame and audio hooks are cleared.
     */
    public void stop() {
        String streamName = "unknown";
        // The stream name is only used for logging, so any error reading it keeps the "unknown"
        // default.
        try {
            streamName = connection.getConfiguration().getStreamName();
        }
        catch (Exception err) {
        }
        Log.d(logTag, ">>stop("+streamName+")");
        cancelSdkLicenseValidation();
        // When onConfigurationStatus handles CLOSE it clears _streamInUse before calling stop, so
        // in that path the native stop calls below are skipped and only local resources are
        // released.
        if (streamMode == StreamMode.Susbscribe) {
            audioController.StopPlayback();
            if (_streamInUse) {
                try {
                    _streamInUse = false;
                    Log.d(logTag, "Stopping Subscription stream...");
                    R5Stream.this.stopSubscriberStream();
                }
                catch (Exception err) {
                    Log.e(logTag, "Subscription Failed to stop cleanly");
                    err.printStackTrace();
                }
            }
            streamMode = StreamMode.Idle;
        }
        else if (streamMode == StreamMode.Publish)
        {
            Log.d(logTag, "Stopping Publishing audio stream...");
            audioController.StopRecording();
        }
        // The codec and any local recording are closed in every mode, including Idle.
        if (publisher != null) {
            publisher.closeCodec();
            publisher.endVideoWrite();
        }

        Log.d(logTag, "<<stop("+streamName+")");
        // Publish mode is not reset to Idle here; that happens in onPublisherFlushEmptyCallback.
        if (_streamInUse && streamMode == StreamMode.Publish) {
            try {
                _streamInUse = false;
                Log.d(logTag, "Stopping Publishing stream...");
                R5Stream.this.stopBroadcastStream(0);
            }
            catch (Exception err) {
                Log.e(logTag, "Broadcast Failed to stop cleanly");
                err.printStackTrace();
            }

        }
        // Going through the setters also clears the native hooks and the video source's listener,
        // not only the fields.
        if (frameListener != null) {
            setFrameListener(null);
        }
        if (playbackAudioHandler != null) {
            setPlaybackAudioHandler(null);
        }

        // Cleared unconditionally so both polling loops end and a new start is allowed.
        _streamInUse = false;
    }

    /**
     * Wraps the call with its timestamp and queues it on the publisher; when there is no publisher
     * the call is dropped without notice.
     */
    private void sendRemoteCall(String method, Map<Object, Object> parameters, long timeUS) {
        if(publisher != null) {
            R5RemoteCallContainer rc = new R5RemoteCallContainer(method, parameters);
            rc.timeUS = timeUS;
            publisher.send(rc);
        }
    }

    /**
     * Sends with a timestamp of 0.
     */
    public void send(String method, Map<Object, Object> parameters){
        sendRemoteCall(method, parameters, 0);
    }

    /**
     * A null view clears the publisher's surface; any other view becomes the publisher's preview
     * surface.
     */
    public void setView(SurfaceView view) {
        if (view == null) {
            // clean the view...
            Log.d(logTag, "Cleaning Surface View.");
            publisher.cleanSurfaceView();
        } else {
            publisher.setSurfaceView(view);
        }
    }

    public R5VideoSource getVideoSource() {
        return videoSource;
    }

    public void beginLocalRecording(Context context, String name) {
        beginLocalRecordingWithProperties(context, name, null);
    }

    /**
     * Only works while publishing; bitrate overrides restart the video sub source or the audio sub
     * controller only when they differ from the current bitrate of that source.
     */
    public void  beginLocalRecordingWithProperties(Context context, String name, Map<String, Object> properties) {
        if (publisher == null || streamMode != StreamMode.Publish) {
            Log.e(logTag, "Cannot record when not publishing");
            return;
        }

        String dir = null;
        boolean mediaScan = true;
        if (properties != null) {
            if (videoSource != null) {
                if (properties.containsKey(VideoBitrateKey)) {
                    // A key mapped to null or to a non-Integer value throws here when cast or
                    // unboxed.
                    int bitrate = (Integer)properties.get(VideoBitrateKey);
                    if (bitrate != videoSource.getBitrate()) {
                        videoSource.InitSubSource(bitrate);
                    }
                }
            }
            if (mic != null) {
                if (properties.containsKey(AudioBitrateKey)) {
                    int bitrate = (Integer)properties.get(AudioBitrateKey);
                    if (bitrate != mic.getBitRate()) {
                        audioController.InitSubController(bitrate);
                    }
                }
            }
            if (properties.containsKey(RecordDirectoryKey)) {
                // An empty directory string is ignored, so dir stays null.
                if (!TextUtils.isEmpty((String)properties.get(RecordDirectoryKey))) {
                    dir = (String)properties.get(RecordDirectoryKey);
                }
            }
            // Media scanning defaults to true, and a null value keeps that default.
            if (properties.containsKey(RecordMediaScanKey)) {
                if (properties.get(RecordMediaScanKey) != null) {
                    mediaScan = (Boolean) properties.get(RecordMediaScanKey);
                }
            }
        }

        publisher.writeOutput(context, name, dir, mediaScan);
    }

    /**
     * Same publish-mode precondition as beginning a recording.
     */
    public void  endLocalRecording() {
        if (publisher == null || streamMode != StreamMode.Publish) {
            Log.e(logTag, "Cannot record when not publishing");
            return;
        }
        publisher.endVideoWrite();
    }

    /**
     * Passing null detaches the camera; for a real source its bitrate, frame rate and key frame
     * interval are copied into the publisher once, here, and the preview is asked to lay out
     * again.
     */
    public void attachCamera(R5VideoSource source) {
        videoSource = source;
        publisher.attachCamera(source);
        if (source != null) {
            publisher.setBitsPerSecond(source.getBitrate());
            publisher.setFrameRate(source.getFramerate());
            publisher.setKeyFrameInterval(source.getKeyFramerate());
            if (publisher.surfaceView != null) {
                publisher.surfaceView.requestLayout();
            }
        }
    }

    public void setListener(R5ConnectionListener _listener) {
        listener = _listener;
    }

    public R5ConnectionListener getListener() {
        return listener;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Static bridge that forwards shared object callbacks to R5SharedObject.
     */
    protected static void so_cb(String so, String sokey) {
        R5SharedObject.so_cb(so, sokey);
    }

    protected void onStreamEvent(int status) {

    }

    /**
     * Queues a header-only RTP packet with no payload; its sequence is fixed at 0 and it does not
     * advance the audio or video counters that write uses.
     */
    public synchronized void sendBlankAudio(SDPTrack track, long timestamp, int is_disc) {
        RtpPacket2 rtp_packet = new RtpPacket2();
        rtp_packet.csrcCount = 0;
        rtp_packet.padding = false;
        rtp_packet.marker = false;
        rtp_packet.extension = false;
        rtp_packet.payloadType = RtpPayloadType.resolve(track.announcement.format);
        rtp_packet.extensionLength = 0;
        rtp_packet.sequence = new RtpSequenceNumber(0);
        rtp_packet.syncSource = new RtpTimestamp(0);
        rtp_packet.sourceName = "12345678";
        rtp_packet.timestamp = new RtpTimestamp(timestamp);
        // Four bytes of channel prefix plus the RTP header with a zero-length payload.
        byte[] data = new byte[4 + rtp_packet.packetLength(0)];
        // Prefix layout: a marker byte, the track channel index, then the frame length as two
        // bytes, here 0 and the header length.
        data[0] = 0x24;
        data[1] = (byte) track.channelIndex;
        data[2] = (byte) 0;
        data[3] = (byte) RtpPacket2.HEADER_LENGTH;
        // The header follows in order: two flag bytes, then the sequence, timestamp and sync
        // source bytes.
        data[4] = rtp_packet.firstByte();
        data[5] = rtp_packet.secondByte();
        int index = 6;
        for (byte b : rtp_packet.sequence.toBytes()) {
            data[index] = b;
            index++;
        }
        for (byte b : rtp_packet.timestamp.toBytes()) {
            data[index] = b;
            index++;
        }
        for (byte b : rtp_packet.syncSource.toBytes()) {
            data[index] = b;
            index++;
        }
        try {
            queue_payload(data, is_disc);
        } catch (Exception e) {
            Log.e(logTag, "Failed to queue payload");
            e.printStackTrace();
        }

    }

    /**
     * Convenience overload that leaves the RTP marker bit clear.
     */
    public synchronized void write(IDataSource source, byte[] buf, int offset, int length, long timestamp, int is_disc) {
        write(source, buf, offset, length, timestamp, is_disc, false);
    }

    /**
     * synchronized, as sendBlankAudio is, so sequence counters and queued packets of one stream
     * are not interleaved between threads.
     */
    public synchronized void write(IDataSource source, byte[] buf, int offset, int length, long timestamp, int is_disc, boolean marker) {
        RtpPacket2 rtp_packet = new RtpPacket2();
        SDPTrack track = source.getSDPTrack();
        rtp_packet.csrcCount = 0;
        rtp_packet.padding = false;
        rtp_packet.marker = marker;
        rtp_packet.extension = false;
        rtp_packet.payloadType = RtpPayloadType.resolve(track.announcement.format);
        rtp_packet.extensionLength = 0;
        int sequence = 0;
        // Any is_disc other than 0 or 1 gets sequence 0 and advances neither counter.
        if (is_disc == 0) {
            sequence = audioSeq++;
        } else if (is_disc == 1) {
            sequence = videoSeq++;
        }
        rtp_packet.sequence = new RtpSequenceNumber(sequence);
        rtp_packet.syncSource = new RtpTimestamp(0);
        rtp_packet.sourceName = "12345678";
        rtp_packet.timestamp = new RtpTimestamp(timestamp);
        // payloadLength is length minus offset, so length is treated as an end index into buf
        // rather than a byte count; for offset 4, length 104 the payload copied is 100 bytes.
        int payloadLength = length - offset;
        // The requested size is the RTP packet length for this payload plus the four-byte prefix.
        byte[] data = BufferPool.acquireBuffer(rtp_packet.packetLength(payloadLength) + 4);
        data[0] = 0x24;
        data[1] = (byte) track.channelIndex;
        // Addition binds tighter than the shift, so the frame length is payload plus header split
        // into big-endian bytes: a sum of 1012 gives 0x03 and 0xF4; bits above 16 are dropped by
        // the mask.
        data[2] = (byte) ((payloadLength + RtpPacket2.HEADER_LENGTH >> 8) & 0xFF);
        data[3] = (byte) ((payloadLength + RtpPacket2.HEADER_LENGTH) & 0xFF);
        data[4] = rtp_packet.firstByte();
        data[5] = rtp_packet.secondByte();
        int index = 6;
        for (byte b : rtp_packet.sequence.toBytes()) {
            data[index] = b;
            index++;
        }
        for (byte b : rtp_packet.timestamp.toBytes()) {
            data[index] = b;
            index++;
        }
        for (byte b : rtp_packet.syncSource.toBytes()) {
            data[index] = b;
            index++;
        }
        // The payload is placed right after the header bytes written above.
        System.arraycopy(buf, offset, data, index, payloadLength);
        // A queueing failure is only logged, so the caller does not see it.
        try {
            queue_payload(data, is_disc);
        }
        catch (Exception e) {
            Log.e(logTag,"Failed to queue payload");
            e.printStackTrace();
        }

    }

    public native void setLogLevel(int logLevel);

    /**
     * forceRGB is 1 or -1 and forceHwDecode is 1 or 0, as startSubscription passes them.
     */
    protected native void startStream(StreamConfiguration config, int forceRGB, int forceHwDecode, Object surfaceId);

    public native void on_surface_created();

    public native void on_surface_changed(int width, int height);

    public native void on_draw_frame(int is_disc);

    public native int getAudioSamples(short[] dst, int limit);

    public native void queue_payload(byte[] buf, int is_disc);

    public native void deactivate_display();

    public native void activate_display();

    /**
     * Native frame and audio callback hooks, turned on and off by setFrameListener and
     * setPlaybackAudioHandler.
     */
    protected native void setFrameListener();
    protected native void clearFrameListener();

    protected native void setPlaybackAudioHandler();
    protected native void clearPlaybackAudioHandler();

    public native double getPlayheadTime();
    public native double getBufferedTime();
    public native double getStatsBufferedTime();

    public native String getDebugInfo();

    public native double getBitrateSmoothed();

    public native void setNativeScaleMode(int mode);
    public native int getNativeScaleMode();

    public native int getOrientationMetadata();

    protected native void getStreamImageBytes(R5StreamImageBytes imageBytes);

    protected native byte[] getStreamImageBytesForImage(BitmapInfo info);

    public native void configureConnection(StreamConfiguration config, String message);

    /**
     * The start paths treat a result of 1 as license required; any other value skips validation.
     */
    protected native int requiresSdkLicense();


    protected native int validateSdkLicense(String bundleID, String licenseKey, String streamName, int recordType);

    protected native int cancelSdkLicenseValidation();

    private native void stopSubscriberStream();

    private native void stopBroadcastStream(int pointer);

    /**
     * Maps a status code to an event, updates the network flags for CONNECTED, START_STREAMING and
     * DISCONNECTED, and stops the stream on CLOSE; the message is attached to the event before the
     * listener is called, and an exception is logged without stopping the notification.
     */
    protected void onConfigurationStatus(int status, String msg) {
        R5ConnectionEvent event = null;
        R5ConnectionEvent eventFromCode = R5ConnectionEvent.getEventFromCode(status);

        try {
            event = eventFromCode;

            if (eventFromCode == R5ConnectionEvent.CONNECTED) {
                _networkIsReady = true;
            }
            else if (event == R5ConnectionEvent.START_STREAMING) {
                _networkIsSending = true;
            }
            else if (event == R5ConnectionEvent.DISCONNECTED) {
                _networkIsReady = false;
                _networkIsSending = false;
            }
            else if(event == R5ConnectionEvent.CLOSE) {
                // The flag is cleared before stop so stop skips the native stream stop calls in
                // this path.
                _streamInUse = false;
                stop();
            }
            else if(event == null){
                // An unknown code falls back to the event for code 4, but without the CLOSE
                // handling above.
                event = R5ConnectionEvent.getEventFromCode(4);
                Log.d(logTag, "Connection event not parsing? Assuming close from event code of " + status);
            }

            // Add message
            event.message = msg;

        } catch (Exception e) {
            Log.d(logTag, "Connection event error");
        }
        // Notify event listener if appropriate
        if(listener != null) {
            listener.onConnectionEvent(event);
        }
    }

    /**
     * Uses reflection to call a public method of client named by callback that takes one String,
     * passing data; if no such method exists, or the lookup or the call itself throws, the error
     * is logged and not rethrown.
     */
    protected void onRPCCallback(String callback, String data) {
        if (client == null) {
            Log.d(logTag, "No client set for callback " + callback);
            return;
        }
        Log.d(logTag, "Received callback from JNI - "+ callback+" | "+data);

        Class[] classes = new Class[1];
        classes[0] = "a".getClass();
        Object[] objects = new Object[1];
        objects[0] = data;

        try {
            Method m = null;
            m = client.getClass().getMethod(callback, classes);
            if (m != null) {
                m.invoke(client, objects);
            }
            else {
                Log.d(logTag, "Unable to find method with name " + callback + " with 1 string param on client");
            }
        }
        catch (Exception err) {
            Log.d(logTag, "Failed to call " + callback + " with error: " + err.getLocalizedMessage());
        }
    }

    /**
     * The point where a publish stream returns to Idle.
     */
    protected void onPublisherFlushEmptyCallback(String message) {
        Log.d(logTag, ">>onPublisherFlushEmptyCallback");
        streamMode = StreamMode.Idle;
        Log.d(logTag, "<<onPublisherFlushEmptyCallback");
    }

    /**
     * Setting the same listener again does nothing; a non-null listener turns on native frame
     * delivery, null turns it off, and the listener is also passed to any attached video source.
     */
    public void setFrameListener(R5FrameListener listener) {
        if (frameListener == listener) {
            // Is redundant assignment
            return;
        }
        frameListener = listener;
        if (listener != null) {
            setFrameListener();
        }
        else {
            clearFrameListener();
        }
        if (videoSource != null) {
            videoSource.setFrameListener(listener);
        }
    }

    /**
     * Hands the handler, or null, to the shared audio controller; unlike setFrameListener there is
     * no check for the same handler.
     */
    public void setPlaybackAudioHandler(R5PlaybackAudioHandler handler) {
        playbackAudioHandler = handler;
        if (handler != null) {
            audioController.setPlaybackAudioHandler(playbackAudioHandler);
        }
        else {
            audioController.setPlaybackAudioHandler(null);
        }
    }

    protected void receiveFrameBytes(byte[] data, int width, int height) {
    }

    /**
     * The native format code is converted with R5StreamFormat before the listener sees it.
     */
    protected void receiveFrameData(Object data, int format, int width, int height) {
        if (frameListener != null) {
            frameListener.onFrameReceived(data, R5StreamFormat.getFormatFromCode(format), width, height);
        }
    }

    protected void receiveAudioBytes(short[] data, int frames, double milliseconds) {
        if (playbackAudioHandler != null) {
            playbackAudioHandler.processAudioPlayback(data, frames, milliseconds);
        }
    }

    /**
     * Filled in by native getStreamImageBytesForImage with the size of the returned image.
     */
    protected static class BitmapInfo {
        protected int width;
        protected int height;
    }

    /**
     * While subscribing, builds the bitmap from native bytes; otherwise converts the last camera
     * frame; with no camera attached it returns null.
     */
    public Bitmap getStreamImage() {
        if (streamMode == StreamMode.Susbscribe) {
            BitmapInfo info = new BitmapInfo();
            byte[] imageData = getStreamImageBytesForImage(info);
            // Four bytes per pixel, of which the first three are R, G and B and the fourth is
            // ignored; Color.rgb makes the pixel opaque. A 1280x720 image is 3,686,400 bytes and
            // 921,600 pixels.
            int pixels[] = new int[imageData.length/4];
            for (int i = 0; i < pixels.length; i++) {
                int x = i*4;
                int R = imageData[x] & 0xFF;
                int G = imageData[x+1] & 0xFF;
                int B = imageData[x+2] & 0xFF;
                pixels[i] = Color.rgb(R, G, B);
            }
            return Bitmap.createBitmap(pixels, info.width, info.height, Bitmap.Config.ARGB_8888);
        }
        else if (getVideoSource() != null) {
            int width = getVideoSource().getWidth();
            int height = getVideoSource().getHeight();
            int frameSize = width * height;
            // Full luma plane plus half that again for interleaved chroma: 640x480 gives 307,200
            // plus 153,600, so 460,800 bytes.
            byte[] ybuffer = new byte[(int)(1.5 * frameSize)];
            R5VideoSource.YV12toYUV420PackedSemiPlanar(getVideoSource().lastFrame, ybuffer, width, height);
            // Output
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            IntBuffer buf = IntBuffer.allocate(frameSize);
            buf.position(0);

            // Loop through all pixels
            for (int j = 0; j < height; ++j) {
                for (int i = 0; i < width; ++i) {
                    // Get indices in src array for pixels conversion
                    int y = (0xff & ((int)ybuffer[j * width + i]));
                    // Each 2x2 block of pixels shares one chroma pair at row j/2 and column
                    // (i/2)*2 of the chroma area, read as v then u.
                    int v = (0xff & ((int)ybuffer[frameSize + (j / 2) * width + (i / 2)*2]));
                    int u = (0xff & ((int)ybuffer[frameSize + (j / 2) * width + (i / 2)*2 + 1]));
                    v = v - 128;
                    u = u - 128;
                    int r = (int)(y * 1.164f - 16 + u * 1.596f);
                    int g = (int)(y * 1.164f - 16 - u * 0.813f - v * 0.391f);
                    int b = (int)(y * 1.164f - 16 + v * 2.018f);
                    // Each channel is clamped to 0..255 before packing.
                    if (r < 0) r = 0; else if (r > 255) r = 255;
                    if (g < 0) g = 0; else if (g > 255) g = 255;
                    if (b < 0) b = 0; else if (b > 255) b = 255;

                    // Write to bitmap-sized buffer
                    buf.put(0xff000000 | (b << 16) | (g << 8) | r);

                }
            }
            // flip puts the position back at the start with the limit at the written count, so
            // copyPixelsFromBuffer reads from the first pixel; without it no pixels would remain
            // to read.
            buf.flip();
            bmp.copyPixelsFromBuffer(buf);
            return bmp;
        }
        return null;
    }

    /**
     * Takes a holder from R5StreamImageBytesRingPool, lets native code fill it, and returns null
     * after clearing it if nothing was written.
     */
    public R5StreamImageBytes getStreamImageBytes() {
        R5StreamImageBytes imageBytes = R5StreamImageBytesRingPool.next();
        getStreamImageBytes(imageBytes);
        if (imageBytes.isEmpty()) {
            imageBytes.clear();
            return null;
        }
        return imageBytes;
    }

    protected native void startPublish(String streamName);

    /**
     * Flat holder of native statistics, filled in by getR5Stats.
     */
    public static class R5Stats {
        public float bitrate_sent_smoothed;
        public float bitrate_received_smoothed;
        public float video_decode_smoothed;

        public long pkts_sent;
        public long pkts_received;
        public long publish_pkts_dropped;
        public long total_bytes_sent;
        public long total_bytes_received;

        public long socket_queue_size;
        public int subscribe_queue_size;
        public float publish_bitrate;
        public float subscribe_bitrate;
        public long pkts_audio_dropped;
        public long pkts_video_dropped;
        public int nb_audio_frames;
        public int nb_video_frames;
        public float buffered_time;
        public float subscribe_latency;
    }

    protected native void getR5Stats(R5Stats stats);

    /**
     * On failure the error is logged and the object is still returned, with its fields at Java's
     * default of zero.
     */
    public R5Stats getStats() {
        R5Stats stats = new R5Stats();
        try {
            getR5Stats(stats);
        } catch (Exception err) {
            Log.e(logTag, "Failed to get stats");
        }
        return stats;
    }


    /**
     * The mode is always cached; while subscribing it also goes to native code, otherwise the
     * publisher preview is laid out again if it has a surface.
     */
    public void setScaleMode(int _mode) {

        scaleMode = _mode;
        if (streamMode == StreamMode.Susbscribe) {
            setNativeScaleMode(_mode);
        }
        else if(publisher != null && publisher.surfaceView != null){
            publisher.surfaceView.requestLayout();
        }
    }

    /**
     * While subscribing the native value is returned, which may differ from the cached one.
     */
    public int getScaleMode() {
        if (streamMode == StreamMode.Susbscribe) {
            return getNativeScaleMode();
        }
        return scaleMode;
    }

    /**
     * Flat set of connection and SDP values handed to native startStream and configureConnection.
     */
    public static class StreamConfiguration {
        public String domain, context_path, stream_name, license_key, bundle_id, parameters, sdp_body, record_type, sdp_session_body, sdp_track_body;
        public int protocol, port, width = -1, height = -1, sample_rate;
        public double buffer_time, stream_buffer_time;
        public String[] setups;

        /**
         * This path reads the configuration from stream.connection, so stream must not be null
         * here.
         */
        public StreamConfiguration(SessionDescription session, R5Stream stream) {
            applyConfiguration(session, stream, null);
        }

        /**
         * With no stream, sample_rate is 0 and width and height stay at -1.
         */
        public StreamConfiguration(R5Configuration config) {
            applyConfiguration(null, null, config);
        }

        private void applyConfiguration(SessionDescription session, R5Stream stream, R5Configuration config) {
            if (config == null){
                config = stream.connection.getConfiguration();
            }

            domain = config.getHost();
            port = config.getPort();
            protocol = config.getProtocol().getProtocolValue();
            context_path = config.getContextName();
            license_key = config.getLicenseKey();
            bundle_id = config.getBundleID();

            // A null stream name becomes an empty string.
            stream_name = (config.getStreamName() != null) ? config.getStreamName() : "";
            buffer_time = config.getBufferTime();
            stream_buffer_time = config.getStreamBufferTime();
            parameters = config.getParameters();

            sample_rate = (stream != null) ? stream.audioController.sampleRate : 0;
            if (stream != null && stream.videoSource != null) {
                width = stream.videoSource.getWidth();
                height = stream.videoSource.getHeight();
            }
            if (parameters == null) {
                parameters = "";
            }
            int channelIndex = 0;
            int setupIndex = 0;
            // Each track takes two channels in a row: track 0 gets channelIndex 0 and channelCount
            // 1, track 1 gets 2 and 3, and its SETUP line carries interleaved=2-3 with the first
            // control of the track.
            if (session != null) {
                setups = new String[session.tracks.size()];
                sdp_body = session.toString();
                sdp_session_body = session.buildHeader();
                sdp_track_body = session.buildTrackSection();

                for (SDPTrack track : session.tracks) {
                    track.channelIndex = channelIndex;
                    channelIndex++;
                    track.channelCount = channelIndex;
                    channelIndex++;
                    String control = track.controls.get(0);
                    String setupstring = "SETUP rtsp://" + domain + "/" + context_path + "/" + stream_name + "/" + control + " RTSP/1.0\r\nTransport: rtp/avp/tcp; interleaved=" + track.channelIndex + "-" + track.channelCount + "\r\n\r\n";
                    setups[setupIndex] = setupstring;
                    setupIndex++;
                }
            } else {
                sdp_body = "";
                sdp_session_body = "";
                sdp_track_body = "";
                setups = new String[0];
            }
        }
    }

}
