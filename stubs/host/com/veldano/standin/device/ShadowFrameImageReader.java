/*
 * STAND-IN for a camera2 device's frames: Robolectric's ImageReader gives no YUV_420_888 images.
 * deliverFrame hands each open YUV_420_888 reader that has given out its surface (as R5Camera2's
 * does when it sets up its capture session) one planar frame of the reader's size, and notifies
 * its listener as the camera would.
 */
package com.veldano.standin.device;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ImageReader.class, isInAndroidSdk = false)
public class ShadowFrameImageReader extends ShadowImageReader {

    private static final List<ImageReader> readers = new CopyOnWriteArrayList<>();

    @RealObject
    private ImageReader reader;
    private final Queue<Image> frames = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        if (reader.getImageFormat() == ImageFormat.YUV_420_888 && !readers.contains(reader)) {
            readers.add(reader);
        }
        return super.nativeGetSurface();
    }

    @Override
    @Implementation
    protected void close() {
        readers.remove(reader);
        super.close();
    }

    @Implementation
    protected Image acquireLatestImage() {
        Image latest = frames.poll();
        for (Image next = frames.poll(); next != null; next = frames.poll()) {
            latest = next;
        }
        return latest;
    }

    /** Gives every waiting reader one frame with planes filled with y, u and v; returns how many. */
    public static int deliverFrame(int y, int u, int v, long timestampNs) {
        for (ImageReader reader : readers) {
            ShadowFrameImageReader shadow = Shadow.extract(reader);
            shadow.frames.add(new PlanarImage(reader.getWidth(), reader.getHeight(), timestampNs, y, u, v));
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onImageAvailable(reader));
            }
        }
        return readers.size();
    }

    /** A YUV_420_888 image with a full-size Y plane and quarter-size U and V planes. */
    static final class PlanarImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        PlanarImage(int width, int height, long timestamp, int y, int u, int v) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            planes = new Plane[] { plane(width, height, y), plane(width / 2, height / 2, u), plane(width / 2, height / 2, v) };
        }

        private static Plane plane(int width, int height, int value) {
            byte[] bytes = new byte[width * height];
            Arrays.fill(bytes, (byte) value);
            return new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
