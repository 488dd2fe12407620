/*
 * Drives the publish path from camera and microphone into the encoders under Robolectric, using
 * the Streams helper to own the stream, feed frames and wait. Most tests attach an R5Camera or
 * R5Camera2 plus a microphone and publish. They then compare the video track's
 * sprop-parameter-sets with a value built from ShadowEncoderCodec.h264Config for the size the
 * camera delivered. Another test checks that hardware audio mode records in communication mode and
 * restores normal mode on stop. The last test runs AudioEngine directly against a hand-made
 * IDataSink and checks how each AAC payload is framed. setUp makes a fresh Streams for each test,
 * and tearDown stops it.
 */
package com.veldano.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Base64;

import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.media.AudioEngine;
import com.veldano.streaming.media.IDataSink;
import com.veldano.streaming.media.R5AudioController;
import com.veldano.streaming.source.R5Camera;
import com.veldano.streaming.source.R5Camera2;
import com.veldano.streaming.source.R5Microphone;
import com.veldano.streaming.source.R5VideoSource;
import com.veldano.standin.RealClock;
import com.veldano.standin.device.DeviceStandIns;
import com.veldano.standin.device.PacedMicrophone;
import com.veldano.standin.device.ShadowEncoderCodec;
import com.veldano.standin.device.ShadowFrameImageReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class DevicePipelineTest {

    private final Context context = org.robolectric.RuntimeEnvironment.getApplication();
    private Streams streams;
    private R5Stream stream;
    /**
     * The same counter that streams holds; the microphone in attachMic adds to it once per
     * processed frame.
     */
    private AtomicInteger micFrames;

    @Before
    public void setUp() throws Exception {
        Streams.setUp();
        streams = new Streams();
        stream = streams.stream;
        micFrames = streams.micFrames;
    }

    @After
    public void tearDown() {
        streams.stop();
    }

    private void attachMic() {
        // Besides counting frames, each frame records the audio mode at that moment, so the
        // hardware test sees the mode during recording and not just at the end.
        stream.attachMic(new R5Microphone() {
            @Override
            public void processData(byte[] pcm, double streamTime) {
                micFrames.incrementAndGet();
                modes.add(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode());
            }
        });
    }

    private final List<Integer> modes = new CopyOnWriteArrayList<>();

    /** Feeds frames until the video source has set its sprop and the microphone gave frames. */
    private String awaitSprop(R5VideoSource source) {
        // Needs a microphone as well as video: the wait ends only once both the sprop and at least
        // one mic frame exist.
        assertTrue(streams.await(() -> source.getSDPTrack() != null
                && source.getSDPTrack().parameters.parameters.containsKey("sprop-parameter-sets") && micFrames.get() > 0));
        return source.getSDPTrack().parameters.parameters.get("sprop-parameter-sets");
    }

    private static String expectedSprop(int width, int height) {
        // The stand-in's first output: 00 00 00 01 SPS 00 00 00 01 PPS.
        byte[] config = com.veldano.standin.device.ShadowEncoderCodec.h264Config(width, height);
        // Searches for the second 00 00 00 01 start code, starting after the first one at index 0.
        // For 00 00 00 01 S1 S2 00 00 00 01 P1, pps stops at 6, the SPS is bytes 4–5 and the PPS
        // starts at 10. If there is no second start code, the scan runs off the end and throws.
        int pps = 4;
        while (!(config[pps] == 0 && config[pps + 1] == 0 && config[pps + 2] == 0 && config[pps + 3] == 1)) {
            pps++;
        }
        byte[] sps = java.util.Arrays.copyOfRange(config, 4, pps);
        byte[] ppsBytes = java.util.Arrays.copyOfRange(config, pps + 4, config.length);
        // The expected form is the SPS and PPS, each Base64 without line breaks, joined by a
        // comma.
        return Base64.encodeToString(sps, Base64.NO_WRAP) + "," + Base64.encodeToString(ppsBytes, Base64.NO_WRAP);
    }

    @Test
    public void publishWithCameraAndMicrophoneReachesBothEncoders() throws Exception {
        streams.camera = DeviceStandIns.openCamera();
        // Asked for 400x300, the camera gives 320x240: the encoder takes the size it delivers.
        R5Camera source = new R5Camera(streams.camera, 400, 300);
        stream.attachCamera(source);
        attachMic();
        stream.publish("device", R5Stream.RecordType.Live);

        String sprop = awaitSprop(source);

        // Matching the 320x240 config shows the encoder was set up for the delivered size, not the
        // 400x300 that was requested.
        assertEquals(expectedSprop(320, 240), sprop);
        SDPTrack audio = stream.audioController.getSDPTrack();
        // The audio track is expected at an 8000 Hz clock rate with one channel.
        assertEquals("8000", audio.format.clockRate);
        assertEquals("1", audio.format.encodingParameters);
    }

    /** A stand-in camera that offers only the given preview size. */
    private static Camera cameraOf(int width, int height) {
        Camera camera = DeviceStandIns.openCamera();
        Camera.Parameters parameters = camera.getParameters();
        // Leaves exactly one preview size, so the camera cannot pick any other.
        parameters.set("preview-size-values", width + "x" + height);
        camera.setParameters(parameters);
        return camera;
    }

    /** A YV12 frame whose Y and chroma rows are padded to 16 bytes, as a camera gives it. */
    private static byte[] paddedFrame(int width, int height) {
        // Rounds the width up to a multiple of 16. For 420 the Y stride is 432 and the chroma
        // stride is (216+15)/16*16 = 224. The frame is 432*240 + 224*240 = 157,440 bytes, since
        // the two chroma planes together take height rows of the chroma stride.
        int stride = (width + 15) / 16 * 16;
        return new byte[stride * height + ((stride / 2 + 15) / 16 * 16) * height];
    }

    @Test
    public void paddedPreviewFramesAreRepackedAlsoAfterACameraSwap() throws Exception {
        // 420 wide: Y rows of 432 bytes, chroma rows of 224.
        streams.camera = cameraOf(420, 240);
        streams.frame = paddedFrame(420, 240);
        R5Camera source = new R5Camera(streams.camera, 420, 240);
        stream.attachCamera(source);
        attachMic();
        stream.publish("padded", R5Stream.RecordType.Live);
        assertEquals(expectedSprop(420, 240), awaitSprop(source));

        // A larger padded size after the swap.
        Camera larger = cameraOf(620, 360);
        // The camera and the frame both change, so later feeds send 620x360 padded frames to the
        // new camera.
        source.setCamera(larger);
        streams.camera = larger;
        streams.frame = paddedFrame(620, 360);
        int[] fed = { 0 };
        // The condition counts its own checks, so await returns after six of them, with frames fed
        // in between.
        assertTrue(streams.await(() -> ++fed[0] > 5));
        assertEquals(620, source.getWidth());
    }

    @Test
    public void publishWithCamera2ReachesTheEncoder() throws Exception {
        android.hardware.camera2.CameraCharacteristics characteristics = DeviceStandIns.camera2Characteristics();
        R5Camera2 source = new R5Camera2(DeviceStandIns.openCamera2(context, characteristics), characteristics, 320, 240);
        stream.attachCamera(source);
        attachMic();
        stream.publish("device2", R5Stream.RecordType.Live);

        // Camera2 frames come through ShadowFrameImageReader, so the feed is replaced in place of
        // a preview callback.
        streams.feed = () -> ShadowFrameImageReader.deliverFrame(0x80, 0x40, 0xC0, RealClock.nanos());
        String sprop = awaitSprop(source);

        assertEquals(expectedSprop(320, 240), sprop);
        assertEquals(320, source.getWidth());
        // Bounds below every size the camera offers give its smallest.
        assertEquals(320, new R5Camera2(null, characteristics, 100, 100).getWidth());
    }

    @Test
    public void hardwareModeRecordsFromVoiceCommunicationInCommunicationMode() throws Exception {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<Integer> sources = new CopyOnWriteArrayList<>();
        // Records the source of each AudioRecord and gives it a silent PacedMicrophone at the
        // record's own sample rate.
        ShadowAudioRecord.setSourceProvider(record -> {
            sources.add(record.getAudioSource());
            return new PacedMicrophone(record.getSampleRate(), i -> 0);
        });
        // Hardware mode is switched off in finally, so later tests use the normal audio path.
        R5AudioController.getInstance().setHardwareEnabled(true, context);
        try {
            attachMic();
            stream.publish("hardware", R5Stream.RecordType.Live);
            assertTrue(streams.await(() -> micFrames.get() > 0));

            // The first record must use VOICE_COMMUNICATION, the mode during the first frame must
            // be MODE_IN_COMMUNICATION, and stop must bring back MODE_NORMAL.
            assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, (int) sources.get(0));
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, (int) modes.get(0));
            stream.stop();
            assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        } finally {
            R5AudioController.getInstance().setHardwareEnabled(false, null);
        }
    }

    @Test
    public void audioEngineHandsEncodedGroupsToItsSink() throws Exception {
        List<IDataSink.PacketDataGroup> groups = new CopyOnWriteArrayList<>();
        AtomicInteger ready = new AtomicInteger();
        // The sink keeps every group and counts audioCodecReady calls. It always reports the
        // network as ready.
        IDataSink sink = new IDataSink() {
            public void write(PacketDataGroup group) { groups.add(group); }
            public void audioCodecReady() { ready.incrementAndGet(); }
            public void videoCodecReady() { }
            public void cameraReady() { }
            public void updateStreamMeta() { }
            public boolean networkIsReady() { return true; }
        };
        List<Double> streamTimes = new CopyOnWriteArrayList<>();
        AudioEngine.attachMic(new R5Microphone() {
            @Override
            public void processData(byte[] pcm, double streamTime) {
                streamTimes.add(streamTime);
            }
        });
        AudioEngine.startEngine(false, sink);
        try {
            // Waits up to about 2 s for three groups. closeEngine in finally stops the engine even
            // if the wait throws.
            for (int i = 0; i < 100 && groups.size() < 3; i++) {
                Thread.sleep(20);
            }
        } finally {
            AudioEngine.closeEngine();
        }

        assertEquals(1, ready.get());
        assertTrue(groups.size() >= 3);
        byte[] payload = groups.get(1).packets.get(0).outData;
        // The payload begins with a 4-byte header: 0x00 0x10, then the frame size shifted left by
        // 3 in 16 bits. For a 200-byte frame, 200<<3 = 1600 = 0x0640, giving bytes 06 40.
        int size = payload.length - 4;
        assertEquals(0x00, payload[0]);
        assertEquals(0x10, payload[1]);
        assertEquals((size << 3) & 0xffff, (payload[2] & 0xff) << 8 | (payload[3] & 0xff));
        assertNotNull(groups.get(1).source);
        // Milliseconds: the first block read is well under a second, yet not 0.
        assertTrue(streamTimes.toString(), streamTimes.get(0) > 0);
        // The newest configured encoder format is expected to ask for the AAC LC profile.
        MediaFormat format = ShadowEncoderCodec.configured.get(ShadowEncoderCodec.configured.size() - 1);
        assertEquals(MediaCodecInfo.CodecProfileLevel.AACObjectLC, format.getInteger(MediaFormat.KEY_AAC_PROFILE));
    }
}
