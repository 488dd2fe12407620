package com.veldano.streaming.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;
import com.veldano.standin.device.DeviceStandIns;
import com.veldano.standin.device.ShadowEncoderCodec;

import java.io.File;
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
    private final byte[] idr = new byte[3000];

    @Before
    public void setUp() throws Exception {
        DeviceStandIns.install(RuntimeEnvironment.getApplication());
        directory = Files.createTempDirectory("mp4").toFile();
        Arrays.fill(idr, (byte) 0xB8);
        idr[0] = 0x65;
    }

    private File record(String name, int rotation, boolean scan, int frames) throws Exception {
        BaseMp4Writer writer = new BaseMp4Writer(RuntimeEnvironment.getApplication(), name, directory.getPath());
        writer.setRotation(rotation);
        writer.enableMediaScan(scan);
        writer.writeVideo(ShadowEncoderCodec.h264Config(320, 240), false);
        for (int i = 0; i < frames; i++) {
            byte[] sample = new byte[4 + idr.length];
            sample[3] = 1;
            System.arraycopy(idr, 0, sample, 4, idr.length);
            writer.writeVideo(sample, true);
        }
        writer.finish();
        File temporary = new File(writer.buildFilePath(".h264"));
        for (int i = 0; i < 300 && temporary.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(temporary.exists());
        return new File(writer.outputPath);
    }

    private static Matrix matrix(File mp4) throws Exception {
        try (IsoFile iso = new IsoFile(mp4.getAbsolutePath())) {
            return ((TrackBox) Path.getPath(iso, "moov/trak")).getTrackHeaderBox().getMatrix();
        }
    }

    @Test
    public void namesRotationsScanningAndSpace() throws Exception {
        File first = record("clip", 0, true, 2);
        File second = record("clip", 90, false, 2);
        File third = record("clip", -180, true, 2);
        File fourth = record("clip", 270, true, 2);

        assertEquals(new File(directory, "clip.mp4"), first);
        assertEquals(new File(directory, "clip(1).mp4"), second);
        assertEquals(new File(directory, "clip(2).mp4"), third);
        assertEquals(Matrix.ROTATE_0, matrix(first));
        assertEquals(Matrix.ROTATE_90, matrix(second));
        assertEquals(Matrix.ROTATE_180, matrix(third));
        assertEquals(Matrix.ROTATE_270, matrix(fourth));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(first.getPath()));
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(second.getPath()));

        // With one block free, the second key frame finds no room and ends the recording.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1, 1, 1);
        File full = record("full", 0, true, 5);
        try (IsoFile iso = new IsoFile(full.getAbsolutePath())) {
            SampleSizeBox sizes = Path.getPath(iso, "moov/trak/mdia/minf/stbl/stsz");
            assertEquals(4 + idr.length, sizes.getSampleSizeAtIndex(0));
            assertEquals(1, sizes.getSampleCount());
        }
    }
}
