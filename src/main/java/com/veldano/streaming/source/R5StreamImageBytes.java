/*
 * Carries one image as a two-dimensional byte array with size, rotation, scale mode and a numeric
 * format code, which getFormat turns into an R5StreamFormat. A null data array counts as empty.
 */
package com.veldano.streaming.source;

import com.veldano.streaming.R5StreamFormat;

public class R5StreamImageBytes {
   private static String TAG = "R5StreamImageBytes";
   public byte[][] data;
   public int width;
   public int height;
   public int rotation;
   public int scaleMode;
   public int format;

   public R5StreamImageBytes() {
      this.width = 640;
      this.height = 480;
      this.rotation = 0;
      this.scaleMode = 0;
      this.format = 0;
   }

   /**
    * Resets everything except width and height, which keep their last values, and returns itself
    * for chaining.
    */
   public R5StreamImageBytes clear() {
      this.data = null;
      this.format = 0;
      this.scaleMode = 0;
      this.rotation = 0;
      return this;
   }

   public boolean isEmpty() {
      boolean empty;
      if (this.data == null) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }

   public R5StreamFormat getFormat() {
      return R5StreamFormat.getFormatFromCode(this.format);
   }
}
