/*
 * STAND-IN for the device parts that Robolectric, the host here, lacks or only fakes: the H.264
 * and AAC encoders, a camera that offers YV12, a camera2 device, the microphone, MediaStore and
 * free space. install(context) sets them all up; the example and every test call it first.
 */
package com.veldano.standin.device;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Size;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntUnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class DeviceStandIns {

    /** Largest frame the encoders take: 640x480 at 12 bits a pixel, plus NAL headers. */
    static final int MAX_BUFFER = 640 * 480 * 3 / 2 + 64;
    static final int FREE_BLOCKS = 1 << 20;

    private DeviceStandIns() {
    }

    public static void install(Context context) {
        // H.264: each input frame comes out as one IDR NAL unit (start code, header 0x65, the
        // frame); ShadowEncoderCodec puts SPS and PPS first and sets the flags.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(MAX_BUFFER, MAX_BUFFER,
                (in, out) -> out.put(new byte[] { 0, 0, 0, 1, 0x65 }).put(in)));
        // AAC: PCM passes through unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(MAX_BUFFER, MAX_BUFFER,
                (in, out) -> out.put(in)));
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(encoderInfo("standin.h264.encoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        ShadowMediaCodecList.addCodec(encoderInfo("standin.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC));

        ShadowStatFs.registerStats(context.getFilesDir(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        useMicrophone(i -> (int) (8000 * Math.sin(i * 2 * Math.PI / 40)));
    }

    /**
     * Each AudioRecord gives sample(i) for the i-th sample it records, paced to real time.
     * (Robolectric asks for the source on every read, so each record keeps its own.)
     */
    public static void useMicrophone(IntUnaryOperator sample) {
        Map<AudioRecord, PacedMicrophone> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
                r -> new PacedMicrophone(r.getSampleRate() * r.getChannelCount(), sample)));
    }

    private static MediaCodecInfo encoderInfo(String name, String mime, int... colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(colorFormats).build())
                .build();
    }

    /** Camera 0 with YV12 ("yuv420p") among its preview formats and two preview sizes. */
    @SuppressWarnings("deprecation")
    public static Camera openCamera() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-format-values", "yuv420sp,yuv420p");
        parameters.set("preview-size-values", "320x240,640x480");
        camera.setParameters(parameters);
        return camera;
    }

    /** A YV12 frame of the given size whose every byte is value. */
    public static byte[] yv12Frame(int width, int height, int value) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) value);
        return frame;
    }

    /** Characteristics of a camera2 camera that delivers YUV_420_888 at 320x240 and 640x480. */
    public static CameraCharacteristics camera2Characteristics() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadows.shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        return characteristics;
    }

    /** Registers camera "0" with camera2Characteristics and opens it (on the main looper). */
    public static CameraDevice openCamera2(Context context, CameraCharacteristics characteristics) throws Exception {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Shadows.shadowOf(manager).addCamera("0", characteristics);
        CameraDevice[] opened = new CameraDevice[1];
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                opened[0] = camera;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return opened[0];
    }
}
