/*
 * Lends R5StreamImageBytes objects from a static ring of 20, built on the first next() call. Each
 * call returns the next slot after clearing it, so the 21st call hands back the first object again
 * and wipes whatever its earlier holder left there.
 */
package com.veldano.streaming.source;

import java.util.ArrayList;
import java.util.Iterator;

public class R5StreamImageBytesRingPool {
   private static int POOL_SIZE = 20;
   private static String TAG = "R5StreamImageBytesRingPool";
   private static int cursor;
   private static ArrayList<R5StreamImageBytes> pool;

   public static R5StreamImageBytes next() {
      if (pool == null) {
         pool = new ArrayList<>(POOL_SIZE);

         for(int i = 0; i < POOL_SIZE; ++i) {
            pool.add(new R5StreamImageBytes());
         }

         cursor = 0;
      }

      if (cursor >= POOL_SIZE) {
         cursor = 0;
      }

      // The cursor wraps before it is used, so the index read stays within 0 to 19.
      return pool.get(cursor++).clear();
   }

   /**
    * Does nothing if next() has never been called. The next call to next() makes the pool afresh.
    */
   public static void clear() {
      if (pool == null) {
         return;
      }

      Iterator<R5StreamImageBytes> iterator = pool.iterator();

      while(iterator.hasNext()) {
         iterator.next().clear();
      }

      pool.clear();
      pool = null;
   }
}
