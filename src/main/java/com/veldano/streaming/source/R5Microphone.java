package com.veldano.streaming.source;

/**
 * The microphone an app attaches to a stream with R5Stream.attachMic. Each recorded frame of
 * 16-bit PCM passes through processData before it is encoded, so a subclass can change it in place.
 */
public class R5Microphone {

    /** Bit rate of the encoded audio in kbps. */
    protected int bitRate = 32;

    public int getBitRate() {
        // Kilobits per second; 32 unless a subclass changes it.
        return bitRate;
    }

    /**
     * The default leaves the PCM unchanged; streamTime is in milliseconds.
     */
    public void processData(byte[] pcm, double streamTime) {
    }
}
