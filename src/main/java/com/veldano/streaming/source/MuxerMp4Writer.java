/*
 * Writes encoded samples straight into an MP4 with Android's MediaMuxer; finish is overridden here
 * and does not run the base class merge. The constructor opens the output, by file path before
 * Android Q and through a MediaStore entry from Q on, and records which tracks are expected.
 * addVideoTrack and addAudioTrack register formats, and once every expected track is in, the muxer
 * starts along with a writer thread. Callers queue samples into a shared synchronized list, and
 * the thread drains it in order until finish clears the recording flag. It then writes
 * end-of-stream samples, stops and releases the muxer, closes any descriptor and triggers the
 * media scan.
 */
package com.veldano.streaming.source;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MuxerMp4Writer extends BaseMp4Writer implements Runnable {
   private static final String TAG = "R5 Video Muxer/Writer";
   private int audioTrackIndex;
   /**
    * True only between the muxer starting and finish; the addTrack methods do nothing while it is
    * set.
    */
   private AtomicBoolean recording = new AtomicBoolean(false);
   private MediaMuxer muxer;
   private Thread writerThread;
   private int videoTrackIndex;
   /**
    * Null until the first sample is queued; the writer thread sets it back to null once recording
    * has stopped and the queue is empty, which tells it to close the file.
    */
   private List<PendingSample> pendingSamples;
   /**
    * Audio samples are dropped until this is true, so when video is expected the first queued
    * sample is a video sample.
    */
   private boolean videoStarted;
   /**
    * Set only on Android Q and later; the writer thread closes it after the muxer is released.
    */
   private ParcelFileDescriptor outputDescriptor;

   MuxerMp4Writer(Context context, String fileName) {
      super(context, fileName);
      this.setupMuxer(true, true);
   }

   MuxerMp4Writer(Context context, String fileName, boolean audio, boolean video) {
      super(context, fileName);
      this.setupMuxer(audio, video);
   }

   MuxerMp4Writer(Context context, String fileName, String location, boolean audio, boolean video) {
      super(context, fileName, location);
      this.setupMuxer(audio, video);
   }

   private void setupMuxer(boolean audio, boolean video) {
      try {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Output format 0 is MPEG-4; resolveOutputPath also creates the folder and picks a
            // free numbered name.
            this.muxer = new MediaMuxer(this.resolveOutputPath(), 0);
         } else {
            // From Q on, the file is a MediaStore video entry. saveLocation, or Movies, becomes
            // the relative path, any folder part of fileName is added to it, and the last part
            // becomes the display name: "clips/take" gives Movies/clips and "take".
            String relativePath = Environment.DIRECTORY_MOVIES;
            if (this.saveLocation != null && !this.saveLocation.equals("")) {
               relativePath = this.saveLocation;
            }

            String displayName = this.fileName;
            int slashIndex = this.fileName.lastIndexOf(47);
            if (slashIndex > 0) {
               relativePath = relativePath + "/" + this.fileName.substring(0, slashIndex);
               displayName = this.fileName.substring(slashIndex + 1);
            }

            ContentValues values = new ContentValues();
            values.put("_display_name", displayName);
            values.put("mime_type", "video/mp4");
            values.put("relative_path", relativePath);
            ContentResolver resolver = this.context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w");
            this.outputDescriptor = descriptor;
            // outputPath then holds the content URI's path, which scanOutputFile passes to the
            // scanner.
            this.outputPath = uri.getPath();
            this.muxer = new MediaMuxer(descriptor.getFileDescriptor(), 0);
         }

         // If creating the muxer fails, muxer stays null and the track and finish calls do nothing.
         this.recording = new AtomicBoolean(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // -1: track expected but not added yet; -10: track not used
      int trackIndex;
      if (video) {
         trackIndex = -1;
      } else {
         trackIndex = -10;
      }

      this.videoTrackIndex = trackIndex;
      if (audio) {
         trackIndex = -1;
      } else {
         trackIndex = -10;
      }

      this.audioTrackIndex = trackIndex;
      // With no video expected, audio is queued from the first sample; otherwise it waits for a
      // video sample.
      this.videoStarted = !video;
   }

   /**
    * MediaMuxer needs every track added before start, so this runs only from the track methods,
    * once the last expected track is in.
    */
   private void startWriting() {
      this.muxer.start();
      this.recording.set(true);
      this.writerThread = new Thread(this);
      this.writerThread.start();
   }

   /**
    * Adds the video format only while its index is still -1, then starts if audio is already added
    * or unused. If both tracks are expected and video comes first, audio is still -1, so nothing
    * starts until addAudioTrack runs.
    */
   public void addVideoTrack(MediaFormat format, int rotationHint) {
      if (!this.recording.get() && this.muxer != null) {
         if (this.videoTrackIndex > -10 && this.videoTrackIndex < 0) {
            this.videoTrackIndex = this.muxer.addTrack(format);
            System.out.println("Set video track to: " + this.videoTrackIndex);
            this.muxer.setOrientationHint(rotationHint);
         }

         if (this.audioTrackIndex > -1 || this.audioTrackIndex == -10) {
            this.startWriting();
         }
      }

   }

   /**
    * Works like addVideoTrack for audio, without an orientation hint.
    */
   public void addAudioTrack(MediaFormat format) {
      if (!this.recording.get() && this.muxer != null) {
         if (this.audioTrackIndex > -10 && this.audioTrackIndex < 0) {
            this.audioTrackIndex = this.muxer.addTrack(format);
            System.out.println("Set audio track to: " + this.audioTrackIndex);
         }

         if (this.videoTrackIndex > -1 || this.videoTrackIndex == -10) {
            this.startWriting();
         }
      }

   }

   /**
    * Stores the buffer and info objects themselves, with the track index at the time of the call;
    * the writer thread reads them later from those same objects.
    */
   public synchronized void queueVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
      this.videoStarted = true;
      if (this.pendingSamples == null) {
         this.pendingSamples = Collections.synchronizedList(new ArrayList<>());
      }

      this.pendingSamples.add(new PendingSample(buffer, info, this.videoTrackIndex));
   }

   public synchronized void queueAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
      if (this.videoStarted) {
         if (this.pendingSamples == null) {
            this.pendingSamples = Collections.synchronizedList(new ArrayList<>());
         }

         this.pendingSamples.add(new PendingSample(buffer, info, this.audioTrackIndex));
      }

   }

   @Override
   public void finish() {
      if (this.muxer != null && this.recording.get()) {
         this.recording.set(false);
      }

   }

   @Override
   public void run() {
      while(true) {
         if (!this.recording.get() && this.pendingSamples == null) {
            MediaCodec.BufferInfo endInfo = new MediaCodec.BufferInfo();
            // Flag 4 is MediaCodec's end-of-stream flag; an empty sample carrying it is written to
            // each added track before stopping.
            endInfo.set(0, 0, 0L, 4);
            ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
            if (this.videoTrackIndex > -1) {
               this.muxer.writeSampleData(this.videoTrackIndex, emptyBuffer, endInfo);
            }

            if (this.audioTrackIndex > -1) {
               this.muxer.writeSampleData(this.audioTrackIndex, emptyBuffer, endInfo);
            }

            this.muxer.stop();
            this.muxer.release();
            this.muxer = null;
            if (this.outputDescriptor != null) {
               try {
                  this.outputDescriptor.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
            Log.d(TAG, "Ended file write");
            this.scanOutputFile();
            this.writerThread = null;
            return;
         }

         while(this.pendingSamples != null && this.pendingSamples.size() > 0) {
            PendingSample sample = this.pendingSamples.remove(0);

            try {
               this.muxer.writeSampleData(sample.trackIndex, sample.buffer, sample.bufferInfo);
            } catch (Exception e) {
               // A failed sample goes back to the front of the queue and is retried on the next
               // pass, so order is kept. Once recording has stopped it is dropped, so the queue
               // drains and the file is finished.
               if (this.recording.get()) {
                  this.pendingSamples.add(0, sample);
                  break;
               }
               e.printStackTrace();
            }
         }

         if (this.recording.get()) {
            try {
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         } else if (this.pendingSamples == null || this.pendingSamples.size() < 1) {
            this.pendingSamples = null;
         }
      }
   }
}
