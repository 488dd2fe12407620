package com.veldano.streaming.event;

/**
 * Handler that can modify PCM playback audio before it is output.
 */
public abstract interface R5PlaybackAudioHandler {

    /**
     * Callback for modifying the PCM playback audio data.
     */
    public abstract void processAudioPlayback(short[] audioData, int readSamples, double decibels);

}
