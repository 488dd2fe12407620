/*
 * Records raw H.264 and AAC data into temporary files in the app's files directory and, on finish,
 * merges them into one MP4 with mp4parser on a background thread. writeVideo and writeAudio each
 * open their temporary file on first write, named from the file name plus a numbered suffix, and
 * add to the byte counters that the keyframe free-space check reads. Once stopped, the writer
 * ignores further data. finish closes both streams, builds the movie with the chosen rotation
 * matrix and frame rate, deletes the temporary files after a successful write, and asks the media
 * scanner to index the result when scanning is enabled.
 */
package com.veldano.streaming.source;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.veldano.streaming.media.IDataSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class BaseMp4Writer {
   private static final String TAG = "R5 Video Writer";
   private static final String VIDEO_EXTENSION = ".h264";
   private static final String AUDIO_EXTENSION = ".aac";
   private static final String MP4_EXTENSION = ".mp4";
   private static final Matrix MATRIX_180;
   private static final Matrix MATRIX_270;
   private static final Matrix MATRIX_90;
   private static final Matrix MATRIX_DEFAULT;
   protected Context context;
   protected String fileName;
   private File filesDir;
   private FileOutputStream videoStream;
   private FileOutputStream audioStream;
   /**
    * Number put in parentheses in temporary file names; writeVideo raises it past any suffix whose
    * files already exist.
    */
   private int fileSuffixIndex;
   protected long totalBytes;
   /**
    * Bytes written since the last keyframe space check; hasSpaceAvailable folds it into
    * peakPendingBytes and resets it.
    */
   protected int pendingBytes;
   /**
    * Largest batch of bytes seen between two keyframe checks, kept as headroom so the check
    * reserves room for one more such batch.
    */
   private float peakPendingBytes;
   protected String outputPath;
   protected String saveLocation;
   /**
    * Set once by finish and never cleared, so a writer records a single file.
    */
   private boolean stopped;
   private boolean scanEnabled;
   private Matrix orientationMatrix;
   /**
    * Frames per second used for the H.264 track timing; the constructors set it to 15.
    */
   int frameRate;
   boolean audioDisabled;

   /**
    * Keeps the name without its extension, and strips leading slashes only when there is a dot
    * after position zero: "/clips/take.mp4" gives start 1 and dot 11, so fileName becomes
    * "clips/take", while "take" stays as it is.
    */
   BaseMp4Writer(Context context, String name) {
      this.fileSuffixIndex = 0;
      this.totalBytes = 0L;
      this.pendingBytes = 0;
      this.peakPendingBytes = 0.0F;
      this.stopped = false;
      this.scanEnabled = true;
      this.orientationMatrix = MATRIX_DEFAULT;
      this.frameRate = 15;
      this.audioDisabled = false;
      this.context = context;
      int dotIndex = name.indexOf(".");

      int start;
      for(start = 0; name.charAt(start) == '/'; ++start) {
      }

      if (dotIndex > 0) {
         name = name.substring(start, dotIndex);
      }

      this.fileName = name;
      this.filesDir = context.getFilesDir();
   }

   /**
    * Same setup as the two-argument constructor, plus a folder that resolveOutputPath uses instead
    * of the public Movies directory.
    */
   BaseMp4Writer(Context context, String name, String saveLocation) {
      this.fileSuffixIndex = 0;
      this.totalBytes = 0L;
      this.pendingBytes = 0;
      this.peakPendingBytes = 0.0F;
      this.stopped = false;
      this.scanEnabled = true;
      this.orientationMatrix = MATRIX_DEFAULT;
      this.frameRate = 15;
      this.audioDisabled = false;
      this.context = context;
      int dotIndex = name.indexOf(".");

      int start;
      for(start = 0; name.charAt(start) == '/'; ++start) {
      }

      if (dotIndex > 0) {
         name = name.substring(start, dotIndex);
      }

      this.fileName = name;
      this.filesDir = context.getFilesDir();
      this.saveLocation = saveLocation;
   }

   /**
    * Runs on keyframes only and compares available blocks times block size with everything written
    * so far plus the largest batch seen between checks. For example, 40 MB free, 39 MB written and
    * a 2 MB peak fails because 40 < 41, and that stops recording through finish.
    */
   private boolean hasSpaceAvailable() {
      if (this.stopped) {
         return false;
      } else {
         int pending = this.pendingBytes;
         if ((float)pending > this.peakPendingBytes) {
            this.peakPendingBytes = (float)pending;
         }

         // Resetting here makes each keyframe measure only the bytes written since the previous
         // one.
         this.pendingBytes = 0;
         // Free space is measured on the directory the temporary files are written to.
         StatFs stats = new StatFs(this.filesDir.getAbsolutePath());
         // The cast to long comes before the multiply, so block count times block size cannot
         // overflow an int on large volumes.
         if ((long)stats.getAvailableBlocks() * stats.getBlockSize() < this.totalBytes + this.peakPendingBytes) {
            this.finish();
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Picks the matrix the merged video track carries, and only exact quarter turns change it.
    * Degrees are wrapped first, so -90 becomes 270 and 450 becomes 90; 0, 360 and any value that
    * is not a multiple of 90, such as 45, fall back to the default matrix.
    */
   public void setRotation(int rotation) {
      if (rotation % 90 != 0) {
         this.orientationMatrix = MATRIX_DEFAULT;
      } else {
         while(rotation < 0) {
            rotation += 360;
         }

         while(rotation > 360) {
            rotation -= 360;
         }

         if (rotation != 90) {
            if (rotation != 180) {
               if (rotation != 270) {
                  this.orientationMatrix = MATRIX_DEFAULT;
               } else {
                  this.orientationMatrix = MATRIX_270;
               }
            } else {
               this.orientationMatrix = MATRIX_180;
            }
         } else {
            this.orientationMatrix = MATRIX_90;
         }

      }
   }

   /**
    * Joins the group's packets in order into one array, so a frame reaches the file in a single
    * write; the whole group counts as a keyframe or not by packets.isKeyFrame().
    */
   public void writeVideoPackets(IDataSink.PacketDataGroup packets) {
      int totalLength = 0;

      for(IDataSink.PacketData packet : packets.packets) {
         totalLength += packet.outData.length;
      }

      int offset = 0;
      byte[] data = new byte[totalLength];

      for(IDataSink.PacketData packet : packets.packets) {
         byte[] outData = packet.outData;
         System.arraycopy(outData, 0, data, offset, outData.length);
         offset += packet.outData.length;
      }

      this.writeVideo(data, packets.isKeyFrame());
   }

   /**
    * Drops data once stopped. Only keyframes go through the space check, and a failed check drops
    * that keyframe and finishes the file; other frames are written without a check.
    */
   void writeVideo(byte[] data, boolean isKeyFrame) {
      if (!this.stopped) {
         if (!isKeyFrame || this.hasSpaceAvailable()) {
            if (this.videoStream == null) {
               // pick a suffix that no earlier temporary file uses; an audio file this writer already
               // opened keeps the suffix, so both files share it
               while(this.hasFile(".h264") || (this.audioStream == null && this.hasFile(".aac"))) {
                  ++this.fileSuffixIndex;
               }

               // Clears the audio block, so writeAudio may add to the file pair from here on.
               this.audioDisabled = false;

               try {
                  this.videoStream = new FileOutputStream(new File(this.buildFilePath(".h264")));
                  Log.d("R5 Video Writer", "Created video file to: " + this.buildFilePath(".h264"));
               } catch (IOException e) {
                  Log.e("R5 Video Writer", "There was a problem creating a video file output");
                  e.printStackTrace();
                  // videoStream stays null after a failed open, so this frame is lost and the next
                  // frame tries to open the file again.
                  return;
               }
            }

            try {
               this.videoStream.write(data);
               // Both counters grow by the same amount: totalBytes feeds the free-space total and
               // the final size check, and pendingBytes feeds the next keyframe check.
               this.totalBytes += (long)data.length;
               this.pendingBytes += data.length;
            } catch (IOException e) {
               Log.e("R5 Video Writer", "There was a problem writing video data");
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Same joining as writeVideoPackets; audio carries no keyframe flag, so it never triggers the
    * space check.
    */
   public void writeAudioPackets(IDataSink.PacketDataGroup packets) {
      int totalLength = 0;

      for(IDataSink.PacketData packet : packets.packets) {
         totalLength += packet.outData.length;
      }

      int offset = 0;
      byte[] data = new byte[totalLength];

      for(IDataSink.PacketData packet : packets.packets) {
         byte[] outData = packet.outData;
         System.arraycopy(outData, 0, data, offset, outData.length);
         offset += packet.outData.length;
      }

      this.writeAudio(data);
   }

   void writeAudio(byte[] data) {
      if (!this.stopped && !this.audioDisabled) {
         // The audio file takes the current suffix as it stands; only writeVideo searches for a
         // free suffix.
         if (this.audioStream == null) {
            try {
               this.audioStream = new FileOutputStream(new File(this.buildFilePath(".aac")));
               Log.d("R5 Video Writer", "Created audio file to: " + this.buildFilePath(".aac"));
            } catch (IOException e) {
               Log.e("R5 Video Writer", "There was a problem creating an audio file output");
               e.printStackTrace();
               return;
            }
         }

         try {
            this.audioStream.write(data);
            this.totalBytes += (long)data.length;
            this.pendingBytes += data.length;
         } catch (IOException e) {
            Log.e("R5 Video Writer", "There was a problem writing audio data");
            e.printStackTrace();
         }

      }
   }

   /**
    * Runs once, because stopped stays true and later calls return at once. The streams are closed
    * on the caller's thread, and the merge starts only when at least one stream was opened and at
    * least one byte was written; an empty recording leaves no MP4 and no scan.
    */
   public void finish() {
      if (!this.stopped) {
         this.stopped = true;
         final boolean hasVideo;
         if (this.videoStream != null) {
            hasVideo = true;
         } else {
            hasVideo = false;
         }

         final boolean hasAudio;
         if (this.audioStream != null) {
            hasAudio = true;
         } else {
            hasAudio = false;
         }

         // resolveOutputPath is called here, on the caller's thread, so the output folder is
         // created and outputPath is fixed before the merge thread and scanOutputFile read it.
         Log.d("R5 Video Writer", "Writing final file to " + this.resolveOutputPath() + "; with video? " + hasVideo
               + ", with audio?" + hasAudio + ", with size? " + this.totalBytes);
         if (hasVideo || hasAudio) {
            try {
               if (hasVideo) {
                  this.videoStream.close();
                  this.videoStream = null;
               }

               if (hasAudio) {
                  this.audioStream.close();
                  this.audioStream = null;
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

            if (this.totalBytes >= 1L) {
               final String videoPath;
               if (hasVideo) {
                  videoPath = this.buildFilePath(".h264");
               } else {
                  videoPath = "";
               }

               final String audioPath;
               if (hasAudio) {
                  audioPath = this.buildFilePath(".aac");
               } else {
                  audioPath = "";
               }

               Log.d("R5 Video Writer", "Writing from: " + videoPath + ", " + audioPath);
               // combine the raw temporary streams into the final mp4 off the caller's thread
               (new Thread(new Runnable() {
                  @Override
                  public void run() {
                     Movie movie = new Movie();

                     try {
                        if (hasVideo) {
                           // A timescale of frameRate*100 with 100 ticks per frame gives frameRate
                           // frames per second: at 15 fps the timescale is 1500 and each frame
                           // lasts 1/15 s.
                           H264TrackImpl videoTrack = new H264TrackImpl(new FileDataSourceImpl(videoPath), "eng", BaseMp4Writer.this.frameRate * 100, 100);
                           videoTrack.getTrackMetaData().setMatrix(BaseMp4Writer.this.orientationMatrix);
                           movie.addTrack(videoTrack);
                        }

                        if (hasAudio) {
                           movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(audioPath)));
                        }

                        Container container = (new DefaultMp4Builder()).build(movie);
                        String outputFile = BaseMp4Writer.this.resolveOutputPath();
                        FileOutputStream stream = new FileOutputStream(new File(outputFile));
                        try {
                           container.writeContainer(stream.getChannel());
                        } finally {
                           stream.close();
                           // The tracks read the temporary files through sources they keep open.
                           for (Track track : movie.getTracks()) {
                              track.close();
                           }
                        }
                        Log.d("R5 Video Writer", "File written");
                        // The temporary files are deleted only after the container was written; an
                        // IOException leaves them on disk.
                        if (hasVideo) {
                           (new File(videoPath)).delete();
                        }

                        if (hasAudio) {
                           (new File(audioPath)).delete();
                        }
                     } catch (IOException e) {
                        Log.e("R5 Video Writer", "There was a problem writing the file");
                        e.printStackTrace();
                     }

                     // The scan runs even when the merge failed, using the outputPath set earlier
                     // on the caller's thread.
                     BaseMp4Writer.this.scanOutputFile();
                  }
               })).start();
            }
         }
      }
   }

   /**
    * Uses only the part of fileName after its last '/' plus the suffix in parentheses, so
    * "clips/take" with suffix 0 gives "take(0)" and every temporary file sits directly in the
    * files directory.
    */
   protected String buildBaseName() {
      int slashIndex = this.fileName.lastIndexOf(47);
      return this.fileName.substring(slashIndex + 1) + "(" + this.fileSuffixIndex + ")";
   }

   protected String buildFilePath(String extension) {
      return this.filesDir.getAbsolutePath() + "/" + this.buildBaseName() + extension;
   }

   protected boolean hasFile(String extension) {
      return (new File(this.buildFilePath(extension))).exists();
   }

   /**
    * Computes the path once and caches it in outputPath; later calls only log it and return it.
    * The folder is saveLocation or the public Movies directory, plus the part of fileName before
    * its last '/'. With saveLocation "/sdcard/Rec" and fileName "clips/take", it creates
    * "/sdcard/Rec/clips" and returns ".../clips/take.mp4", or take(1).mp4, take(2).mp4 and so on
    * when the earlier names already exist.
    */
   protected String resolveOutputPath() {
      if (this.outputPath == null || this.outputPath.isEmpty()) {
         StringBuilder builder = new StringBuilder();
         if (this.saveLocation != null && !this.saveLocation.isEmpty()) {
            builder.append(this.saveLocation);
         } else {
            builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
         }

         String directory = builder.toString();
         int slashIndex = this.fileName.lastIndexOf(47);
         if (slashIndex > 0) {
            directory = directory + "/" + this.fileName.substring(0, slashIndex);
         }

         File directoryFile = new File(directory);

         try {
            // mkdirs returns false when the folder already exists, so its result is only logged
            // and the path is used either way.
            boolean created = directoryFile.mkdirs();
            System.out.println("Attempting mkdirs for path: " + directory + " with result: " + created
                  + " but does it exist? " + directoryFile.exists() + " and writable? " + directoryFile.canWrite());
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Appending the whole fileName, not just its last part, puts the file in the subfolder
         // created above.
         builder.append('/').append(this.fileName);
         boolean exists = (new File(builder.toString() + ".mp4")).exists();
         int suffix;
         if (exists) {
            // Numbering starts at 1 and applies only when the unnumbered name is taken, whereas
            // temporary files always carry a number.
            for(suffix = 1; (new File(builder.toString() + "(" + suffix + ")" + ".mp4")).exists(); ++suffix) {
            }

            builder.append('(').append(suffix).append(')');
         }

         builder.append(".mp4");
         this.outputPath = builder.toString();
      }

      Log.d("R5 Video Writer", "Setting video output path to: " + this.outputPath);
      return this.outputPath;
   }

   void enableMediaScan(boolean enabled) {
      this.scanEnabled = enabled;
   }

   /**
    * Passes outputPath to the system media scanner as video/mp4 unless enableMediaScan(false) was
    * called; no completion callback is given.
    */
   protected void scanOutputFile() {
      if (this.scanEnabled) {
         MediaScannerConnection.scanFile(this.context, new String[]{this.outputPath}, new String[]{"video/mp4"}, null);
      }

   }

   static {
      // Rotation 0 keeps the identity; 180 flips both axes.
      MATRIX_DEFAULT = new Matrix(1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D);
      // 90 and 270 swap the two axes with opposite signs, and all four matrices share the same
      // remaining entries.
      MATRIX_90 = new Matrix(0.0D, 1.0D, -1.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D);
      MATRIX_180 = new Matrix(-1.0D, 0.0D, 0.0D, -1.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D);
      MATRIX_270 = new Matrix(0.0D, -1.0D, 1.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D);
   }
}
