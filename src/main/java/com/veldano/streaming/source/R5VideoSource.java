/*
 * Encodes raw preview frames to H.264 with the platform MediaCodec and turns the encoder output
 * into packet groups for an IDataSink. configureEncoder first lets the concrete source run
 * initSource, then picks an AVC encoder and an input color format. prepareFrame converts each YV12
 * frame into that layout. encode drains pending output through drain and then queues the frame
 * with strictly increasing timestamps. drain takes one output buffer at a time: it pulls SPS/PPS
 * from config buffers into the SDP track, checks the measured bitrate, forces key frames and
 * splits large NAL units into FU-A fragments (RFC 6184) before calling client.write. An optional
 * sub-source encoder at its own bitrate gets every frame the main source queues, and it relays its
 * output to the format and buffer listeners.
 */
package com.veldano.streaming.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;

import com.veldano.streaming.R5StreamFormat;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.event.R5FrameListener;
import com.veldano.streaming.event.R5EncodedBufferListener;
import com.veldano.streaming.event.R5OutputFormatListener;
import com.veldano.streaming.media.IDataSink;
import com.veldano.streaming.media.IDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Provides base interface for video encoder.
 *
 */
public abstract class R5VideoSource implements IDataSource {
    
    private static String logTag = "R5VideoSource";

    /**
     * NAL units longer than this many bytes are split into FU-A fragments. Each fragment holds 2
     * header bytes plus at most max_packet_size - 1 payload bytes.
     */
    public static final int max_packet_size = 2000;

    /** Preview frame type. **/
    protected int                       frameType               = 0;
    /** Codec frame type. **/
    protected int                       codecFrameType          = 0;
    /** Size of frame. **/
    protected int                       frameSize               = 0;
    /** Encoding codec. **/
    protected MediaCodec                mediaCodec              = null;
    /** Connector/Writer to send data to. **/
    protected IDataSink                 client                  = null;
    /** Video width. **/
    protected int                       width                   = 320;
    /** Video height. **/
    protected int                       height                  = 240;
    /** Media format passed to encoder on config. **/
    private MediaFormat                 mediaFormat;
    /** SPS Data */
    private byte[]                      spsData;
    /** PPS Data */
    private byte[]                      ppsData;

    /**
     * Set through setSDPTrack. drain reads it once, on the first config output that completes both
     * parameter sets.
     */
    private volatile SDPTrack                   sdpTrack                = null;
    /** Frames (images) per second. **/
    protected int                       framerate               = 30;
    /**
     * Seconds between key frames, passed to the codec as KEY_I_FRAME_INTERVAL. drain multiplies it
     * by framerate to get its forced key frame count, e.g. 2 * 30 = 60 frames.
     */
    protected int                       keyFramerate            = 2;
    /** Video bitrate. **/
    protected int                       bitrate                 = 256;    
    /** Flag indicating the source has been closed. **/
    private volatile boolean            released                = false;
    /**
     * Set by setBitrate and by drain's bitrate checks. The next encode call rebuilds the codec
     * from mediaFormat and clears the flag.
     */
    private boolean                     reconfigureNeeded       = false;
    /** Flag indicating the encoder can accept frames. **/
    protected boolean                   videoCodecReady         = false;
    /** Flag indicating muted video. **/
    protected boolean                   muted                   = false;
    /** Waiting for keyframe flag **/
    protected boolean                   waitingForKeyframe      = true;
    /** Configured device orientation */
    private int                         orientation             = 0;

    public byte[]                       lastFrame;

    /**
     * When set, prepareFrame keeps an NV21 copy of each frame and encode hands the listener an RGB
     * version of it.
     */
    private R5FrameListener             frameListener;

    /**
     * Presentation time in microseconds of the last packet group written to the client.
     */
    private long                        lastEncodeTime;

    /**
     * Second encoder created by InitSubSource. encode forwards every frame to it after the main
     * codec, and close releases it.
     */
    private R5VideoSource               subSource;
    /**
     * On a sub-source, a true value makes encode return before queuing once its codec is ready.
     * The parent clears it just before forwarding each frame.
     */
    private boolean                     subSourceBusy           = false;
    /**
     * Drives encode's rate control. For the first 31 calls it only counts calls. On the 31st call
     * it is replaced by the current time in milliseconds, and from then on it marks the start of
     * the current frame slot.
     */
    private double                      lastFrameTime           = 0;
    /**
     * When true, encode skips its own rate control. InitSubSource sets it because the parent
     * already paces the sub-source's frames.
     */
    protected boolean                   customFrameHandled      = false;

    /**
     * Starts at -750000 µs, so a first frame whose timestamp is at least -743333 µs (for example
     * 0) keeps its own timestamp.
     */
    private long                        lastPresentationTimeUs  = -1000*1000*3/4;

    /**
     * Counted per encoded frame in drain. It is reset on an IDR frame and by RequestKeyFrame.
     */
    int                                 framesSinceKeyFrame     = 0;

    /**
     * Called at most once with the encoder's output format and then cleared. The encoder that has
     * no sub-source fires it, and a sub-source's own listener passes the call up to its parent's.
     */
    R5OutputFormatListener  formatListener          = null;
    /**
     * Receives every encoded buffer from the encoder that has no sub-source. For a parent with a
     * sub-source, this is the sub-source's output, relayed by InitSubSource.
     */
    R5EncodedBufferListener bufferListener          = null;

    /**
     * Once set to true, drain skips every further bitrate check. Its only assignment sits inside
     * the branch that requires it to be false, so it is never cleared.
     */
    private boolean                     bitrateMisconfigured    = false;
    /**
     * Exponential moving average of the output rate, in bits per second.
     */
    private double                      measuredBitrate         = 0.0;
    /**
     * Millisecond time taken from System.nanoTime. It is restarted each time a codec starts.
     */
    private double                      lastBitrateCheckTime    = 0.0;
    private long                        bytesSinceBitrateCheck  = 0;

    /**
     * Filled by prepareFrame only while a frame listener is set, and sized to the source frame
     * length. encode compresses it to JPEG for the listener.
     */
    private byte[]                      nv21Buffer;
    /**
     * Packed RGB, 3 bytes per pixel, allocated once and reused, so the listener receives the same
     * array on every frame.
     */
    private byte[]                      rgbBuffer;
    private int                         outputBufferIndex;


    /**
     * Creates a YUV420 Planar buffer from the given YV12 buffer.
     * * @param yv12Bytes - The data from the YV12
     * 
     * @param reuse - A buffer to hold conversion.
     * @param width
     *            Width of the frame to convert
     * @param height
     *            Height of the frame to convert
     * @return YUV420Planar Image
     */
    public static byte[] YV12toYUV420Planar(byte[] yv12Bytes, byte[] reuse, int width, int height) {
        // yStride is the size of the luma plane. For 320x240 it is 76800, and each chroma plane
        // (uvStride) is 19200.
        int yStride = width * height;
        int uvStride = yStride / 4;
        int y = 0;
        // YV12 stores the V (Cr) plane right after Y, and the U (Cb) plane follows V.
        int v = yStride;
        
        // A length other than the tight size is taken as chroma rows padded to a multiple of 16,
        // which grows each chroma plane by the padding times the row count. For 200x240: cbStride
        // 100, padding 12, uvStride 12000 + 12 * 120 = 13440.
        if (yv12Bytes.length != yStride + uvStride * 2) {
            // Align width to 16...
            int cbStride = (width / 2);
            int align_2 = cbStride % 16;
            if (align_2 != 0) {
                align_2 = 16 - align_2;
            }
            uvStride += align_2 * (height / 2);
        }
        int u = yStride + uvStride;

        // Output order is Y, U, V. Only the two chroma planes swap, and any row padding is copied
        // along, so reuse must hold yStride + 2 * uvStride bytes.
        System.arraycopy(yv12Bytes, y, reuse, 0, yStride); // Y
        System.arraycopy(yv12Bytes, u, reuse, yStride, uvStride); // U
        System.arraycopy(yv12Bytes, v, reuse, yStride + uvStride, uvStride); // V

        return reuse;
    }
    
    /**
     * Same as YV12toYUV420Planar().
     * @param yv12Bytes - The data from the YV12
     * @param reuse - A buffer to hold conversion.
     * @param width - Width of the frame to convert
     * @param height - Height of the frame to convert
     * @return the converted byte array
     */
    public static byte[] SwapYV12toI420(byte[] yv12Bytes, byte[] reuse, int width, int height)
    {
        return YV12toYUV420Planar(yv12Bytes, reuse, width, height);
    }
    
    /**
     * Converts YV12 to a planar semi, which looks like YUV, but continuous array bytes.
     * E.g.,  yv12Bytes = y -> cr -> cb
     *        then: reuse = y -> cb & cr interleaved
     * @param yv12Bytes - The data from the YV12
     * @param reuse - A buffer to hold conversion.
     * @param width - Width of the frame to convert
     * @param height - Height of the frame to convert
     * @return the converted byte array
     */
    public static byte[] YV12ToSemiPlanar(byte[] yv12Bytes, byte[] reuse, int width, int height)
    {
        int yStride = width * height;
        int uvStride = yStride / 4;
        // u skips past the V plane, which follows Y in YV12.
        int u = yStride + uvStride;
        int v = yStride;
        
        int i420Stride = width * height;        
        int j, chromaIndex;
        
        chromaIndex = 0;
        
        // Tight layout: one Cb then one Cr byte per chroma sample, written after the luma plane.
        if (yv12Bytes.length == yStride + uvStride * 2) {
            // No row padding, just interleave the U and V planes.
            for (j = 0; j < uvStride; j++) {
                reuse[yStride + (chromaIndex++)] = yv12Bytes[u + j];
                reuse[yStride + (chromaIndex++)] = yv12Bytes[v + j];
            }
        }
        else {
            // Align width to 16...
            int cbStride = (width / 2);
            int align_2 = cbStride % 16;
            if (align_2 != 0) {
                align_2 = 16 - align_2;
            }
            // Padded layout: the U plane starts after the padded V plane, and each chroma row
            // occupies cbStride + align_2 bytes.
            u += align_2 * (height / 2);
            int cbPadding = align_2;
            int crPadding = align_2;
            int crIndex = 0;
            int cbIndex = 0;

            // Each chroma row copies cbStride samples and then skips its padding, so the output
            // has no padding. For width 200 that is 100 samples copied and 12 bytes skipped per
            // row.
            for (int i = 0; i < (height / 2); i++) {
                for (j = 0; j < cbStride; j++) {
                    reuse[i420Stride+(chromaIndex++)] = yv12Bytes[u + cbIndex++];
                    reuse[i420Stride+(chromaIndex++)] = yv12Bytes[v + crIndex++];
                }
                cbIndex += cbPadding;
                crIndex += crPadding;
            }
        }

        // Luma is copied unchanged. The output needs width * height * 3 / 2 bytes.
        System.arraycopy(yv12Bytes, 0, reuse, 0, yStride); // Y

        return reuse;
    }
    

    /**
     * Converts YV12 to NV21 (Y plane followed by interleaved cr & cb).
     * @param data - The data from the YV12
     * @param reuse - A buffer to hold conversion.
     * @param width - Width of the frame to convert
     * @param height - Height of the frame to convert
     * @return the converted byte array
     */
    public static byte[] YV12toNV21(byte[] data, byte[] reuse, int width, int height) {
        byte[] output = reuse;
        int WIDTH = width;
        int HEIGHT = height;

        int size = WIDTH * HEIGHT;
        int uvSize = size / 4;
        int b, c, d;
        
        // b walks the U (Cb) plane, c walks the V (Cr) plane and d is the output position after
        // luma.
        b = size + uvSize;
        c = size;
        d = size;

        System.arraycopy(data, 0, output, 0, size); // y
        
        // NV21 interleaves Cr before Cb, the reverse of YV12ToSemiPlanar.
        if(data.length == size + uvSize * 2) {
            for (int i = 0; i < uvSize; i++) {
                output[d++] = data[c++]; // cr
                output[d++] = data[b++]; // cb
            }
        }
        else
        {
            int cbStride = WIDTH / 2;
            int align_2 = cbStride % 16;
            if (align_2 != 0) {
                align_2 = 16 - align_2;
            }
            int cbPadding = align_2;
            int crPadding = align_2;
            // With padded rows, Cb starts after the whole padded Cr plane. Both indexes skip
            // align_2 bytes after each row.
            b += align_2 * (HEIGHT / 2);

            for (int i = 0; i < (HEIGHT / 2); i++) {
                for (int j = 0; j < cbStride; j++) {
                    output[d++] = data[c++]; // cr
                    output[d++] = data[b++]; // cb
                }
                b += cbPadding;
                c += crPadding;
            }
        }

        return output;
    }
    

    /**
     * Intended for output buffers with pixel_format: YUV420_PACKED_SEMI_PLANAR
     * Same as YV12ToSemiPlanar()
     * 
     * @param yv12Bytes - The data from the image.
     * @param reuse     - A buffer to hold conversion.
     * @param width     - Width of the frame to convert
     * @param height    - Height of the frame to convert
     * @return the converted byte array
     */
    public static byte[] YV12toYUV420PackedSemiPlanar(byte[] yv12Bytes, byte[] reuse, int width, int height) {
        return YV12ToSemiPlanar(yv12Bytes, reuse, width, height);
    }

    /**
     * Walks MediaCodecList in order and returns the first encoder whose supported types include
     * mimeType, compared ignoring case. Returns null when none matches.
     */
    private static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    
            if (!codecInfo.isEncoder()) {
                continue;
            }
    
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Sets the encoder parameters and starts an AVC encoder. initSource() runs first so the
     * subclass can prepare its capture before the codec starts; the encoder takes the size it
     * negotiated. codecFrameType stays -1 if the codec reports no color formats.
     */
    void configureEncoder(int width, int height, int framerate, int keyFramerate, int bitrate) {
        codecFrameType = -1;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.keyFramerate = keyFramerate;
        
        initSource();
        width = this.width;
        height = this.height;

        MediaCodecInfo codecInfo = findEncoder("video/avc");
        // Without an AVC encoder, the whole process exits.
        if(codecInfo == null) {
        	Log.e("AvcEncoder", "FATAL: no avc encoder");
        	System.exit(1);
        	return;
        }

		mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);

    	mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
    	mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
    	mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
    	// The bitrate is passed as given, in bits per second. drain may later divide it by 1000.
    	mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    	mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
    	mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFramerate);

    	MediaCodecInfo.CodecCapabilities cc = codecInfo.getCapabilitiesForType("video/avc");

    	for (MediaCodecInfo.CodecProfileLevel cpl : cc.profileLevels) {
    		Log.d("Codecs", "\tProfile " + cpl.profile);
    		Log.d("Codecs", "\tLevel " + cpl.level);
    	}
    	
    	String codecName = "";
    	
    	// The loop stops at the first of the three known formats. Each unknown format met before
    	// that is recorded, so if none of the three is listed, the last listed format is used. For
    	// example, the list [X, SemiPlanar] records X and then settles on SemiPlanar.
    	for(int format : cc.colorFormats) {
    		if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
    			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format);
    			codecFrameType = format;
    			codecName = "COLOR_FormatYUV420Planar";
    			break;
    		}
    		else if(format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
    			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format);
    			codecFrameType = format;
    			codecName = "COLOR_FormatYUV420SemiPlanar";
    			break;
    		}
    		else if (format == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
    			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
    			codecFrameType = format;
    			codecName = "COLOR_TI_FormatYUV420PackedSemiPlanar";
    			break;
    		}

			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format);
			codecFrameType = format;
			codecName = "not enumerated";
    	}

    	Log.d("Codecs", "choosen color format " + Integer.toHexString(codecFrameType) + " - called " + codecName);

    	try {
            // The codec is created by MIME type. The capabilities read above came from
            // findEncoder's choice.
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            	MediaCodecInfo mci = mediaCodec.getCodecInfo();
            	Log.d("Codecs", "Media codec is using " + mci.getName());
            }
            // No surface is given, so frames enter through input byte buffers in encode.
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();

			lastBitrateCheckTime = (double)System.nanoTime() / 1000000;

        } catch(Exception e) {
            e.printStackTrace();
        }
    	Log.d("Codecs", "video codec started.");
    }
    
    /**
     * Returns the format the encoder was configured with.
     */
    MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    /**
     * released is set first, so encode's drain loop and its checks stop even when there is no
     * codec to release.
     */
    public synchronized void close() {
    	try {
    	    released = true;
        	if (null == mediaCodec) {
        		return;
        	}

        	mediaCodec.stop();
        	mediaCodec.release();
        	mediaCodec = null;

    	    // The sub-source is closed after the main codec, and its relay listeners are dropped
    	    // so they no longer reach this source's listeners.
    	    if (subSource != null) {
    	        subSource.close();
    	        subSource.formatListener = null;
    	        subSource.bufferListener = null;
    	        subSource = null;
    	    }
    	}
    	catch (Exception e)
    	{
    	    e.printStackTrace();
    	}
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean mute) {
        muted = mute;
    }

    public void setOrientation(int orientation) {
        // Maps any angle into 0..359, e.g. -90 becomes 270 and 450 becomes 90. The client is then
        // asked to refresh the stream metadata.
        this.orientation = (orientation % 360 + 360) % 360;
        if (null != client) {
            client.updateStreamMeta();
        }
    }

    /**
     * Builds a second encoder with this source's current size, frame rate and key interval.
     * videoBitrate is in kbps and is multiplied by 1000 for the codec. The anonymous source does
     * no capture and only encodes what encode passes to it.
     */
    public void InitSubSource(final int videoBitrate) {
        subSource = new R5VideoSource() {
            @Override protected void initSource() { }

            @Override public void startEncoding() { }
            @Override public void stopEncoding() { }
            @Override public void setPreviewDisplay(SurfaceHolder surfaceHolder) { }
        };
        subSource.configureEncoder(width, height, framerate, keyFramerate, videoBitrate * 1000);
        // The sub-source skips rate control because frames reach it already paced. It stays busy
        // until the parent forwards its first frame.
        subSource.customFrameHandled = true;
        subSource.subSourceBusy = true;
        subSource.framerate = framerate;

        // Passes the sub-source's first output format up and then clears the parent's listener, so
        // only one format change is ever relayed.
        subSource.formatListener = new R5OutputFormatListener() {
            @Override public void onOutputFormatChanged(MediaFormat mediaFormat) {
                if (formatListener != null) {
                    formatListener.onOutputFormatChanged(mediaFormat);
                    formatListener = null;
                }
            }
        };

        // Passes each sub-source buffer to whatever buffer listener the parent holds at that
        // moment.
        subSource.bufferListener = new R5EncodedBufferListener() {
            @Override public void onEncodedBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                if (null != bufferListener)
                    bufferListener.onEncodedBuffer(byteBuffer, bufferInfo);
            }
        };
    }
    
    /**
     * Use to send preview frames independent of the media source supplying them.
     * @param data - The frame to encode
     * @param rawTimestamp - Presentation time of the frame in microseconds
     * @param synthetic - Forces the encoder to be reset before this frame
     */
    public synchronized void encode(byte[] data, long rawTimestamp, boolean synthetic) {
        long currentTime = System.currentTimeMillis();

        // Check proactive rate control.
        if (!customFrameHandled) {
            // At 30 fps a slot is 33.3 ms. A frame arriving less than 33.3 ms after the slot start
            // is dropped. An accepted frame moves the slot start forward by 33.3 ms rather than to
            // the current time, so after a stall frames keep passing until the slots catch up.
            if (lastFrameTime < 31) {
                lastFrameTime++;
                if (lastFrameTime > 30)
                    lastFrameTime = currentTime;
            } else {
                if (currentTime - lastFrameTime < 1000.0 / framerate)
                    return;

                lastFrameTime += 1000.0 / framerate;
            }
        }

        // Keep presentation timestamps strictly increasing.
        if (rawTimestamp < lastPresentationTimeUs + 6667) {
            rawTimestamp = lastPresentationTimeUs + 6667;
            lastPresentationTimeUs = rawTimestamp;
        }
        else
            lastPresentationTimeUs = rawTimestamp;

        final long timestamp = rawTimestamp;

        // Parsing/conversion if we have a listener.
        if (null != frameListener) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            new YuvImage(nv21Buffer, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 50, output);
            byte[] bd = output.toByteArray();
            int total = output.size();
            
            Bitmap bitmap = BitmapFactory.decodeByteArray(bd, 0, total);
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);

            if (rgbBuffer == null) {
                rgbBuffer = new byte[width * height * 3];
            }

            for (int i = 0; i < argb.length; ++i) {
                rgbBuffer[i * 3] = (byte) Color.red(argb[i]);
                rgbBuffer[i * 3 + 1] = (byte) Color.green(argb[i]);
                rgbBuffer[i * 3 + 2] = (byte) Color.blue(argb[i]);
            }

            frameListener.onFrameReceived(rgbBuffer, R5StreamFormat.RGB, width, height);
        }

        // Pending output is drained before new input is queued. The loop runs until drain reports
        // nothing more or the source is released. Any exception that escapes drain (it catches
        // only IllegalStateException) ends this call.
        try {
            while (!released&&drain());
        } catch(Exception e) {
            return; // Intent is over, nothing else to do...
        }
        
        if(released) return;
        // Once the parameter sets are known, frames are skipped while this is a busy sub-source or
        // the client's network is not ready. Before that point frames are always queued, so the
        // encoder can emit its config.
        if (videoCodecReady && (subSourceBusy || (client != null && !client.networkIsReady())))
        {
            return;
        }

        // Clears the sub-source's busy flag so the forwarded frame at the end of this method is
        // accepted.
        if (subSource != null) {
            subSource.subSourceBusy = false;
        }

        try {
            if(mediaCodec == null) return;
            // Rebuilds the codec from mediaFormat, which setBitrate or drain's bitrate check may
            // have changed, and restarts the bitrate window.
            if (synthetic || reconfigureNeeded) {
                Log.d("VCodec", "Resetting encoding");
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
                try {
                    mediaCodec = MediaCodec.createEncoderByType("video/avc");
                    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mediaCodec.start();

                    lastBitrateCheckTime = (double)System.nanoTime() / 1000000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reconfigureNeeded = false;
            }
            
            // Waits up to 10 µs for an input buffer. If none is free, the main codec drops this
            // frame, but the sub-source still receives it below.
            int index = mediaCodec.dequeueInputBuffer(10);
            if (index >= 0) {
                ByteBuffer inputBuffer = mediaCodec.getInputBuffers()[index];
                inputBuffer.clear();
                inputBuffer.limit(data.length);
                if (inputBuffer.limit() > data.length)
                    return;
                inputBuffer.put(data);
                // The adjusted timestamp is used, and the flags are 0.
                mediaCodec.queueInputBuffer(index, 0, data.length, timestamp, 0);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The sub-source gets the same data and adjusted timestamp, and a synthetic frame resets
        // its codec too.
        if (subSource != null) {
            subSource.encode(data, rawTimestamp, synthetic);
        }
    }

    /**
     * Handles at most one output buffer. Returns true when the caller should call again (a buffer
     * was consumed, or the buffers or format changed). Returns false when no output is ready, on
     * errors or end of stream, and when a codec rebuild has been requested.
     */
    public boolean drain() {
        try {
            ByteBuffer[]outputBuffers = mediaCodec.getOutputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Waits up to 100 µs for encoded output.
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The refreshed array is discarded. The next drain call fetches a fresh one at its
                // start.
                mediaCodec.getOutputBuffers();
                Log.d(logTag, "decoder output buffers changed");
                return true;
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                Log.d(logTag, "encoder output format changed: " + newFormat);
                return true;
            }
            else if (outputBufferIndex < 0) {
                Log.d(logTag, "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
                return false;
            }

            ByteBuffer encoderOutputBuffer = outputBuffers[outputBufferIndex];
            if (encoderOutputBuffer == null) {
                Log.d(logTag, "encoderOutputBuffer " + outputBufferIndex + " was null");
                return false;
            }

            if (bufferInfo.size != 0) {
                // The first four bytes, the start code ahead of the first NAL unit, are skipped,
                // so data[0] is that unit's header byte.
                encoderOutputBuffer.position(bufferInfo.offset + 4);
                encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                byte[] data = new byte[bufferInfo.size - 4];
                encoderOutputBuffer.get(data);

                if (subSource == null) {
                    if (formatListener != null) {
                        formatListener.onOutputFormatChanged(mediaCodec.getOutputFormat());
                        formatListener = null;
                    }

                    if (bufferListener != null) {
                        bufferListener.onEncodedBuffer(encoderOutputBuffer, bufferInfo);
                    }
                }

                int i = 0;
                // A config buffer holding both parameter sets is split at the four-byte start code
                // before NAL type 8 (PPS). Everything before it becomes spsData and everything
                // after the start code becomes ppsData. For [67 .. 00 00 00 01 68 ..], spsData
                // ends at the first 00 and ppsData begins at 68.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    i = data[i];
                    boolean split = false;
                    for (int j = 1; j < data.length; ++j) {
                        // j < data.length - 4 keeps j + 4 inside the array.
                        if (j < data.length - 4 && data[j] == 0 && data[j + 1] == 0 && data[j + 2] == 0 && data[j + 3] == 1 && (data[j + 4] & 0x1f) == 8) {
                            spsData = new byte[j];
                            System.arraycopy(data, 0, spsData, 0, j);

                            ppsData = new byte[data.length - (j + 4)];
                            System.arraycopy(data, j + 4, ppsData, 0, data.length - (j + 4));
                            split = true;
                            break;
                        }
                    }

                    // An encoder that gives SPS and PPS in config buffers of their own: each is
                    // taken whole by its NAL type. Otherwise, without a PPS start code, spsData
                    // and ppsData keep their earlier values.
                    if (!split && (data[0] & 0x1f) == 7) {
                        spsData = data;
                    } else if (!split && (data[0] & 0x1f) == 8) {
                        ppsData = data;
                    }

                    // The parameter sets are published once both are known.
                    if (spsData != null && ppsData != null) {
                        String sps = Base64.encodeToString(spsData, Base64.NO_WRAP);
                        String pps = Base64.encodeToString(ppsData, Base64.NO_WRAP);

                        System.out.println(sps.toString());
                        System.out.println(pps.toString());

                        // Marks the codec ready and notifies the client. The SDP value is
                        // "sps,pps", both Base64 without line wrapping.
                        if (!videoCodecReady) {
                            videoCodecReady = true;
                            if (null != client) {
                                client.videoCodecReady();
                            }
                            // The parameter sets are published only on the first config buffer
                            // that completes them. Later config buffers do not update the SDP. A
                            // sub-source has no SDP track.
                            if (sdpTrack != null) {
                                sdpTrack.parameters.parameters.put("sprop-parameter-sets", "" + sps + "," + pps);
                            }
                        }
                    }
                }
                else {
                    // Bitrate checks apply to frame output only. A gap of more than 10000 ms since
                    // the last check releases this buffer unsent and requests a codec rebuild.
                    if (!bitrateMisconfigured) {
                        double curTime = System.nanoTime() / 1000000.0;
                        if (curTime - lastBitrateCheckTime > 10000) {
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                            outputBufferIndex = -4;
                            reconfigureNeeded = true;
                            return false;
                        }

                        // A gap wider than max(500, 3000 / framerate) ms restarts the window and
                        // the average. At 30 fps that limit is max(500, 100) = 500 ms.
                        if (curTime - lastBitrateCheckTime > Math.max(500, 3000 / framerate)) {
                            lastBitrateCheckTime = curTime;
                            measuredBitrate = 0;
                        }

                        // Once more than 200 ms have passed, the bytes counted are turned into
                        // bits per second and blended with weight 0.05. For example, 25000 bytes
                        // over 0.25 s is 800000 bps, which raises an average of 0 to 40000.
                        bytesSinceBitrateCheck += bufferInfo.size;
                        if (curTime - lastBitrateCheckTime > 200) {
                            double intervalSecs = (curTime - lastBitrateCheckTime) / 1000.0;
                            double instantBitrate = bytesSinceBitrateCheck * 8 / intervalSecs;
                            measuredBitrate = measuredBitrate * 0.95 + instantBitrate * 0.05;
                            bytesSinceBitrateCheck = 0;
                            lastBitrateCheckTime = curTime;
                            // An average above 2.25 times the configured bitrate divides the
                            // bitrate by 1000 (e.g. 256000 becomes 256), updates the format and
                            // requests a rebuild. The current buffer is released without being
                            // sent.
                            bitrateMisconfigured = measuredBitrate > bitrate * 2.25;

                            if (bitrateMisconfigured) {
                                Log.d(logTag, "Bitrate is being mishandled (" + measuredBitrate + "bps vs " + bitrate + "), " + "resetting to supplying Kbps instead of bps.");

                                bitrate = bitrate / 1000;
                                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

                                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                outputBufferIndex = -4;
                                reconfigureNeeded = true;
                                return false;
                            }
                        }
                    }

                    // Packets are built only when a sink is set. Otherwise the data is dropped
                    // after the checks above.
                    if (client != null) {
                        IDataSink.PacketDataGroup pdg = new IDataSink.PacketDataGroup();
                        // A key frame that begins with an SPS is cut down to its IDR (type 5) NAL
                        // unit, found after either a four-byte or a three-byte start code. The
                        // group is marked as key.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && (data[0] & 0x1f) == 7) {
                            for (int j = 1; j < data.length; ++j) {
                                if (j < data.length - 4 && data[j] == 0 && data[j+1] == 0) {
                                    if (data[j+2] == 0) {
                                        if (data[j+3] == 1 && (data[j + 4] & 0x1f) == 5) {
                                            // Drop everything before the IDR NAL unit
                                            System.arraycopy(data, j + 4, data = new byte[data.length - (j + 4)], 0, data.length);
                                            pdg.setKey(true);
                                            break;
                                        }
                                    }
                                    else if (data[j+2] == 1 && (data[j+3]&0x1f) == 5) {
                                        // Same cut for a three-byte start code (00 00 01), where
                                        // the type byte sits at j + 3.
                                        System.arraycopy(data, j + 3, data = new byte[data.length - (j + 3)], 0, data.length);
                                        pdg.setKey(true);
                                        break;
                                    }
                                }
                            }
                        }

                        // Header byte fields: NRI is bits 5-6 and the type is bits 0-4. For
                        // example, 0x65 gives NRI 3 and type 5.
                        int type = data[0] & 0xff;
                        int nri = (type>>5) & 0x03;
                        int nalType = type & 0x1f;
                        if (nalType == 5) {
                            framesSinceKeyFrame = 0;
                            pdg.setKey(true);
                        }
                        // The first key frame ends the short forced key frame interval used while
                        // waiting.
                        if (pdg.isKeyFrame()) {
                            waitingForKeyframe = false;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // The counter is compared before it is incremented. While waiting for
                            // a key frame, a sync frame is requested after more than 10 frames.
                            // After that, the limit is keyFramerate * framerate, e.g. 60.
                            if (framesSinceKeyFrame++ > (waitingForKeyframe ? 10 : keyFramerate * framerate)) {
                                RequestKeyFrame();
                                framesSinceKeyFrame = 0;
                            }
                        }

                        // FU-A fragments use indicator type 28 with the unit's NRI. The header
                        // carries the original type plus a start bit (0x80), no bit (0x00) for
                        // middle fragments or an end bit (0x40). The NAL header byte itself is not
                        // copied. For a 5000-byte unit the payloads are bytes 1-1999, 2000-3998
                        // and 3999-4999.
                        if (data.length > max_packet_size) {
                            // Asks AudioBufferPool for (length - 1) / (max_packet_size - 1)
                            // buffers, which is 2 for a 5000-byte unit. The last fragment gets its
                            // own exactly sized array.
                            AudioBufferPool.ensureCapacity((data.length-1) / (max_packet_size-1));
                            int fuType = 28 | nri << 5;
                            int fuHeader = 0x80 | nalType;
                            {
                                IDataSink.PacketData subPacket;
                                pdg.packets.add(subPacket = new IDataSink.PacketData());
                                subPacket.outData = AudioBufferPool.nextBuffer();
                                subPacket.outData[0] = (byte) (fuType & 0x00ff);
                                subPacket.outData[1] = (byte) (fuHeader & 0x00ff);
                                System.arraycopy(data, 1, subPacket.outData, 2, max_packet_size-1);
                            }
                            int index = max_packet_size;
                            while (index < data.length) {
                                if (data.length - index > max_packet_size-1) {
                                    fuHeader = 0x00 | nalType;
                                    IDataSink.PacketData subPacket;
                                    pdg.packets.add(subPacket = new IDataSink.PacketData());
                                    subPacket.outData = AudioBufferPool.nextBuffer();
                                    subPacket.outData[0] = (byte) (fuType  & 0x00ff);
                                    subPacket.outData[1] = (byte) (fuHeader& 0x00ff);
                                    System.arraycopy(data, index, subPacket.outData, 2, max_packet_size-1);
                                    index += max_packet_size-1;
                                }
                                else {
                                    fuHeader = 0x40 | nalType;
                                    IDataSink.PacketData subPacket;
                                    subPacket = new IDataSink.PacketData();
                                    subPacket.outData = new byte[data.length-index+2];
                                    subPacket.outData[0] = (byte) (fuType  & 0x00ff);
                                    subPacket.outData[1] = (byte) (fuHeader& 0x00ff);
                                    System.arraycopy(data, index, subPacket.outData, 2, data.length-index);
                                    // The group is written only together with the final fragment,
                                    // timed by the codec's presentation time.
                                    pdg.source = this;
                                    pdg.packets.add(subPacket);
                                    pdg.timeUS = bufferInfo.presentationTimeUs;
                                    lastEncodeTime = pdg.timeUS;
                                    client.write(pdg);
                                    break;
                                }
                            }
                        }
                        else {
                            // A unit that fits is sent whole, as one copied packet.
                            pdg.source = this;
                            pdg.timeUS = bufferInfo.presentationTimeUs;
                            IDataSink.PacketData pd = new IDataSink.PacketData();
                            pd.outData = data.clone();
                            pdg.packets.add(pd);
                            lastEncodeTime = pdg.timeUS;
                            client.write(pdg);
                        }
                    }
                }
            }

            // The buffer is handed back to the codec without rendering, and the index is reset to
            // -4.
            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = -4;
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public long getLastEncodeTime() {
        return lastEncodeTime;
    }

    /**
     * Asks the codec for an immediate sync frame on API 19 and later, and restarts the key frame
     * counter.
     */
    public void RequestKeyFrame() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mediaCodec.setParameters(b);
            framesSinceKeyFrame = 0;
        }
    }

    public void setFrameType(int type) {
        frameType = type;
    }

    /**
     * Writes src, a YV12 frame, into dst in the codec's chosen layout. It does nothing until
     * configureEncoder has set codecFrameType, or when the preview is not YV12. A codec type of -1
     * falls through to the planar swap.
     */
    public void prepareFrame(byte[] src, byte[] dst) {
        if (codecFrameType == 0 || frameType != ImageFormat.YV12) return;

        // When muted, dst is filled with zeros and the listener's NV21 copy is not updated.
        if (muted) {
            for (int i = 0; i < dst.length; ++i) {
                dst[i] = 0;
            }
        }
        else {
            if (codecFrameType == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                YV12toYUV420PackedSemiPlanar(src, dst, width, height);
            }
            else if (codecFrameType == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                YV12ToSemiPlanar(src, dst, width, height);
            }
            else if (codecFrameType == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                YV12toYUV420Planar(src, dst, width, height);
            }
            else {
                SwapYV12toI420(src, dst, width, height);
            }

            if (frameListener != null) {
                // Sized to src, so padded input fits as well.
                if (nv21Buffer == null) nv21Buffer = new byte[src.length];
                YV12toNV21(src, nv21Buffer, width, height);
            }
        }
    }

    public int getFrameSize() { return frameSize; }
    public IDataSink getClient() { return client; }

    /**
     * The sink receives packet groups and stream metadata updates, and is asked whether its
     * network is ready.
     */
    public void setClient(IDataSink iRecordWriter) { this.client = iRecordWriter; }
    @Override public void setSDPTrack(SDPTrack track) { this.sdpTrack = track; }
    @Override public SDPTrack getSDPTrack() { return sdpTrack; }

    @Override public String getName() { return "H264 Encoder"; }

    public int getFramerate() {
        return framerate;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public int getKeyFramerate() {
        return keyFramerate;
    }

    public void setKeyFramerate(int keyFramerate) {
        this.keyFramerate = keyFramerate;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Updates the stored format and forces a codec rebuild on the next encode call. The value is
     * in bits per second, as in configureEncoder.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
        if (mediaFormat != null) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        }
        reconfigureNeeded = true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    
    public float getDisplayAspect() {
        // Width over height as a float, e.g. 320 / 240 = 1.333.
        return (float)width / height;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Changes only the field. The running codec keeps its configured size, while the frame
     * conversions and encode use the new value.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Set this before frames arrive, since encode reads the nv21Buffer that prepareFrame fills
     * only while a listener is set.
     */
    public void setFrameListener(R5FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public abstract void startEncoding();
    public abstract void stopEncoding();
    public abstract void setPreviewDisplay(SurfaceHolder surfaceHolder);
    /**
     * Called by configureEncoder before the codec is created. Any width or height it sets becomes
     * the encoder size.
     */
    protected abstract void initSource();
}
