/*
 * STAND-IN for the native engine behind R5Stream's native methods (the library R5Connection loads
 * cannot be had). Publishing: ANNOUNCE, the SETUPs as the Java wrote them and RECORD over an
 * EngineSession, then a sender thread writes each queued frame. Subscribing: DESCRIBE, SETUP, PLAY,
 * then frames are read back. There is no real decoder: the encoder stand-ins pass media through,
 * so audio payloads less their 4-byte AU header are 16-bit PCM, and joined FU-A fragments are the
 * frame the publisher's encoder was given (YUV 4:2:0 with interleaved chroma, sized by the SDP's
 * metadata). The renderer is a plain stand-in that keeps its state and counts drawn frames.
 * Licence: each validation is asked of the server once the stream is up (its first media frame
 * sent or received), from a thread of its own; the server stand-in always refuses.
 */
package com.veldano.streaming;

import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.source.R5StreamImageBytes;
import com.veldano.standin.server.Rtsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(R5Stream.class)
public class ShadowR5Stream {

    public static final String VERSION = "stand-in engine 1.0";

    @RealObject
    private R5Stream stream;
    private volatile EngineSession session;
    private volatile EngineSession.Sdp sdp = new EngineSession.Sdp("");
    private String streamName = "";
    private int recordType;
    private boolean subscribing;
    private boolean forceRgb;
    private String[] licence;
    private volatile boolean mediaUp;

    // subscriber media
    private final short[] pcm = new short[16000 * 5];
    private int pcmStart;
    private int pcmCount;
    private volatile double playhead;
    private final ByteArrayOutputStream nal = new ByteArrayOutputStream();
    private volatile byte[] lastFrame;
    private volatile boolean frameListener;
    private long audioFrames;
    private long videoFrames;

    // renderer
    private volatile boolean surfaceCreated;
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;
    private volatile boolean displayActive = true;
    private volatile int drawnFrames;
    private int scaleMode;

    static EngineSession sessionOf(R5Stream stream) {
        return ((ShadowR5Stream) Shadow.extract(stream)).session;
    }

    /** Sends a remote call over the stream's connection. */
    public static void send(R5Stream stream, R5RemoteCallContainer call) {
        sendCall(sessionOf(stream), call);
    }

    /** Sends a remote call (its method and serialized parameters) over the connection. */
    static void sendCall(EngineSession session, R5RemoteCallContainer call) {
        if (session != null) {
            session.post(Rtsp.RPC, call.getMethod() + "\n" + call.serializeParameters());
        }
    }

    private final EngineSession.Listener listener = new EngineSession.Listener() {
        @Override
        public void onFrame(byte[] frame) {
            receive(frame);
        }

        @Override
        public void onRpc(String method, String parameters) {
            stream.onRPCCallback(method, parameters);
        }

        @Override
        public void onLost(String reason) {
            fail(reason);
        }
    };

    private void fail(String reason) {
        EngineSession failed = session;
        session = null;
        if (failed != null) {
            failed.close();
        }
        stream.onConfigurationStatus(R5ConnectionEvent.ERROR.value(), reason);
        stream.onConfigurationStatus(R5ConnectionEvent.CLOSE.value(), reason);
    }

    private String path(R5Stream.StreamConfiguration config) {
        return config.context_path + "/" + config.stream_name;
    }

    @Implementation
    public void configureConnection(R5Stream.StreamConfiguration config, String recordTypeName) {
        streamName = config.stream_name;
        recordType = stream.recordTypeToInt("record".equals(recordTypeName) ? R5Stream.RecordType.Record
                : "append".equals(recordTypeName) ? R5Stream.RecordType.Append : R5Stream.RecordType.Live);
        EngineSession opened = null;
        try {
            opened = EngineSession.open(config.domain, config.port, path(config), listener);
            EngineSession.expectOk(opened.request("ANNOUNCE", opened.base, config.sdp_body, "Content-Type", "application/sdp"));
            for (String setup : config.setups) {
                EngineSession.expectOk(opened.requestAsWritten(setup));
            }
            EngineSession.expectOk(opened.request("RECORD", opened.base, null, "Record-Type", recordTypeName));
        } catch (IOException e) {
            if (opened != null) {
                opened.close();
            }
            fail("Could not publish: " + e.getMessage());
            return;
        }
        sdp = new EngineSession.Sdp(config.sdp_body);
        session = opened;
        opened.startSending();
        started();
    }

    @Implementation
    protected void startStream(R5Stream.StreamConfiguration config, int forceRGB, int forceHwDecode, Object surfaceId) {
        subscribing = true;
        forceRgb = forceRGB == 1;
        streamName = config.stream_name;
        EngineSession opened = null;
        try {
            opened = EngineSession.open(config.domain, config.port, path(config), listener);
            Rtsp.Message description = opened.request("DESCRIBE", opened.base, null, "Accept", "application/sdp");
            if (description.status() == 404) {
                throw new IOException("stream " + path(config) + " not found");
            }
            EngineSession.expectOk(description);
            sdp = new EngineSession.Sdp(description.text());
            for (int track = 0; track < sdp.controls.size(); track++) {
                EngineSession.expectOk(opened.request("SETUP", opened.base + "/" + sdp.controls.get(track), null,
                        "Transport", "rtp/avp/tcp; interleaved=" + 2 * track + "-" + (2 * track + 1)));
            }
            EngineSession.expectOk(opened.request("PLAY", opened.base, null));
        } catch (IOException e) {
            if (opened != null) {
                opened.close();
            }
            fail("Could not play: " + e.getMessage());
            return;
        }
        session = opened;
        started();
    }

    private void started() {
        mediaUp = false;
        stream.onConfigurationStatus(R5ConnectionEvent.CONNECTED.value(), "Connected");
        stream.onConfigurationStatus(R5ConnectionEvent.START_STREAMING.value(), "Started Streaming");
    }

    /** The first media frame went out or came in: the stream is up. */
    private void up() {
        if (!mediaUp) {
            mediaUp = true;
            new Thread(this::askLicence, "stand-in engine licence").start();
        }
    }

    @Implementation
    protected int requiresSdkLicense() {
        return 1;
    }

    @Implementation
    protected int validateSdkLicense(String bundleID, String licenseKey, String name, int type) {
        synchronized (this) {
            licence = new String[] { bundleID, licenseKey };
        }
        askLicence();
        return 0;
    }

    @Implementation
    protected int cancelSdkLicenseValidation() {
        synchronized (this) {
            licence = null;
        }
        return 0;
    }

    /** Asks the server, once the connection is up and a validation is pending, and reports. */
    private void askLicence() {
        EngineSession current;
        synchronized (this) {
            current = session;
            if (licence == null || current == null || !mediaUp) {
                return;
            }
            licence = null;
        }
        int valid;
        try {
            valid = current.request("SET_PARAMETER", current.base, "stream=" + streamName, "Content-Type", Rtsp.LICENSE).status() == 200 ? 1 : 0;
        } catch (IOException e) {
            valid = 0;
        }
        if (subscribing) {
            stream.onSdkLicenseVerificationSubscriber(valid, streamName);
        } else {
            stream.onSdkLicenseVerificationPublisher(valid, streamName, recordType);
        }
    }

    @Implementation
    public void queue_payload(byte[] buffer, int isDisc) {
        EngineSession current = session;
        if (current != null) {
            current.queue(buffer);
            up();
        }
    }

    @Implementation
    public void emptyPublishQueue() {
        EngineSession current = session;
        if (current != null) {
            current.clearQueue();
        }
    }

    @Implementation
    protected void stopBroadcastStream(int pointer) {
        EngineSession current = session;
        session = null;
        if (current != null) {
            try {
                current.flush(2000);
                current.request("TEARDOWN", current.base, null);
            } catch (IOException | InterruptedException e) {
                // torn down either way
            }
            current.close();
        }
        stream.onPublisherFlushEmptyCallback("Publisher queue flushed");
    }

    @Implementation
    protected void stopSubscriberStream() {
        EngineSession current = session;
        session = null;
        if (current != null) {
            try {
                current.request("TEARDOWN", current.base, null);
            } catch (IOException e) {
                // torn down either way
            }
            current.close();
        }
    }

    /** Moves a playing subscriber to another stream; the new stream's SDP describes what follows. */
    void switchTo(String path) throws IOException {
        EngineSession current = session;
        if (current == null) {
            return;
        }
        String base = current.base.substring(0, current.base.indexOf('/', "rtsp://".length()) + 1);
        Rtsp.Message description = current.request("DESCRIBE", base + path, null);
        EngineSession.expectOk(description);
        EngineSession.expectOk(current.request("SET_PARAMETER", current.base, path, "Content-Type", Rtsp.SWITCH));
        synchronized (nal) {
            sdp = new EngineSession.Sdp(description.text());
            nal.reset();
        }
    }

    // ---- subscriber media ----

    private void receive(byte[] frame) {
        int channel = frame[1];
        int payload = 16;
        up();
        if (frame.length <= payload) {
            return;
        }
        String media = sdp.mediaOf(channel);
        if ("audio".equals(media)) {
            receiveAudio(frame, payload + 4, channel);
        } else if ("video".equals(media)) {
            receiveVideo(frame, payload);
        }
    }

    private void receiveAudio(byte[] frame, int start, int channel) {
        synchronized (pcm) {
            for (int i = start; i + 1 < frame.length; i += 2) {
                if (pcmCount == pcm.length) {
                    pcmStart = (pcmStart + 1) % pcm.length;
                    pcmCount--;
                }
                pcm[(pcmStart + pcmCount++) % pcm.length] = (short) ((frame[i] & 0xff) | frame[i + 1] << 8);
            }
            audioFrames++;
        }
        long timestamp = (frame[8] & 0xffL) << 24 | (frame[9] & 0xff) << 16 | (frame[10] & 0xff) << 8 | (frame[11] & 0xff);
        playhead = timestamp / (double) sdp.clockByChannel.getOrDefault(channel, 8000);
    }

    private void receiveVideo(byte[] frame, int start) {
        byte[] complete = null;
        synchronized (nal) {
            int type = frame[start] & 0x1f;
            if (type == 28) {
                int header = frame[start + 1];
                if ((header & 0x80) != 0) {
                    nal.reset();
                    nal.write((frame[start] & 0xe0) | (header & 0x1f));
                }
                nal.write(frame, start + 2, frame.length - start - 2);
                if ((header & 0x40) != 0) {
                    complete = nal.toByteArray();
                }
            } else {
                complete = Arrays.copyOfRange(frame, start, frame.length);
            }
        }
        if (complete != null && ((complete[0] & 0x1f) == 5 || (complete[0] & 0x1f) == 1)) {
            byte[] picture = Arrays.copyOfRange(complete, 1, complete.length);
            lastFrame = picture;
            synchronized (pcm) {
                videoFrames++;
            }
            if (frameListener) {
                if (forceRgb) {
                    stream.receiveFrameData(toRgb(picture, 3), R5StreamFormat.RGB.value(), width(), height());
                } else {
                    stream.receiveFrameData(picture, R5StreamFormat.YUV_BIPLANAR.value(), width(), height());
                }
            }
        }
    }

    private int width() {
        return sdp.metadataInt("resolution", 0, 0);
    }

    private int height() {
        return sdp.metadataInt("resolution", 1, 0);
    }

    /** 4:2:0 with interleaved chroma to RGB (3 bytes a pixel) or RGBA (4), BT.601. */
    private byte[] toRgb(byte[] frame, int bytesPerPixel) {
        int width = width();
        int height = height();
        byte[] rgb = new byte[width * height * bytesPerPixel];
        if (frame == null || frame.length < width * height * 3 / 2) {
            return rgb;
        }
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = frame[j * width + i] & 0xff;
                int chroma = width * height + (j / 2) * width + (i / 2) * 2;
                int u = (frame[chroma] & 0xff) - 128;
                int v = (frame[chroma + 1] & 0xff) - 128;
                int o = (j * width + i) * bytesPerPixel;
                rgb[o] = clamp(y + 1.402 * v);
                rgb[o + 1] = clamp(y - 0.344 * u - 0.714 * v);
                rgb[o + 2] = clamp(y + 1.772 * u);
                if (bytesPerPixel == 4) {
                    rgb[o + 3] = (byte) 0xff;
                }
            }
        }
        return rgb;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    @Implementation
    public int getAudioSamples(short[] dst, int limit) {
        synchronized (pcm) {
            if (pcmCount < limit) {
                return 0;
            }
            for (int i = 0; i < limit; i++) {
                dst[i] = pcm[(pcmStart + i) % pcm.length];
            }
            pcmStart = (pcmStart + limit) % pcm.length;
            pcmCount -= limit;
            return limit;
        }
    }

    @Implementation
    protected void setFrameListener() {
        frameListener = true;
    }

    @Implementation
    protected void clearFrameListener() {
        frameListener = false;
    }

    @Implementation
    protected void getStreamImageBytes(R5StreamImageBytes imageBytes) {
        byte[] frame = lastFrame;
        if (frame == null) {
            return;
        }
        int luma = width() * height();
        imageBytes.data = new byte[][] { Arrays.copyOf(frame, luma), Arrays.copyOfRange(frame, luma, frame.length) };
        imageBytes.width = width();
        imageBytes.height = height();
        imageBytes.format = R5StreamFormat.YUV_BIPLANAR.value();
        imageBytes.rotation = getOrientationMetadata();
        imageBytes.scaleMode = scaleMode;
    }

    @Implementation
    protected byte[] getStreamImageBytesForImage(R5Stream.BitmapInfo info) {
        info.width = width();
        info.height = height();
        return toRgb(lastFrame, 4);
    }

    // ---- counters ----

    private double pcmSeconds() {
        synchronized (pcm) {
            return pcmCount / (double) sdp.clockByChannel.getOrDefault(sdp.media.indexOf("audio") * 2, 8000);
        }
    }

    @Implementation
    public double getBufferedTime() {
        EngineSession current = session;
        if (subscribing) {
            return pcmSeconds();
        }
        return current == null ? 0 : current.queuedSeconds(sdp.clockByChannel);
    }

    @Implementation
    public double getStatsBufferedTime() {
        return getBufferedTime();
    }

    @Implementation
    public double getPlayheadTime() {
        return playhead;
    }

    @Implementation
    public double getBitrateSmoothed() {
        EngineSession current = session;
        return current == null ? 0 : current.bitrate() / 1000;
    }

    @Implementation
    protected void getR5Stats(R5Stream.R5Stats stats) {
        EngineSession current = session;
        if (current == null) {
            return;
        }
        float kbps = (float) (current.bitrate() / 1000);
        stats.pkts_sent = current.packetsSent.get();
        stats.total_bytes_sent = current.bytesSent.get();
        stats.pkts_received = current.packetsReceived.get();
        stats.total_bytes_received = current.bytesReceived.get();
        stats.socket_queue_size = current.queuedFrames();
        stats.buffered_time = (float) getBufferedTime();
        synchronized (pcm) {
            stats.nb_audio_frames = (int) audioFrames;
            stats.nb_video_frames = (int) videoFrames;
        }
        if (subscribing) {
            stats.bitrate_received_smoothed = kbps;
            stats.subscribe_bitrate = kbps;
        } else {
            stats.bitrate_sent_smoothed = kbps;
            stats.publish_bitrate = kbps;
        }
    }

    @Implementation
    public String getDebugInfo() {
        R5Stream.R5Stats stats = new R5Stream.R5Stats();
        getR5Stats(stats);
        return VERSION + (subscribing ? " subscribing " : " publishing ") + streamName
                + "\npackets sent " + stats.pkts_sent + ", received " + stats.pkts_received
                + "\nbytes sent " + stats.total_bytes_sent + ", received " + stats.total_bytes_received
                + "\nframes drawn " + drawnFrames + String.format("\nbuffered %.2f s", stats.buffered_time);
    }

    // ---- renderer ----

    @Implementation
    public void on_surface_created() {
        surfaceCreated = true;
    }

    @Implementation
    public void on_surface_changed(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Implementation
    public void on_draw_frame(int isDisc) {
        if (surfaceCreated && displayActive && lastFrame != null) {
            drawnFrames++;
        }
    }

    @Implementation
    public void deactivate_display() {
        displayActive = false;
    }

    @Implementation
    public void activate_display() {
        displayActive = true;
    }

    @Implementation
    public void setNativeScaleMode(int mode) {
        scaleMode = mode;
    }

    @Implementation
    public int getNativeScaleMode() {
        return scaleMode;
    }

    @Implementation
    public int getOrientationMetadata() {
        return sdp.metadataInt("orientation", 0, 0);
    }

    public boolean isSurfaceCreated() {
        return surfaceCreated;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getDrawnFrames() {
        return drawnFrames;
    }
}
