/*
 * STAND-IN for the microphone behind AudioRecord: Robolectric's reads return at once, so this
 * source paces them to real time and gives the samples a caller chooses (16-bit PCM).
 */
package com.veldano.standin.device;

import java.util.function.IntUnaryOperator;

import org.robolectric.shadows.ShadowAudioRecord;

public class PacedMicrophone implements ShadowAudioRecord.AudioRecordSource {

    private final int samplesPerSecond;
    private final IntUnaryOperator sample;
    private long delivered;
    private long startNanos;

    public PacedMicrophone(int samplesPerSecond, IntUnaryOperator sample) {
        this.samplesPerSecond = samplesPerSecond;
        this.sample = sample;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        pace(sizeInShorts);
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = (short) sample.applyAsInt((int) delivered++);
        }
        return sizeInShorts;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int samples = sizeInBytes / 2;
        pace(samples);
        for (int i = 0; i < samples; i++) {
            int value = sample.applyAsInt((int) delivered++);
            audioData[offsetInBytes + 2 * i] = (byte) value;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (value >> 8);
        }
        return samples * 2;
    }

    /** Waits until the samples about to be returned have been "recorded". */
    private void pace(int samples) {
        if (startNanos == 0) {
            startNanos = System.nanoTime();
        }
        long due = startNanos + (delivered + samples) * 1_000_000_000L / samplesPerSecond;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
