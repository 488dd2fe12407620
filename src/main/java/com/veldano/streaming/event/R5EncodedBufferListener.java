/*
 * Callback contract receiving each encoded output buffer together with its MediaCodec buffer
 * metadata.
 */
package com.veldano.streaming.event;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface R5EncodedBufferListener {

    /**
     * Callback for encoder buffers.
     */
    void onEncodedBuffer (ByteBuffer encodedBuffer, MediaCodec.BufferInfo bufferInfo);

}
