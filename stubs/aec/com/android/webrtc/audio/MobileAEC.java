/*
 * STAND-IN for the WebRTC mobile echo canceller library (com.android.webrtc.audio.MobileAEC), which
 * is not served by any registry. A small working echo canceller: it finds how far behind the
 * far-end (played) signal its echo reaches the microphone, by correlating the two, and a
 * normalised LMS adaptive filter around that delay learns the echo path and subtracts its estimate
 * from the near-end signal. Only the members R5AudioController calls are here.
 */
package com.android.webrtc.audio;

public class MobileAEC {

    /** Sampling rates the canceller runs at; null means 8000 Hz. It works on samples either way. */
    public enum SamplingFrequency {
        FS_8000Hz, FS_16000Hz
    }

    /** How hard the filter adapts: the NLMS step size. */
    public enum AggressiveMode {
        MILD(0.1f), MEDIUM(0.3f), HIGH(0.5f), AGGRESSIVE(0.7f), MOST_AGGRESSIVE(0.9f);

        final float step;

        AggressiveMode(float step) {
            this.step = step;
        }
    }

    private static final int TAPS = 64;
    /** Far-end samples kept: the longest echo delay found is about this long. */
    private static final int HISTORY = 1 << 14;
    /** Near-end samples a delay estimate correlates. */
    private static final int WINDOW = 256;
    private static final int ESTIMATE_EVERY = 800;

    private float step = AggressiveMode.MEDIUM.step;
    private final float[] weights = new float[TAPS];
    /** Far-end samples by arrival; far sample t is the one given with near sample t. */
    private final float[] far = new float[HISTORY];
    private long farCount;
    private final float[] near = new float[WINDOW];
    private long nearCount;
    /** The echo delay in samples, or -1 while none is found. */
    private int delay = -1;
    private boolean prepared;

    /**
     * The frequency is ignored here, so 8000 and 16000 Hz samples are handled alike, whereas the
     * library sets its sampling rate from it.
     */
    public MobileAEC(SamplingFrequency frequency) {
    }

    public MobileAEC setAecmMode(AggressiveMode mode) {
        step = mode.step;
        return this;
    }

    public MobileAEC prepare() {
        prepared = true;
        return this;
    }

    /** Queues the samples that were just played. */
    public void farendBuffer(short[] farend, int nrOfSamples) {
        if (!prepared) {
            return;
        }
        for (int i = 0; i < nrOfSamples; i++) {
            far[(int) (farCount++ & (HISTORY - 1))] = farend[i];
        }
    }

    /**
     * Writes the near-end signal less its estimated echo to out. nearClean and msInSndCardBuf are
     * accepted for the library's signature; this canceller finds the delay itself. Once closed (or
     * before prepare) the near-end signal passes through unchanged.
     */
    public void echoCancellation(short[] nearNoisy, short[] nearClean, short[] out, short nrOfSamples, short msInSndCardBuf) {
        for (int i = 0; i < nrOfSamples; i++) {
            float x = nearNoisy[i];
            long t = nearCount++;
            near[(int) (t & (WINDOW - 1))] = x;
            float estimate = 0;
            if (prepared && delay >= 0) {
                long first = t - delay - TAPS / 2;
                float energy = 1;
                for (int k = 0; k < TAPS; k++) {
                    float f = farAt(first + k);
                    estimate += weights[k] * f;
                    energy += f * f;
                }
                float gain = step * (x - estimate) / energy;
                for (int k = 0; k < TAPS; k++) {
                    weights[k] += gain * farAt(first + k);
                }
            }
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x - estimate)));
            if (prepared && t >= WINDOW && t % ESTIMATE_EVERY == 0) {
                estimateDelay(t);
            }
        }
    }

    private float farAt(long index) {
        return index < 0 || index >= farCount || index <= farCount - HISTORY ? 0 : far[(int) (index & (HISTORY - 1))];
    }

    /** Picks the lag at which the far-end signal best matches the latest near-end window. */
    private void estimateDelay(long t) {
        double nearEnergy = 0;
        for (int j = 0; j < WINDOW; j++) {
            float x = near[(int) ((t - j) & (WINDOW - 1))];
            nearEnergy += x * x;
        }
        if (nearEnergy < WINDOW) {
            return;
        }
        double farEnergy = 0;
        for (int j = 0; j < WINDOW; j++) {
            float f = farAt(t - j);
            farEnergy += f * f;
        }
        int best = -1;
        double bestScore = 0.25;
        for (int d = 0; d < HISTORY - WINDOW - TAPS; d++) {
            if (d > 0) {
                float in = farAt(t - WINDOW + 1 - d);
                float outgoing = farAt(t - d + 1);
                farEnergy += in * in - outgoing * outgoing;
            }
            if (farEnergy < WINDOW) {
                continue;
            }
            double c = 0;
            for (int j = 0; j < WINDOW; j++) {
                c += near[(int) ((t - j) & (WINDOW - 1))] * farAt(t - j - d);
            }
            double score = c * c / (farEnergy * nearEnergy);
            if (score > bestScore) {
                bestScore = score;
                best = d;
            }
        }
        if (best >= 0 && Math.abs(best - delay) > TAPS / 4) {
            delay = best;
            java.util.Arrays.fill(weights, 0);
        }
    }

    public void close() {
        prepared = false;
    }
}
