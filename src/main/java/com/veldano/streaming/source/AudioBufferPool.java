/*
 * Hands out reusable byte arrays from one static ring shared by every caller: ensureCapacity grows
 * the ring to twice the requested count, and nextBuffer steps round it, creating each 2001-byte
 * array on first use and returning the same arrays on later laps.
 */
package com.veldano.streaming.source;

import java.util.ArrayList;

class AudioBufferPool {
   private static final int GROWTH_FACTOR = 2;
   private static int capacity = 0;
   private static ArrayList<byte[]> buffers;
   private static int index;

   static void ensureCapacity(int count) {
      // For example, ensureCapacity(3) gives six slots; the ring only grows and never shrinks.
      int required = count * 2;
      if (required > capacity) {
         if (buffers == null) {
            buffers = new ArrayList<>();
            index = -1;
         }

         for(int i = capacity; i < required; ++i) {
            buffers.add(null);
         }

         capacity = required;
      }

   }

   static byte[] nextBuffer() {
      if (buffers == null) {
         ensureCapacity(1);
      }

      ++index;
      if (index >= capacity) {
         index = 0;
      }

      byte[] buffer = buffers.get(index);
      if (buffer == null) {
         buffer = new byte[2001];
         buffers.remove(index);
         buffers.add(index, buffer);
      }

      return buffer;
   }
}
