package com.veldano.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;
import com.veldano.standin.device.ShadowEncoderCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * One H264 sample: a 4-byte start code or length, the 0x65 NAL header byte and a 115200-byte
     * 320x240 YV12 frame, 115205 bytes in all.
     */
    static final int FRAME_SAMPLE = 4 + 1 + 320 * 240 * 3 / 2;

    private final Context context = RuntimeEnvironment.getApplication();
    private Streams publisher;

    @Before
    public void setUp() throws Exception {
        Streams.setUp();
        publisher = new Streams().withDevices();
        publisher.frame = com.veldano.standin.device.DeviceStandIns.yv12Frame(320, 240, 0xB8);
        // A bitrate the pass-through encoder stays under, so the code never corrects it (which
        // would rebuild the encoder).
        publisher.stream.getVideoSource().setBitrate(20_000);
        publisher.stream.attachCamera(publisher.stream.getVideoSource());
    }

    @After
    public void tearDown() {
        publisher.stop();
    }

    /** The MediaStore stand-in's files, as its query lists them. */
    private List<File> recordings() {
        List<File> files = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                files.add(new File(cursor.getString(cursor.getColumnIndexOrThrow("_data"))));
            }
        }
        return files;
    }

    /**
     * Tries the needle at every offset; a needle longer than the haystack gives false, an empty
     * one true.
     */
    private static boolean contains(byte[] haystack, byte[] needle) {
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(haystack, i, i + needle.length), needle)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordingWhilePublishingWritesTheEncodedSamplesThroughMediaStore() throws Exception {
        publisher.stream.beginLocalRecording(context, "take");
        // A begin before publishing is refused with this log line.
        assertTrue(ShadowLog.getLogsForTag("R5Stream").stream().anyMatch(log -> log.msg.equals("Cannot record when not publishing")));

        publisher.publish("take", R5Stream.RecordType.Live);
        publisher.stream.beginLocalRecording(context, "take");
        publisher.stream.beginLocalRecording(context, "take");
        // Two begins while publishing must still register a single MediaStore entry.
        assertEquals(1, recordings().size());
        File file = recordings().get(0);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/take.mp4"), file);
        // await returns true or throws after 6 s, so its result needs no assert.
        publisher.await(() -> file.length() > 200_000);
        publisher.stream.endLocalRecording();
        publisher.await(() -> ShadowMediaScannerConnection.getSavedPaths().contains("/external/video/media/1"));

        // 0x65 followed by 999 bytes of 0xB8: an IDR NAL header and the start of the frame as the
        // encoder passed it on.
        byte[] frame = new byte[1000];
        Arrays.fill(frame, (byte) 0xB8);
        frame[0] = 0x65;
        assertTrue(contains(Files.readAllBytes(file.toPath()), frame));
    }

    @Test
    public void propertiesRecordFromSubEncodersIntoTheDirectoryWithoutScanning() throws Exception {
        publisher.publish("props", R5Stream.RecordType.Live);
        int streamBitrate = publisher.stream.getVideoSource().getBitrate();
        Map<String, Object> properties = new HashMap<>();
        // 100 and 16 must reach the encoders as 100000 and 16000, as the asserts below check.
        properties.put(R5Stream.VideoBitrateKey, 100);
        properties.put(R5Stream.AudioBitrateKey, 16);
        properties.put(R5Stream.RecordDirectoryKey, "Clips");
        properties.put(R5Stream.RecordMediaScanKey, false);
        publisher.stream.beginLocalRecordingWithProperties(context, "props", properties);
        File file = recordings().get(0);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Clips/props.mp4"), file);
        publisher.await(() -> file.length() > 100_000);
        publisher.stream.endLocalRecording();

        assertTrue(ShadowEncoderCodec.configured.stream().anyMatch(format -> format.getInteger(MediaFormat.KEY_BIT_RATE) == 100_000
                && format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_AVC)));
        assertTrue(ShadowEncoderCodec.configured.stream().anyMatch(format -> format.getInteger(MediaFormat.KEY_BIT_RATE) == 16_000
                && format.getInteger(MediaFormat.KEY_AAC_PROFILE) == MediaCodecInfo.CodecProfileLevel.AACObjectLC
                && format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC)));
        // The recording's bitrates leave the stream's own video bitrate as it was.
        assertEquals(streamBitrate, publisher.stream.getVideoSource().getBitrate());
        // Half a second gives a scan time to happen; with scanning turned off, none may be saved.
        Streams.sleep(500);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void belowSdk18TheRawStreamsBecomeAnMp4() throws Exception {
        // Begun at once, the recording sees the encoder's first output, SPS and PPS.
        publisher.stream.publish("old", R5Stream.RecordType.Live);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 17 only around the begin call and is restored in finally, so later code and
        // tests see the real level, while the recording keeps the raw-file path it took at begin.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            publisher.stream.beginLocalRecording(context, "old");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Raw tracks go to the app's files directory as name(0).h264 and name(0).aac.
        File h264 = new File(context.getFilesDir(), "old(0).h264");
        // With C bytes of config and three samples, the file is C + 345615 bytes, so subtracting C
        // leaves an exact multiple of 115205.
        publisher.await(() -> h264.length() > 300_000 && new File(context.getFilesDir(), "old(0).aac").length() > 0);
        // SPS and PPS, then whole samples: start code, 0x65 and the frame, nothing beyond.
        assertEquals(0, (h264.length() - ShadowEncoderCodec.h264Config(320, 240).length) % FRAME_SAMPLE);
        publisher.stream.endLocalRecording();
        File mp4 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "old.mp4");
        // The MP4 lands in the public Movies directory and is scanned by absolute path; the raw
        // H264 file is gone by then.
        publisher.await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getAbsolutePath()));
        assertFalse(h264.exists());

        // Parses the MP4: two tracks, video first with an unrotated matrix, and its first sample a
        // whole number of 115205-byte units.
        try (IsoFile iso = new IsoFile(mp4.getAbsolutePath())) {
            List<TrackBox> tracks = Path.getPaths(iso, "moov/trak");
            assertEquals(2, tracks.size());
            TrackBox video = tracks.get(0);
            assertEquals(Matrix.ROTATE_0, video.getTrackHeaderBox().getMatrix());
            SampleSizeBox sizes = Path.getPath(video, "mdia/minf/stbl/stsz");
            // A sample holds IDR NAL units (0x65 and the frame), each behind its 4-byte length.
            assertEquals(0, sizes.getSampleSizeAtIndex(0) % FRAME_SAMPLE);
        }
    }
}
