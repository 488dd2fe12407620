/*
 * Records 16-bit PCM audio from the microphone on a background thread, encodes it to AAC-LC with
 * MediaCodec, and sends each encoded frame to the data sink as a packet group with a 4-byte AU
 * header in front. startEngine creates the single static instance and runs its loop on its own
 * thread, and closeEngine stops the recorder and the encoder. Nearly all state is static and
 * shared between these calls. run resets the counters and configures both devices. encodeAndQueue
 * first drains the encoder's finished output and then queues new input. Codec-config output fills
 * audioConfig, which fillInADTSHeader later reads.
 */
package com.veldano.streaming.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.source.R5Microphone;

import java.nio.ByteBuffer;

/**
 * AAC Engine
 * Records microphone audio, encodes it to AAC and pushes PacketDataGroups of encoded data to the IDataSink.
 *
 */
public class AudioEngine implements IDataSource, Runnable {
    /**
     * Volatile because stop() clears it from another thread while run() polls it on the pumper
     * thread.
     */
    private static volatile boolean running = true;
    private static MediaCodec encoder;
    private static AudioRecord recorder;


    /**
     * Total PCM bytes read from the recorder; streamTimeMillis is derived from it.
     */
    private static long bytesRecorded = 0;
    /**
     * Total sample frames queued to the encoder; each input buffer's presentation time is derived
     * from it.
     */
    private static long framesEncoded = 0;
    private static boolean useSecondBuffer = false;
    /**
     * The AudioSpecificConfig bytes from the encoder's codec-config buffer; stays null until the
     * first such buffer has been drained.
     */
    private static byte[] audioConfig;
    private static int channelConfig;
    private static int samplingFreqIndex;
    private static int audioObjectType;
    private static double streamTimeMillis = 0;

    private static boolean stereo = false;
    private static long startTimeMillis = 0;
    private static int sampleBits = 32;
    private static IDataSink dataSink;
    private static AudioEngine instance;
    private SDPTrack sdpTrack;
    private static R5Microphone microphone;
    private static long lastSampleTime = 0;

    private static int sampleRate;
    private static int channelCount;

    /**
     * Protected, so instances are made through startEngine, which keeps one at a time.
     */
    protected AudioEngine(boolean isStereo, IDataSink handler) {

        stereo = isStereo;
        dataSink = handler;

    }

    /**
     * Clears running before releasing anything, so the loop and encodeAndQueue stop using the
     * devices; the fields are nulled so a later call skips them.
     */
    public void stop() {
        running = false;

        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    private void configureEncoder(android.media.MediaFormat format) {
        try {
            encoder = android.media.MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        encoder.configure(format, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    public static void renewStartTime() {
    }

    @Override
    public void run() {
        running = true;

        bytesRecorded = 0;
        framesEncoded = 0;
        channelCount = 0;
        sampleRate = 0;


        if (stereo)
            recorder = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT, 8192);
        else
            recorder = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, 8192);


        recorder.startRecording();
        // The channel count is taken from the recorder's actual configuration, and stereo is reset
        // to match it, so frame counting in encodeAndQueue uses the real layout.
        channelCount = recorder.getChannelConfiguration() == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        stereo = channelCount > 1;
        // The read buffers are sized to the platform minimum for this format, not the 8192 bytes
        // given to the AudioRecord constructor.
        int blockSize = AudioRecord.getMinBufferSize(recorder.getSampleRate(), recorder.getChannelConfiguration(), android.media.AudioFormat.ENCODING_PCM_16BIT);
        sampleRate = recorder.getSampleRate();
        Log.d("Codec", "Channels" + channelCount);

        android.media.MediaFormat format = new android.media.MediaFormat();
        format.setString(android.media.MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // The bit rate comes from the attached microphone, so attachMic has to be called before
        // the engine thread reaches this line.
        format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, microphone.getBitRate());
        format.setInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        format.setInteger(android.media.MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(android.media.MediaFormat.KEY_AAC_PROFILE, android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        configureEncoder(format);

        // The sink is told the codec is ready only after configure and start have run.
        dataSink.audioCodecReady();

        byte[] buffer1 = new byte[blockSize];
        byte[] buffer2 = new byte[blockSize];
        int actualRead = 0;

        startTimeMillis = System.currentTimeMillis();
        // Read through a local reference: stop() may clear the field while a read is due, and a
        // released recorder then only returns an error.
        final AudioRecord _recorder = recorder;

        while (running) {

            actualRead = _recorder.read(buffer2, 0, buffer2.length);
            // A read of zero or a negative error code is not counted; the thread sleeps 50 ms and
            // tries again, and the loop ends only when running is cleared.
            if (actualRead > 0)	{
                bytesRecorded += actualRead;
                // 2 bytes per 16-bit PCM sample
                streamTimeMillis = bytesRecorded * 1000.0 / (channelCount * 2) / sampleRate;
                try {
                    if (microphone != null) {
                        microphone.processData(useSecondBuffer ? buffer1: buffer2, streamTimeMillis);
                    }
                    encodeAndQueue(useSecondBuffer ? buffer1: buffer2);
                }
                catch (IllegalStateException e) {
                    // The encoder is in an unexpected state or shutting down.
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-parses the stored audioConfig, so a codec-config buffer must have been drained first.
     * Example: config bytes 0x12 0x10 give object type 2, frequency index 4 and channel config 2.
     */
    public static void fillInADTSHeader(byte[] packet, int packetLen) {
        audioObjectType = audioConfig[0] >> 3 & 0x1f;
        samplingFreqIndex = (audioConfig[0] & 7) << 1 | audioConfig[1] >> 7 & 1;
        channelConfig = audioConfig[1] >> 3 & 0xf;
        writeADTSHeader(packet, packetLen, audioObjectType, samplingFreqIndex, channelConfig);
    }

    /**
     * The 7 byte ADTS header for an AAC payload of packetLen bytes with the given object type,
     * sampling frequency index and channel config.
     */
    static void writeADTSHeader(byte[] packet, int packetLen, int audioObjectType, int samplingFreqIndex, int channelConfig) {
        // frame length includes the 7 byte ADTS header
        int frameLength = packetLen + 7;

        // fill in ADTS data
        packet[0] = (byte)0xFF;
        packet[1] = (byte)0xF1;
        // Example: type 2, index 4 and channel 2 give (1<<6) + (4<<2) + 0 = 0x50.
        packet[2] = (byte)(((audioObjectType-1)<<6) + (samplingFreqIndex<<2) +(channelConfig>>2));
        packet[3] = (byte)(((channelConfig&3)<<6) + (frameLength>>11));
        // Example: packetLen 200 makes frameLength 207, so byte 3 gets 207>>11 = 0, byte 4 gets
        // 207>>3 = 25, and byte 5 gets (7<<5) + 0x1F = 0xFF.
        packet[4] = (byte)((frameLength&0x7FF) >> 3);
        packet[5] = (byte)(((frameLength&7)<<5) + 0x1F);
        packet[6] = (byte)0xFC;
    }

    /**
     * Called once per recorder read. It returns early if the encoder is gone or stopping, and it
     * works from a local reference in case stop() nulls the field.
     */
    private void encodeAndQueue(byte[] soundData) {

        if (encoder == null || !running)
            return;

        int datacount = 0;
        byte[] soundBuffer;
        int soundBufferSize;
        int soundDataLen;


        final android.media.MediaCodec _encoder = encoder;
        ByteBuffer[] outputBuffers = _encoder.getOutputBuffers();
        ByteBuffer[] inputBuffers = _encoder.getInputBuffers();
        int inputBufferIndex;

        int outputBufferIndex;

        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        outputBufferIndex = _encoder.dequeueOutputBuffer(info, 0);
        // Output is polled with a zero timeout, so only buffers that are already finished are
        // drained before the new PCM is queued.
        while (outputBufferIndex > -1) {

        /* check if this is the codec specific configuration buffer and parse the audio config from it */
            if (android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG == info.flags) {
                audioConfig = new byte[info.size];
                outputBuffers[outputBufferIndex].get(audioConfig, 0, info.size);
                audioObjectType = audioConfig[0] >> 3 & 0x1f;
                samplingFreqIndex = (audioConfig[0] & 7) << 1 | audioConfig[1] >> 7 & 1;
                channelConfig = (audioConfig[1] >> 3) & 0xf;
            } else {

                if (info.size > 8191)
                    System.out.println("uhoh!");

                int dataHeader = 16; // AU headers length in bits

                // The size in bits places the byte count in the top 13 bits of the 16-bit AU
                // header and leaves the low 3 index bits zero. Example: 371 bytes gives 2968,
                // written as 0x0B 0x98. 8191 is the largest byte count that fits in 13 bits.
                int auSize = info.size << 3;
                byte[] data = new byte[info.size + 4]; // aac size + AU header

                data[0] = (byte) (dataHeader >> 8 & 0x00ff);
                data[1] = (byte) (dataHeader & 0x00ff);
                data[2] = (byte) (auSize >> 8 & 0x00ff);
                data[3] = (byte) (auSize & 0x00ff);

                outputBuffers[outputBufferIndex].get(data, 4, info.size);

                IDataSink.PacketDataGroup group = new IDataSink.PacketDataGroup();
                group.source = this;
                group.timeUS = info.presentationTimeUs;

                IDataSink.PacketData packet = new IDataSink.PacketData();
                // The packet gets its own copy of the array.
                packet.outData = data.clone();

                group.packets.add(packet);

                dataSink.write(group);
            }

            // Each dequeued output buffer is handed back to the codec, including config buffers;
            // without this the codec runs out of output buffers.
            _encoder.releaseOutputBuffer(outputBufferIndex, false);

            outputBufferIndex = _encoder.dequeueOutputBuffer(info, 0);
        } // end while

        // fill buffer if data is left over
        while((datacount < soundData.length)) {
            int len;
            // A timeout of -1 waits until an input buffer is free, so the else branch is reached
            // only on a negative return.
            inputBufferIndex = _encoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {

                soundDataLen = soundData.length - datacount; //remaining bytes
                soundBufferSize = inputBuffers[inputBufferIndex].limit();
                // PCM longer than one input buffer's limit is split over several buffers, and
                // datacount tracks how far the copy has gone.
                len = (soundDataLen > soundBufferSize) ? soundBufferSize : soundDataLen;
                soundBuffer = new byte[len];
                System.arraycopy(soundData, datacount, soundBuffer, 0, len);
                inputBuffers[inputBufferIndex].put(soundBuffer, 0, soundBuffer.length);
                datacount += len;

                // count sample frames: 2 bytes per channel
                framesEncoded += len / (stereo ? 4 : 2);
                // The timestamp is in microseconds. Example: 44100 frames at 44100 Hz gives 44100
                // / 44.1 * 1000 = 1,000,000 µs, and lastSampleTime becomes 1000 ms.
                long frameTime = (long) ((double) framesEncoded / (sampleRate / 1000f) * 1000.0);
                lastSampleTime = frameTime / 1000;
                _encoder.queueInputBuffer(inputBufferIndex, 0, len, frameTime, 0);
            } else {
                break;
            }
        }
    }

    /**
     * Time based on the bytes read from the recorder, unlike getAudioSampleTime, which follows the
     * frames queued to the encoder.
     */
    public static double getStreamtimeMill() {
        return streamTimeMillis;
    }

    public static AudioEngine getInstance() {
        return instance;
    }

    public static void closeEngine() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    /**
     * Reports only whether an instance exists, not whether its loop is still running.
     */
    public static boolean isEngineRunning() {
        return instance != null;
    }

    /**
     * Does nothing while an instance exists, so a second call keeps the first sink and the first
     * channel choice.
     */
    public static void startEngine(boolean stereo, IDataSink dataSink) {
        if (instance == null) {
            instance = new AudioEngine(stereo, dataSink);
            new Thread(instance, "Engine Pumper").start();
        }
    }

    public static long getStartTime() {
        return startTimeMillis;
    }

    @Override
    public SDPTrack getSDPTrack() {
        return sdpTrack;
    }

    @Override
    public void setSDPTrack(SDPTrack tracks) {
        sdpTrack = tracks;
        // Fills the track from channelCount and sampleRate, which are zero until run() has started
        // the recorder, so the track should be set after that point.
        sdpTrack.format.encodingParameters = String.valueOf(channelCount);
        sdpTrack.format.clockRate = String.valueOf(sampleRate);
    }

    @Override
    public String getName() {
        return "AAC Encoder";
    }

    public static long getAudioSampleTime() {
        return lastSampleTime;
    }

    /**
     * Stored statically and shared by later engine instances; run() uses it for the bit rate and
     * hands every PCM block to it before encoding.
     */
    public static void attachMic(R5Microphone r5mic) {
        microphone = r5mic;
    }
}
