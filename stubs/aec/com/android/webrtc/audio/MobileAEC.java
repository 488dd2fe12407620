/*
 * STAND-IN for the WebRTC mobile echo canceller library (com.android.webrtc.audio.MobileAEC), which
 * is not served by any registry. A small working echo canceller: a normalised LMS adaptive filter
 * that learns how the far-end (played) signal reaches the microphone and subtracts that estimate
 * from the near-end signal. Only the members R5AudioController calls are here.
 */
package com.android.webrtc.audio;

public class MobileAEC {

    /** Sampling rates the canceller runs at; null means 8000 Hz. */
    public static final class SamplingFrequency {
        public static final SamplingFrequency FS_8000Hz = new SamplingFrequency(8000);
        public static final SamplingFrequency FS_16000Hz = new SamplingFrequency(16000);

        final int hz;

        private SamplingFrequency(int hz) {
            this.hz = hz;
        }
    }

    /** How hard the filter adapts: the NLMS step size. */
    public enum AggressiveMode {
        MILD(0.1f), MEDIUM(0.3f), HIGH(0.5f), AGGRESSIVE(0.7f), MOST_AGGRESSIVE(0.9f);

        final float step;

        AggressiveMode(float step) {
            this.step = step;
        }
    }

    private static final int TAPS = 256;
    private static final int HISTORY = 8192;

    private final int sampleRate;
    private float step = AggressiveMode.MEDIUM.step;
    private float[] weights;
    /** Far-end samples, oldest first from farRead; each near-end sample consumes one. */
    private final float[] far = new float[HISTORY];
    private int farWrite;
    private int farRead;
    private final float[] window = new float[TAPS];
    private float windowEnergy;
    private boolean prepared;

    public MobileAEC(SamplingFrequency frequency) {
        sampleRate = frequency == null ? 8000 : frequency.hz;
    }

    public MobileAEC setAecmMode(AggressiveMode mode) {
        step = mode.step;
        return this;
    }

    public MobileAEC prepare() {
        weights = new float[TAPS];
        prepared = true;
        return this;
    }

    /** Queues the samples that were just played. */
    public void farendBuffer(short[] farend, int nrOfSamples) {
        checkPrepared();
        for (int i = 0; i < nrOfSamples; i++) {
            far[farWrite] = farend[i];
            farWrite = (farWrite + 1) % HISTORY;
            if (farWrite == farRead) {
                farRead = (farRead + 1) % HISTORY;
            }
        }
    }

    /**
     * Writes the near-end signal less its estimated echo to out. nearClean and msInSndCardBuf are
     * accepted for the library's signature; this filter finds the delay within its taps itself.
     */
    public void echoCancellation(short[] nearNoisy, short[] nearClean, short[] out, short nrOfSamples, short msInSndCardBuf) {
        checkPrepared();
        for (int i = 0; i < nrOfSamples; i++) {
            float x = 0;
            if (farRead != farWrite) {
                x = far[farRead];
                farRead = (farRead + 1) % HISTORY;
            }
            windowEnergy += x * x - window[TAPS - 1] * window[TAPS - 1];
            System.arraycopy(window, 0, window, 1, TAPS - 1);
            window[0] = x;

            float estimate = 0;
            for (int k = 0; k < TAPS; k++) {
                estimate += weights[k] * window[k];
            }
            float error = nearNoisy[i] - estimate;
            float gain = step * error / (windowEnergy + 1f);
            for (int k = 0; k < TAPS; k++) {
                weights[k] += gain * window[k];
            }
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(error)));
        }
    }

    public void close() {
        prepared = false;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    private void checkPrepared() {
        if (!prepared) {
            throw new IllegalStateException("MobileAEC is not prepared");
        }
    }
}
