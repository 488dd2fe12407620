package com.veldano.streaming.source;

import android.media.MediaCodec;

import com.veldano.streaming.event.R5EncodedBufferListener;

import java.nio.ByteBuffer;

/**
 * Forwards encoded video from a MediaCodec to the publisher's recorder, marking key frames as it
 * goes.
 */
class R5Publisher$VideoSampleListener implements R5EncodedBufferListener {
   final R5Publisher publisher;

   R5Publisher$VideoSampleListener(R5Publisher publisher) {
      this.publisher = publisher;
   }

   @Override
   public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
      // The sample alone (info.offset, info.size) is copied, whatever kind of buffer holds it.
      byte[] data = new byte[info.size];
      ByteBuffer copy = buffer.duplicate();
      copy.position(info.offset);
      copy.get(data, 0, info.size);

      BaseMp4Writer recorder = this.publisher.p;
      boolean isKeyFrame;
      // Only flags exactly equal to 1 (key frame) count, so a key frame that has any other flag
      // set is written as a non-key frame.
      if (info.flags == 1) {
         isKeyFrame = true;
      } else {
         isKeyFrame = false;
      }

      recorder.writeVideo(data, isKeyFrame);
   }
}
