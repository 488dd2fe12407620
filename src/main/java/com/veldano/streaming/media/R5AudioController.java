package com.veldano.streaming.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.veldano.streaming.R5Stream;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.event.R5EncodedBufferListener;
import com.veldano.streaming.event.R5OutputFormatListener;
import com.veldano.streaming.event.R5PlaybackAudioHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Controls how AAC audio is encoded from the data received from the microphone.
 * 
 */
public class R5AudioController implements Runnable, IDataSource {
    private static String TAG = R5AudioController.class.getSimpleName();
    private static R5AudioController instance;
    public static R5AudioController getInstance(){
        if (instance == null){
            instance = new R5AudioController();
        }
        return instance;
    }

    //======AEC vars=====

    /**
     * The size of the frame in samples used for echo cancellation and playback.  By default it is 160.
     */
    static int frameSize = 160;

    /**
     * The offset between the far end (played) audio and the mic.  By default it is set to 100ms.
     * Note this is a time value even though it is an integer.
     */
    static int echoDelay = 100;

    /**
     * Threshold to use to determine if there is reasonable content fetched from the playback buffer.
     */
    static float farEndThreshold = .01f;

    //=========

    /**
     * Mobile AEC instance
     */
    private static MobileAEC aec;

    /**
     * Enum for playback mode.
     */
    public enum PlaybackMode {
        AEC,  //Use echo canceling while playing back.
        STANDARD  //Normal playback
    };

    public static PlaybackMode mode = PlaybackMode.AEC;


    /**
     * Stores the audio fetched from the playback stream until it is written to the audio track.
     */
    SampleBuffer playbackBuffer = new SampleBuffer(100000);

    /**
     * Singleton instance of the audioManager of app
     */
    private static AppRTCAudioManager audioManager = null;

    /**
     * Optional audio handler for the playback audio
     */
    R5PlaybackAudioHandler playbackAudioHandler;

    /**
     * Returns the playback audio handler
     * @return playback audio handler
     */
    public R5PlaybackAudioHandler getPlaybackAudioHandler(){
        return playbackAudioHandler;
    }

    /**
     * Sets a playback audio handler
     * @param audioHandler
     */
    public void setPlaybackAudioHandler(R5PlaybackAudioHandler audioHandler){
        playbackAudioHandler = audioHandler;
    }

    /**
     * The sample rate to use that will be broadcasted and set to the audio source
     */
    public int sampleRate = 8000;

    private Lock lock = new ReentrantLock();

    /**
     * Flag for hardware mode: records from the voice communication source and plays on the voice call stream.
     */
    private boolean hardwareEnabled = false;

    /**
     * Set hardware usage
     * @param useHardware enables hardware mode
     */
    public void setHardwareEnabled(boolean useHardware, Context context){
        this.context = context;
        hardwareEnabled = useHardware;
    }

    /**
     * Returns true if hardware mode is enabled
     * @return true if using hardware, else false
     */
    public boolean getHardwareEnabled(){
        return hardwareEnabled;
    }


    /**
     * Flag to control the execution of the thread
     */
    protected volatile boolean doRun = false;

    /**
     * Media encoder for audio, which is configured with the configureAudioCodec method
     */
    private MediaCodec encoder;

    /**
     * This is the sample rate of the audio input device, but may be different to sampleRate
     */
    protected int sampRate;

    /**
     * Number of samples read from the input
     */
    private long samplesRead = 0;

    /**
     * Number of samples encoded
     */
    private long encodedSamples = 0;

    /**
     * Boolean to control the muting of this audio.
     */
    private boolean muted = false;
    
    /**
     * Codec config data from the encoder
     */
    private byte[] configBytes;
    
    /**
     * Value of audio channel
     */
    private int channelConfig;
    
    /**
     * Index of sample frequency
     */
    private int sampleFreqIndex;
    
    /**
     * Audio object type
     */
    private int audioObjectType;

    /**
     * Stream time in seconds
     */
    private double streamTime = 0;
    private boolean stereo = false;

    /**
     * Start time of the controller
     */
    private long startTime = 0;

    private int bufferDepth = 32;

    /**
     * Data sink for the encoded audio
     */
    private IDataSink dataSink;

    /**
     * Reference to the SDP info for the audio source
     */
    private SDPTrack sdpTrack;

    /**
     * Reference to the audio sample time
     */
    private long audioSampleTime = 0;
    private int channels = 1;

    /**
     * Ref to the AudioRecord object, which is used for recording/encoding audio
     */
    private AudioRecord audioRecord;

    /**
     * Ref to the AudioTrack object, which is used for audio playback.
     */
    private AudioTrack audioTrack;

    /**
     * Flag to control reading the audio source.
     */
    private boolean recording = false;

    /**
     * Flag to control playback
     */
    private boolean playing = false;

    /**
     * Ref to the context for the app
     */
    private Context context;

    /**
     * Ref to the publishing stream
     */
    private R5Stream recordingStream;

    /**
     * Ref to the playback stream.
     */
    private R5Stream playbackStream;

    /**
     * Listener for the encoder's output format; cleared after the first call.
     */
    public R5OutputFormatListener outputFormatListener = null;

    /**
     * Listener for the encoded buffers.
     */
    public R5EncodedBufferListener outputBufferListener = null;

    /**
     * Audio controller.  This controller controls both recording and playback.
     */
    public R5AudioController(){
    }

    /**
     * Initializes the audio record object, and sets up the audio capture
     */
    private void initRecorder(){
        Log.d(TAG, "InitRecorder");
        if (context != null){
            // The audio manager is static and created once, then shared by recording and playback.
            if (audioManager == null){
                audioManager = AppRTCAudioManager.create(context);
                audioManager.start(null);
            }


        }
        else {
            if (hardwareEnabled){
                Log.d(TAG, "No context set");
            }
        }
        int bufferSize = BufferSize();
        Log.d(TAG,"BUFFER SIZE: " + bufferSize);
        if (hardwareEnabled){
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        else {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        // sampRate takes the rate the device actually granted, and getMediaFormat uses it for the
        // encoder.
        sampRate = audioRecord.getSampleRate();
        audioRecord.startRecording();
        configureAudioCodec(getMediaFormat());
        // The echo canceller is created at the two rates it runs at, 8000 and 16000 Hz.
        if (sampleRate == 8000 || sampleRate == 16000) {
            aec = new MobileAEC(sampleRate == 16000 ? MobileAEC.SamplingFrequency.FS_16000Hz : null);
            aec.setAecmMode(MobileAEC.AggressiveMode.MEDIUM).prepare();
        }
        // The sink is told the codec is ready only after the encoder has been configured and
        // started.
        dataSink.audioCodecReady();
        startTime = System.currentTimeMillis();

    }

    private void initPlayback(){
        //do our setup for playback
        if (sampleRate == 0){
            sampleRate = 8000;
        }

        if (context != null) {
            if (audioManager == null){
                audioManager = AppRTCAudioManager.create(context);
                audioManager.start(null);
            }

            Log.d(TAG, "SETTING SPEAKER PHONE ON FOR HADWARE ENCODING");

        }
        else {
            if (hardwareEnabled){
                Log.d(TAG, "No context set");
            }
        }
        initAudioTrack(sampleRate, 1);
        Log.d(TAG, "Initilized Playback");
    }

    /**
     * Computes the recording buffer size: 20% over the minimum, rounded to an even number of bytes.
     * @return
     */
    public int BufferSize(){
        // For example, a minimum of 640 bytes becomes 768. An odd result is bumped by one so the
        // buffer holds whole 16-bit samples.
        int playBufSize = integerFloorMax((int)(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 1.2f));

        if (playBufSize % 2 == 1) {
            ++playBufSize;
        }

        return playBufSize;
    }

    /**
     * Picks samples from 16-bit mono PCM by index ratio, with no filtering. For example, 320 bytes
     * at 16000 Hz become 160 bytes at 8000 Hz, and result sample 1 is taken from raw bytes 4 and
     * 5.
     */
    public static byte[] downSampleMono(byte[] raw, float oldSampleRate, float newSampleRate) {
        byte[] result = null;
        float sampleRateRatio = oldSampleRate / newSampleRate;
        int oldVectSize = integerFloorMax((raw.length/2) / oldSampleRate * newSampleRate);
        result = new byte[oldVectSize*2];

        int oldVectPos; // target vector position
        for (int newVectPos = 0; newVectPos < oldVectSize * 2; newVectPos++) {
            // The source index is rounded up, then moved down to an even byte so a sample's two
            // bytes stay together.
            oldVectPos = integerFloorMax(newVectPos * sampleRateRatio);
            int mod = oldVectPos % 2;
            if (mod != 0){
                oldVectPos = oldVectPos - mod;
            }
            // Positions past the last whole source sample are skipped, leaving those result bytes
            // zero.
            if (oldVectPos > raw.length - 2){
                oldVectPos = raw.length;
            } else {
                result[newVectPos++] = raw[oldVectPos];
                result[newVectPos] = raw[oldVectPos + 1];
            }
        }

        return result;
    }
    /**
     * Rounds away from zero: 2.3 gives 3, -2.3 gives -3 and 5.0 stays 5.
     */
    public static int integerFloorMax(float num) {
        int back = (int)num;
        if (num<0) {
            if (back>num) {
                --back;
            }
        } else {
            if (back<num) {
                ++back;
            }
        }
        return back;
    }

    /**
     * A circular buffer of 16-bit samples. count is the number of unread samples, and every access
     * holds the instance lock so the recording and playback threads can share it.
     */
    private static class SampleBuffer {

        short[] samples;

        int writePos=0, readPos=0;
        int count = 0;

        public SampleBuffer(){
            samples = new short[8192];
        }

        public SampleBuffer(int bufferSize){
            samples = new short[bufferSize];
        }

        public int available(){
            synchronized (this) {
                return count;
            }
        }

        /**
         * rewind moves the read position back over samples already read, making them readable
         * again. It returns -1 and changes nothing when the count test fails.
         */
        int rewind(int numShorts){
            synchronized (this) {
                Log.d("SampleBuffer", "Rewinding shorts: " + numShorts + " " + remaining());
                if (count + numShorts > remaining()) {
                    Log.d("SampleBuffer", "not enough size to rewind! " + (count + numShorts) + " " + remaining());
                    return -1;
                }
                int countToRewind = Math.min(numShorts, readPos);
                int countToCircle = numShorts - countToRewind;
                if (countToRewind > 0) {
                    //do the normal copy
                    readPos -= countToRewind;
                    count += countToRewind;
                }
                // Whatever cannot be taken from before readPos is taken from the end of the array.
                if (countToCircle > 0){
                    //do the circling part, rewinding back to the end of the array.
                    readPos = samples.length - countToCircle;
                    count += countToCircle;
                }
                return numShorts;
            }
        }

        int write(short[] sourceSamps, int len){
            synchronized (this) {
                // A write is all or nothing. When len exceeds the free space, nothing is copied
                // and -1 is returned.
                if (len <= remaining()) {
                    // Write to end
                    int countToWrite = Math.min(len, samples.length - writePos);

                    // Write to beginning
                    int countToUnderflow = len - countToWrite;

                    if (countToWrite > 0) {
                        System.arraycopy(sourceSamps, 0, samples, writePos, countToWrite);
                        writePos += countToWrite;
                        count += countToWrite;
                    }

                    // The part that does not fit before the end of the array wraps to index 0.
                    if (countToUnderflow > 0) {
                        System.arraycopy(sourceSamps, countToWrite, samples, 0, countToUnderflow);
                        writePos = countToUnderflow;
                        count += countToUnderflow;
                    }
                    return len;
                } else {
                    Log.d("SampleBuffer", "No room in buffer!");
                    try {
                        throw new Exception();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Handle overflow
                    return -1;
                }
            }
        }

        int write(short[] sourceSamps) {
            return write(sourceSamps, sourceSamps.length);
        }
        int read(short[] sinkSamps){
            return read(sinkSamps, sinkSamps.length);
        }
        int read(short[] sinkSamps, int len){
            synchronized (this){
                // A read is all or nothing. When fewer than len shorts are queued, nothing is
                // copied and -1 is returned.
                if (len > count){
                    Log.d("SampleBuffer", "unable to read this many shorts!");
                    return -1;
                }

                // Read from end
                int countToRead = Math.min(len, samples.length - readPos);
                // Read from beginning
                int countToUnderread = len - countToRead;

                if (countToRead > 0) {
                    System.arraycopy(samples, readPos, sinkSamps, 0, countToRead);
                    count -= countToRead;
                    readPos += countToRead;
                }
                if (countToUnderread > 0) {
                    System.arraycopy(samples, 0, sinkSamps, countToRead, countToUnderread);
                    count -= countToUnderread;
                    readPos = countToUnderread;
                }
                return len;
            }
        }

        int remaining(){
            synchronized (this) {
                return samples.length - count;
            }
        }
    }

    /**
     * Writes buffered playback audio to the {@link AudioTrack} and, while recording with AEC, copies what was played
     * into the given buffer for echo cancellation.
     * @param sampleBuffer
     */
    private void writePlayback(SampleBuffer sampleBuffer){
        // When a track exists but is not initialized, nothing is read, so queued audio waits.
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.d(TAG, "Waiting to playback for track to be ready");
            return;
        }
        boolean pbDoRun = true;
        short[] samps = new short[R5AudioController.frameSize];
        while (pbDoRun){
            // While recording with AEC, playback stops when the echo buffer cannot take a whole
            // frame. Every played frame is then also available to the echo canceller.
            if (recording && mode == PlaybackMode.AEC && sampleBuffer.remaining() < R5AudioController.frameSize){
                Log.d(TAG,"Overflow on read buffer");
                pbDoRun = false;
                break;
            }
            if (audioTrack == null) break;
            // Play audio
            if (playbackBuffer.available() >= R5AudioController.frameSize) {
                // We have enough to play audio!
                playbackBuffer.read(samps);
                try {
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){

                        audioTrack.play();
                    }
                    int count = audioTrack.write(samps, 0, samps.length);
                    if (count < R5AudioController.frameSize) {
                        // Samples the track did not accept are put back in front of the buffer so
                        // they play next time. For example, a 160-sample frame with 100 written
                        // rewinds 60.
                        playbackBuffer.rewind(R5AudioController.frameSize - (count));
                        pbDoRun = false;
                        Log.d(TAG, "FAILED TO WRITE THEM ALL: " + count);
                    }
                    if (recording && mode == PlaybackMode.AEC){
                        // Only the samples actually written to the track are copied as far-end
                        // audio.
                        sampleBuffer.write(samps, count);
                    }
                }catch (Exception e){
                    Log.d(TAG, "Failed to play track");
                    if (e.getMessage() != null){
                        Log.d(TAG, e.getMessage());
                    }
                    pbDoRun = false;
                }

            } else {
                pbDoRun = false;
            }
        }
    }

    /**
     * Encodes the pcm audio buffer into AAC with the MediaCodec encoder and passes it on to the sub controller.
     * @param audio byte array
     */
    protected void nativeEncode(byte[] audio) {
        int inputBufferIndex;
        int outputBufferIndex;

        if (encoder == null || doRun == false){
            return;
        }

        // Get references to the codec input/output buffers
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        // Read position in the audio array
        int inputIndex = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);
        while (outputBufferIndex > -1) {

            //Get the data from the output buffer
            if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG == info.flags) {
                Log.d(TAG, "Size of config: " + info.size);
                configBytes = new byte[info.size];
                outputBuffers[outputBufferIndex].get(configBytes, 0, info.size);
                byte[] bytes = configBytes;
                audioObjectType = (bytes[0] >> 3) & 0x1F;
                // These bytes are parsed as an AAC AudioSpecificConfig: 5 bits of object type,
                // then 4 bits of frequency index spanning both bytes, then 4 bits of channel
                // config. For example, 0x15 0x88 gives object type 2, frequency index 11 and
                // channel config 1.
                sampleFreqIndex = ((bytes[0] & 0x07) << 1) + ((bytes[1] >> 7) & 0x01);

                channelConfig = (bytes[1] >> 3) & 0x0F;
            } else {
                if (dataSink != null){
                    // A size above 8191 does not fit the 13-bit field. Here it is only printed,
                    // and the packet is still sent.
                    if (info.size > 8191) {
                        System.out.println("uhoh!");
                    }
                    int audioLengthWithoutADTSHeader = info.size;
                    // A 4-byte header goes in front of each frame. It is 0x00 0x10 (16 bits of AU
                    // header follow), then the frame size in bytes shifted left 3, which is a
                    // 13-bit size with a 3-bit index of 0. For example, 200 bytes gives 1600 =
                    // 0x0640, written as 0x06 0x40.
                    int audioLengthWithXXHeader = audioLengthWithoutADTSHeader << 3;
                    byte[] out = new byte[info.size + 4];
                    out[0] = (byte) 0;
                    out[1] = (byte) 0x10;
                    out[2] = (byte) ((audioLengthWithXXHeader >> 8) & 0xFF);
                    out[3] = (byte) (audioLengthWithXXHeader & 0xFF);

                    outputBuffers[outputBufferIndex].get(out, 4, audioLengthWithoutADTSHeader);

                    IDataSink.PacketDataGroup packetGroup = new IDataSink.PacketDataGroup();
                    packetGroup.source = this;
                    packetGroup.timeUS = info.presentationTimeUs;
                    IDataSink.PacketData packetData = new IDataSink.PacketData();
                    packetData.outData = out.clone();
                    packetGroup.packets.add(packetData);
                    dataSink.write(packetGroup);
                }
            }

            // Only a controller without a sub controller reports to the listeners
            if (this.subController == null){
                if (outputFormatListener != null){
                    outputFormatListener.onOutputFormatChanged(encoder.getOutputFormat());
                    //clear the listener when we're done
                    outputFormatListener = null;
                }
                if (outputBufferListener != null){
                    // The buffer is released right after this call returns, so the listener must
                    // finish with it before returning.
                    outputBufferListener.onEncodedBuffer(outputBuffers[outputBufferIndex], info);
                }
            }
            //Return the buffer back to its pool, so we can receive new buffer again
            encoder.releaseOutputBuffer(outputBufferIndex, false);
            //Try to get the next output buffer
            outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);
        }

        // Output is drained first without waiting. Input then blocks (timeout -1) until the codec
        // frees a buffer, so this call can stall the recording loop.
        while (inputIndex < audio.length && (inputBufferIndex = encoder.dequeueInputBuffer(-1)) >= 0) {
            // Copy next chunk into the buffer
            int min = audio.length - inputIndex;
            // A chunk never exceeds the input buffer's limit. A larger PCM array is spread over
            // several input buffers.
            if (min > inputBuffers[inputBufferIndex].limit()){
                min = inputBuffers[inputBufferIndex].limit();
            }
            inputBuffers[inputBufferIndex].put(audio, inputIndex, min);
            inputIndex += min;

            encodedSamples += min / (stereo ? 4 : 2);
            // Queue the buffer for processing
            long presentationTimeUs = (long)(encodedSamples / (sampRate / 1000.0) * 1000.0);
            audioSampleTime = presentationTimeUs / 1000;
            encoder.queueInputBuffer(inputBufferIndex, 0, min, presentationTimeUs, 0);
        }

        if (this.subController != null){
            // The sub controller encodes the same PCM after the parent. It has no thread of its
            // own and is driven only from here.
            this.subController.nativeEncode(audio);
        }
    }

    @Override
    public void run() {
        this.doRun = true;
        sampRate = sampleRate;
        samplesRead = 0;
        encodedSamples = 0;
        audioSampleTime = 0L;

        // frameSize and mode are static. Changing them here affects every controller and every
        // later run, so a lower rate after a high one sets them back.
        if (sampRate > 16000){
            Log.d("R5AudioController", "Setting larger buffer size and disabling AEC for high sample rate");
            R5AudioController.frameSize = 1024;
            R5AudioController.mode = PlaybackMode.STANDARD;
        } else if (R5AudioController.frameSize == 1024) {
            R5AudioController.frameSize = 160;
            R5AudioController.mode = PlaybackMode.AEC;
        }
        //computing the buffer size
        int bufferSize = BufferSize();

        // These buffers are sized after frameSize may have changed above, so they match the frame
        // size in use.
        SampleBuffer readBuffer = new SampleBuffer(bufferSize * 100);
        //holds the audio that was played back, for echo cancellation
        SampleBuffer echoBuffer = new SampleBuffer(bufferSize * 100);
        //output of mono mic
        short[] audioSamps = new short[bufferSize/2];
        //silent frame used while muted
        byte[] mutedArray = new byte[R5AudioController.frameSize * 2];
        // Each fetch from the playback stream asks for up to two frames.
        short[] playbackSampleCopy = new short[R5AudioController.frameSize * 2];
        //one frame of mic audio as little endian bytes
        byte[] samples = new byte[R5AudioController.frameSize * 2];
        short[] originalMic = new short[R5AudioController.frameSize];
        short[] echo = new short[R5AudioController.frameSize];
        short[] echoCancelMic = new short[R5AudioController.frameSize];
        Log.d(TAG, "BufferSize: " + bufferSize);

        Thread playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                float playbackPitch = 1.0f;
                while (doRun){
                    boolean fetched = false;
                    if (playing && playbackBuffer.available() < R5AudioController.frameSize) {
                        //fetch playback here

                        try {
                            double bufferTime = playbackStream.getStatsBufferedTime();
                            double bufferThreshold = playbackStream.connection.getConfiguration().getBufferTime();
                            //adjust the audio speed to account for catching up or being behind.
                            float nextPitch = 1.0f;
                            // Playback speeds up when too much is buffered. With a configured
                            // buffer time of 1.0 s, 1.5 s buffered plays at 1.2, 0.8 s at 1.1, and
                            // 0.5 s at 1.0.
                            if (bufferTime > bufferThreshold) {
                                //speed up
                                nextPitch = 1.2f;
                            }else if (bufferTime > (bufferThreshold * .67)){
                                nextPitch = 1.1f;
                            }
                            //only set the pitch if we have data
                            int fetchedSamples = playbackStream.getAudioSamples(playbackSampleCopy, playbackSampleCopy.length);
                            if (fetchedSamples > 0) {
                                if (playbackPitch != nextPitch) {
                                    //it changed; only applied for stream names without an extension
                                    if (!playbackStream.connection.getConfiguration().getStreamName().contains(".")) {
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // On API 23 and up only the speed changes and the
                                                // pitch is held at 1.0.
                                                PlaybackParams params = audioTrack.getPlaybackParams();
                                                params.setSpeed(nextPitch);
                                                params.setPitch(1.0f);

                                                audioTrack.setPlaybackParams(params);
                                            } else {
                                                // Below API 23 the output sample rate is scaled, for
                                                // example 8000 × 1.1 = 8800 Hz, which raises the
                                                // pitch as well.
                                                audioTrack.setPlaybackRate((int) (sampleRate * nextPitch));
                                            }
                                        } catch (Exception e) {
                                        }
                                        // playbackPitch is updated even if setting the speed
                                        // threw, so a failed change is not retried at the same
                                        // value.
                                        playbackPitch = nextPitch;

                                    }

                                }
                                if (playbackAudioHandler != null){
                                    double playbackTimeStamp = playbackStream.getPlayheadTime();
                                    // The handler sees the fetched samples before they are queued
                                    // for playback.
                                    playbackAudioHandler.processAudioPlayback(playbackSampleCopy, fetchedSamples, playbackTimeStamp);
                                    playbackBuffer.write(playbackSampleCopy, fetchedSamples);
                                }
                                else {
                                    playbackBuffer.write(playbackSampleCopy, fetchedSamples);
                                }

                                fetched = true;
                            } else {
                                Log.d(TAG, "No audio received");
                            }
                        } catch(Exception e){
                            if (e.getMessage() != null){
                                Log.d(TAG, e.getMessage());
                            }
                            e.printStackTrace();
                        }
                    }
                    writePlayback(echoBuffer);
                    // The thread polls every 2 ms after a successful fetch and every 5 ms
                    // otherwise.
                    long duration = fetched ? 2 : 5;
                    try {
                        Thread.sleep(duration);
                    }catch (Exception e){

                    }
                }
            }
        });
        playbackThread.start();

        while (doRun ){

            if (recording) {
                //read in the audio
                int read = audioRecord.read(audioSamps, 0, audioSamps.length);
                samplesRead += read;
                // In milliseconds. For example, 12000 samples at 8000 Hz give 1500.0.
                streamTime = samplesRead * 1000.0 / sampRate;
                
                if (read > 0){
                    // This should be a thread safe put:
                    readBuffer.write(audioSamps, read);
                    // The test is strictly greater, so at least one sample always stays queued
                    // until more mic audio arrives.
                    while (readBuffer.available() > R5AudioController.frameSize) {
                        //pull batches of frameSize shorts

                        readBuffer.read(originalMic, R5AudioController.frameSize);

                        if (playing) {
                            if (mode == PlaybackMode.AEC){
                                // With frameSize 160 and farEndThreshold .01, this passes once 2
                                // played samples are queued.
                                if (echoBuffer.available() >= R5AudioController.frameSize * farEndThreshold) {
                                    if (echoBuffer.read(echo) < 0) {
                                        // Less than a frame was played: that part, then silence.
                                        Arrays.fill(echo, (short) 0);
                                        echoBuffer.read(echo, Math.min(echoBuffer.available(), echo.length));
                                    }

                                    try {
                                        aec.farendBuffer(echo, R5AudioController.frameSize);
                                        aec.echoCancellation(originalMic, null, echoCancelMic, (short) R5AudioController.frameSize, (short) echoDelay);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }

                                    ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(echoCancelMic);
                                } else {
                                    ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(originalMic);
                                }
                            }
                            else {
                                //simply copy bytes with no AEC processing
                                 ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(originalMic);
                            }
                        } else {
                            //just get the mic audio because we aren't playing anything
                            ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(originalMic);
                        }

                        try {
                            // While muted, a zero-filled frame of the same size is still encoded,
                            // so encodedSamples and the timestamps keep advancing.
                            if (muted) {
                                 if (recordingStream.getAudioSource() != null){
                                     recordingStream.getAudioSource().processData(mutedArray, streamTime);
                                 }
                                nativeEncode(mutedArray);
                            } else {
                                if (recordingStream.getAudioSource() != null){
                                    recordingStream.getAudioSource().processData(samples, streamTime);
                                }
                                nativeEncode(samples);
                            }
                        } catch (IllegalStateException e) {
                           Log.d(TAG, "Failed to encode");
                        }
                    }
                }
            }

            try {
                Thread.sleep(2);
            } catch (Exception e) {}
        }
        try {
            // The playback thread also loops on doRun, so it ends together with this loop.
            // Recording and playback are then stopped on this thread.
            playbackThread.join();
        }catch (Exception e){

        }
         //NOTE stop both sources
        if (recording){
            StopRecording();
        }
        if (playing){
            StopPlayback();
        }
    }

    /**
     * Start the R5AudioController processing thread.  This is for both playback and recording.
     */
    public void StartController(){
        Log.d(TAG, "STARTING R5AUDIOCONTROLLER");
        new Thread(this, "R5AudioController").start();
    }

    /**
     * Stop the audio for this {@code R5AudioController}.
     */
    public void StopController(){
        this.doRun = false;
        //NOTE the run method will stop recording for us.

    }

    public boolean isControllerRunning(){
        return this.doRun;
    }

    public boolean isPlaybackRunning(){
        return this.playing;
    }

    /**
     * Starts the audio recording for this {@code R5AudioController}.  This will start the processing thread if it is not running.
     */
    public void StartRecording(R5Stream stream, IDataSink handler){
        this.recordingStream = stream;
        // Setup runs on the main thread, so recording starts some time after this method returns.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                Log.d(TAG, "StartRecording");
                // The sink and recorder are set up before recording is set true. The loop
                // therefore never reads from a missing AudioRecord or encodes without a sink.
                dataSink = handler;
                initRecorder();
                recording = true;

                if (isControllerRunning() == false){
                    StartController();
                }
            }
        });


    }

    /**
     * Stops audio recording for this {@code R5AudioController}.  This will not stop the processing thread for this class, nor any audio playback that might be going on.
     */
    public void StopRecording(){
        Log.d("R5AudioController", ":StopRecording()");
        recording = false;
        if (audioRecord != null){
            try {
                if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            audioRecord = null;
        }
        // The echo canceller is closed only when a recording stream was set.
        if (recordingStream != null && aec != null){
            aec.close();
        }
        if (encoder != null){
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        // The sub controller is stopped and loses its listeners together with the parent's
        // recording.
        if (subController != null){
            subController.doRun = false;  //kill the thread
            subController.StopRecording();
            subController.outputFormatListener = null;
            subController.outputBufferListener = null;
            subController = null;
        }
        if (context != null){
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The system audio mode is set back to normal whenever a context is known.
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

    }

    /**
     * Starts audio playback, and sends the audio to an android {@code AudioTrack} for playback
     * @param stream Remote stream which will be used for fetching received audio packets for playback
     */
    public void StartPlayback(R5Stream stream){
        // This check uses playing, which is set only once the posted setup has run.
        if (this.playing){
            return;
        }
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                playbackStream = stream;
                initPlayback();
                playing = true;

                if (isControllerRunning() == false){
                    StartController();
                }
            }
        });

    }
    /**
     * Stops audio playback
     */
    public void StopPlayback(){

        // playing is cleared at once so the playback thread stops fetching. The track itself is
        // released later on the main thread.
        playing = false;
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {

                if (audioTrack != null){
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }

            }
        });

    }

    //duplicate controller for sub encoding
    R5AudioController subController = null;

    ConcurrentLinkedQueue<AudioPacket> packetQueue = new ConcurrentLinkedQueue<>();

    private long packetTime = 0L;

    /**
     * Creates a second controller that also encodes the recorded audio.
     * @param aacBitrate audio bit rate for the second encoding.
     */
    public void InitSubController(int aacBitrate){
        // subController is set at once, but its encoder is configured later on the main thread.
        // Until then its nativeEncode returns early because encoder is null and doRun is false.
        subController = new R5AudioController();
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new SubControllerInit(aacBitrate, this));
    }

    /**
     * Sets up the encoder of the sub controller on the main thread.
     */
    private class SubControllerInit implements Runnable {
        private final int aacBitrate;
        private final R5AudioController aacController;

        SubControllerInit(int aacBitrate, R5AudioController aacController) {
            this.aacBitrate = aacBitrate;
            this.aacController = aacController;
        }

        @Override
        public void run() {
            R5AudioController sub = aacController.subController;
            if (sub == null) {
                return;
            }
            sub.recordingStream = aacController.recordingStream;
            // The rate is copied when this runs on the main thread, not when InitSubController was
            // called.
            sub.sampRate = aacController.sampRate;
            sub.outputFormatListener = aacController.outputFormatListener;
            sub.outputBufferListener = aacController.outputBufferListener;
            MediaFormat mediaFormat = aacController.getMediaFormat();
            // The bit rate is given in kbps and converted to bps.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, aacBitrate * 1000);
            sub.configureAudioCodec(mediaFormat);
            sub.doRun = true;
        }
    }

    private class AudioPacket {
        final R5AudioController parent;
        public AudioPacket(byte[] bytes){
            parent = R5AudioController.this;
            this.data = bytes;
        }
        public byte[] data;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The 7 byte ADTS header for an AAC payload of the given size, from the codec config that
     * nativeEncode parsed.
     */
    public byte[] adtsHeader(int size) {
        byte[] header = new byte[7];
        AudioEngine.writeADTSHeader(header, size, audioObjectType, sampleFreqIndex, channelConfig);
        return header;
    }

    @Override
    public String getName() {
        return "AAC Encoder";
    }

    @Override
    public SDPTrack getSDPTrack() {
        return sdpTrack;
    }

    @Override
    public void setSDPTrack(SDPTrack sdp) {
        sdpTrack = sdp;
        // channels is 1 in this class, and the SDP rate is the rate the encoder was set up with.
        sdpTrack.format.encodingParameters = String.valueOf(channels);
        Log.d(TAG, "Setting sample rate for audio track to " + sampRate + " " + channels);
        sdpTrack.format.clockRate = String.valueOf(sampRate);
    }


    protected void configureAudioCodec(MediaFormat mediaFormat) {
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        }catch (Exception e){
            e.printStackTrace();
        }
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    public MediaFormat getMediaFormat(){
        // Prepare a media format
        final MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // recordingStream and its audio source must be set before this is called. The bit rate is
        // given in kbps.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, recordingStream.getAudioSource().getBitRate() * 1000);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampRate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return mediaFormat;
    }


    protected void initAudioTrack(int sampleRate, int channels){
        this.sampleRate = sampleRate;


        // The size follows the recording minimum scaled by 1.2 twice. For example, 640 becomes
        // 768, then 921, then 922 after evening.
        int bufferSize =	integerFloorMax((int)(AudioRecord.getMinBufferSize(this.sampleRate,
                channels == 1 ?
                        AudioFormat.CHANNEL_IN_MONO :
                        AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT) * 1.2f));

        if (bufferSize % 2 == 1) {
            ++bufferSize;
        }

        bufferSize = (int)(bufferSize * 1.2);

        if (bufferSize % 2 != 0) {
            ++bufferSize;
        }

        int streamType = AudioManager.STREAM_MUSIC;  //default
        if (hardwareEnabled){
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        audioTrack = new AudioTrack(streamType, this.sampleRate, channels == 1 ?  AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            try {
                PlaybackParams params = audioTrack.getPlaybackParams();
                //mute instead of failing when the playback speed can't be handled
                params.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                audioTrack.setPlaybackParams(params);
            } catch(Exception e){
                Log.d(TAG, "Set fallback mode failed: " + e.getMessage());
            }

        }
        // The track starts at its native rate, so any earlier speed change is cancelled.
        audioTrack.setPlaybackRate(this.sampleRate);


    }

    /**
     * Returns the current stream time of an audio stream.
     * @return stream time (double)
     */
    public double getStreamtimeMill() {
        return streamTime;
    }

    /**
     * Returns the time of the audio last queued for encoding
     * @return sample time in ms
     */
    public long getAudioSampleTime() {
        return audioSampleTime;
    }

    /**
     * Returns true if audio is muted, else false
     * @return true if muted, else false
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * Mutes or unmutes the recorded audio
     * @param muteAudio true to mute, else false
     */
    public void muteAudio(boolean muteAudio) {
        muted = muteAudio;
    }

    /**
     * Sets the playback gain or volume.
     * @param gain
     * @return false if there is no audio track, else true
     */
    public boolean setPlaybackGain(float gain){
        return setVolume(gain);
    }

    public boolean setVolume(float gain){
        if (audioTrack == null){
            return false;
        }
        // Above API 21 one gain is set. Otherwise the same gain goes to both channels.
        if (android.os.Build.VERSION.SDK_INT  > android.os.Build.VERSION_CODES.LOLLIPOP){
            audioTrack.setVolume(gain);
        } else {
            audioTrack.setStereoVolume(gain, gain);
        }

        return true;
    }
}
