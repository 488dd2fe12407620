/*
 * Holds one queued muxer sample: the encoded buffer, its MediaCodec info and the track index it
 * goes to, stored as given.
 */
package com.veldano.streaming.source;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

class PendingSample {
   public ByteBuffer buffer;
   public MediaCodec.BufferInfo bufferInfo;
   public int trackIndex;

   PendingSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int trackIndex) {
      this.buffer = buffer;
      this.bufferInfo = bufferInfo;
      this.trackIndex = trackIndex;
   }
}
