package com.veldano.streaming.source;

import android.media.MediaCodec;

import com.veldano.streaming.event.R5EncodedBufferListener;

import java.nio.ByteBuffer;

/**
 * Forwards encoded audio to the recorder, giving each sample its own ADTS header.
 */
class R5Publisher$AudioSampleListener implements R5EncodedBufferListener {
   final R5Publisher publisher;

   R5Publisher$AudioSampleListener(R5Publisher publisher) {
      this.publisher = publisher;
   }

   @Override
   public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
      // codec config buffers are skipped; each sample gets a 7 byte ADTS header
      if (info.flags != 2) {
         // Example: a 300 byte sample becomes 307 bytes, a 7 byte header followed by the payload.
         byte[] data = new byte[info.size + 7];
         // Working on a duplicate leaves the codec buffer's own position untouched.
         ByteBuffer copy = buffer.duplicate();
         copy.position(info.offset);
         System.arraycopy(this.publisher.stream.audioController.adtsHeader(info.size), 0, data, 0, 7);
         copy.get(data, 7, info.size);
         this.publisher.p.writeAudio(data);
      }
   }
}
