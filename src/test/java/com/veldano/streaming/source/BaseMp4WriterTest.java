/*
 * Robolectric tests of the mp4 writers. record drives a BaseMp4Writer with an H.264 configuration,
 * key frames and optional ADTS audio, calls finish, and waits for its temporary .h264 file to
 * disappear. mp4parser then checks file names, rotation matrices, track counts and sample sizes,
 * and ShadowMediaScannerConnection shows which files were scanned. ShadowStatFs simulates a nearly
 * full disk, and a separate test checks that MuxerMp4Writer still finishes and scans its file when
 * a sample was queued before its track.
 */
package com.veldano.streaming.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;
import com.veldano.standin.device.DeviceStandIns;
import com.veldano.standin.device.ShadowEncoderCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class BaseMp4WriterTest {

    private File directory;
    /**
     * A first byte of 0x65 is an H.264 NAL header of type 5, an IDR slice.
     */
    private final byte[] idr = new byte[3000];

    @Before
    public void setUp() throws Exception {
        DeviceStandIns.install(RuntimeEnvironment.getApplication());
        // Each test gets a new temporary directory, so names start with no collisions.
        directory = Files.createTempDirectory("mp4").toFile();
        Arrays.fill(idr, (byte) 0xB8);
        idr[0] = 0x65;
    }

    /** With audio (ADTS), a frame of it comes before the video and after each key frame. */
    private File record(String name, int rotation, boolean scan, int frames, byte[] audio) throws Exception {
        BaseMp4Writer writer = new BaseMp4Writer(RuntimeEnvironment.getApplication(), name, directory.getPath());
        writer.setRotation(rotation);
        writer.enableMediaScan(scan);
        if (audio != null) {
            writer.writeAudio(audio);
        }
        writer.writeVideo(ShadowEncoderCodec.h264Config(320, 240), false);
        for (int i = 0; i < frames; i++) {
            // Each sample is the 4-byte Annex B start code 00 00 00 01 followed by the 3000-byte
            // key frame, 3004 bytes in all.
            byte[] sample = new byte[4 + idr.length];
            sample[3] = 1;
            System.arraycopy(idr, 0, sample, 4, idr.length);
            writer.writeVideo(sample, true);
            if (audio != null) {
                writer.writeAudio(audio);
            }
        }
        writer.finish();
        File temporary = new File(writer.buildFilePath(".h264"));
        // Polls up to 300 times at 10 ms, about 3 seconds, for the temporary file to be removed.
        for (int i = 0; i < 300 && temporary.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(temporary.exists());
        return new File(writer.outputPath);
    }

    private static Matrix matrix(File mp4) throws Exception {
        try (IsoFile iso = new IsoFile(mp4.getAbsolutePath())) {
            // Reads the rotation from the header matrix of the first track.
            return ((TrackBox) Path.getPath(iso, "moov/trak")).getTrackHeaderBox().getMatrix();
        }
    }

    @Test
    public void namesRotationsScanningAndSpace() throws Exception {
        File first = record("clip", 0, true, 2, null);
        File second = record("clip", 90, false, 2, null);
        File third = record("clip", -180, true, 2, null);
        File fourth = record("clip", 270, true, 2, null);

        assertEquals(new File(directory, "clip.mp4"), first);
        // A name already taken gets (1), (2) and so on before .mp4.
        assertEquals(new File(directory, "clip(1).mp4"), second);
        assertEquals(new File(directory, "clip(2).mp4"), third);
        assertEquals(Matrix.ROTATE_0, matrix(first));
        assertEquals(Matrix.ROTATE_90, matrix(second));
        // A rotation of -180 gives the same matrix as 180.
        assertEquals(Matrix.ROTATE_180, matrix(third));
        assertEquals(Matrix.ROTATE_270, matrix(fourth));
        // Only recordings made with scanning enabled reach the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(first.getPath()));
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(second.getPath()));

        // Audio written before the first video frame ends up in the same mp4 as the video.
        byte[] adts = { (byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x02, 0x3F, (byte) 0xFC, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        try (IsoFile iso = new IsoFile(record("mixed", 0, true, 2, adts).getAbsolutePath())) {
            assertEquals(2, iso.getMovieBox().getBoxes(TrackBox.class).size());
        }

        // With one block free where the temporary files go, the second key frame finds no room
        // and ends the recording.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1, 1, 1);
        File full = record("full", 0, true, 5, null);
        try (IsoFile iso = new IsoFile(full.getAbsolutePath())) {
            SampleSizeBox sizes = Path.getPath(iso, "moov/trak/mdia/minf/stbl/stsz");
            assertEquals(4 + idr.length, sizes.getSampleSizeAtIndex(0));
            // Only the first 3004-byte key frame made it into the file.
            assertEquals(1, sizes.getSampleCount());
        }
    }

    @Test
    public void muxerWriterDropsASampleItCannotWriteOnceRecordingStops() throws Exception {
        MuxerMp4Writer writer = new MuxerMp4Writer(RuntimeEnvironment.getApplication(), "stuck", true, false);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 4, time 0, no flags.
        info.set(0, 4, 0, 0);
        // Queued before its track was added, the sample keeps track index -1, which no write takes.
        writer.queueAudioSample(ByteBuffer.wrap(new byte[4]), info);
        writer.addAudioTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1));
        writer.finish();
        // Waits up to about 3 seconds for the output path to reach the scanner.
        for (int i = 0; i < 300 && !ShadowMediaScannerConnection.getSavedPaths().contains(writer.outputPath); i++) {
            Thread.sleep(10);
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(writer.outputPath));
    }
}
