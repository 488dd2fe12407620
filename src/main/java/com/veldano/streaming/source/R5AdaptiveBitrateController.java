/*
 * Adjusts a stream's video bitrate according to how full its buffer is. AttachStream builds a
 * table of bitrate levels from the video source's bitrate and starts at the top level. A Handler
 * then re-posts one update task every updateDelayMillis. Each update compares buffered time with
 * the configured buffer time and moves the level down or up through applyLevel, which sets the
 * source bitrate and notifies the stream's listener. Level -1 restrains video unless requiresVideo
 * is set, and once Close is called no level is applied.
 */
package com.veldano.streaming.source;

import android.os.Handler;
import android.util.Log;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.event.R5ConnectionEvent;

public class R5AdaptiveBitrateController {

    private static final String LOG_TAG = "R5ABR";

	/**
	 * Index into bitrateLevelValues, or -1 while video is restrained.
	 */
	private int bitRateLevel;
	private int maxLevel;
	private int[] bitrateLevelValues;
	private int bitrate;
	private R5Stream stream;

	private Handler handler;
	private Runnable updateRunnable;
	private int updateDelayMillis = 2 * 1000;
	/**
	 * Counts consecutive ticks below 20% full; a middle-band tick or any applied level resets it.
	 */
	private int lowBufferCount = 0;
	private boolean running = false;
	/**
	 * Starts true, so applyLevel and resume do nothing until AttachStream has built the levels.
	 */
	private boolean closed = true;

    public boolean requiresVideo = false;

	private boolean initLevels() {

		if (stream == null || stream.getVideoSource() == null) {
			Log.w(LOG_TAG, "No video source found, controller is closed");
			return false;
		}

		// A table built while the source reported no bitrate is built again.
		if (bitrateLevelValues == null || bitrate == 0) {
			bitrate = stream.getVideoSource().getBitrate();

			// generate some starting levels
			int step = Math.min(200, bitrate / 5);
			maxLevel = 5;
			bitrateLevelValues = new int[maxLevel + 1];
			for (int i = 0; i < maxLevel; i++) {
				// Levels 0..4 rise one step at a time, but each is at least half a step and never
				// below 16. For a 1000 bitrate, the step is 200 and the table is 100, 200, 400, 600,
				// 800, 1000.
				bitrateLevelValues[i] = Math.max(step * i, Math.max((int)(step * 0.5f), 16));
			}
			bitrateLevelValues[maxLevel] = bitrate;
			bitRateLevel = maxLevel;
		}
		return true;
	}

	private void applyLevel(int level) {

		if (closed) {
            return;
        }

		lowBufferCount = 0;

		// Steps past either end are clamped, so at level 5 a request for 7 stays at 5 and sends no
		// event.
		level = Math.max(-1, Math.min(maxLevel, level));

		int prevLevel = bitRateLevel;
		bitRateLevel = level;

        if (!requiresVideo) {
            if (level == -1) {
                stream.restrainVideo(true);
            } else if (prevLevel == -1) {
                stream.restrainVideo(false);
            }
        }

        // Level -1 has no table entry, so while video is restrained it uses level 0's bitrate.
        int levelIndex = Math.max(bitRateLevel, 0);
        int levelBitrate = bitrateLevelValues[levelIndex];
        if (closed) return;

        if (prevLevel != bitRateLevel && stream != null) {
            stream.getVideoSource().setBitrate(levelBitrate);
            Log.d(LOG_TAG, "Bitrate change: " + String.valueOf(levelBitrate));

            R5ConnectionEvent event = R5ConnectionEvent.getEventFromCode(R5ConnectionEvent.ABR_LEVEL_CHANGED.value());
            event.message = "ABR Level Changed";
            stream.getListener().onConnectionEvent(event);
        }
	}

	private void setLevelValues(int[] levels) {

		boolean wasRunning = running;
		stop();

		// The last entry is the top level and the bitrate. For {100, 300, 800}, maxLevel is 2 and
		// the bitrate is 800.
		maxLevel = levels.length - 1;
		bitrateLevelValues = levels;
		bitrate = levels[maxLevel];
		bitRateLevel = maxLevel;

		if (wasRunning) {
			resume();
		}
	}

	private void updateBitrate() {

		if (stream == null) {
            return;
        }

        // A zero bitrate means the levels hold no source bitrate yet, so they are built again. A
        // source still reporting 0 leaves the bitrate at 0, and the tick is skipped.
        if (bitrate == 0) {
            initLevels();
        }

        if (bitrate > 0) {
            float bufferTime = (float) stream.getBufferedTime();
            float totalBufferTime = stream.connection.getConfiguration().getBufferTime();
            // With a 2 s buffer setting, 1.8 s buffered gives 0.9, so the level drops one step.
            // Rising one step needs four ticks in a row below 0.2.
            float bufferedFraction = bufferTime / totalBufferTime;
            if (bufferedFraction > 0.8f) {
                applyLevel(bitRateLevel - 1);
            }
            else if (bufferedFraction < 0.2) {
                lowBufferCount++;
                if (lowBufferCount > 3) {
                    applyLevel(bitRateLevel + 1);
                }
            }
            else {
                lowBufferCount = 0;
            }
        }

        // Recur
        if (!closed) {
            handler.postDelayed(updateRunnable, updateDelayMillis);
        }
	}


	public void AttachStream(R5Stream stream) {

		// A chain from an earlier attach ends here.
		stop();
		this.stream = stream;
		// With no video source, the controller stays closed and no update is scheduled.
		if (initLevels()) {
			closed = false;
			handler = new Handler();
			updateRunnable = new Runnable() {
				@Override
				public void run() {
					updateBitrate();
				}
			};
			resume();
		}
	}

    public int getBitRateLevel() {
        return bitRateLevel;
    }

    public void SetBitrateLevel(int level) {

		boolean wasRunning = running;
        stop();

        applyLevel(level);

        if (wasRunning)
            resume();
    }

    /**
     * Unlike SetBitrateLevel, the update chain stays stopped, so the level holds until resume is
     * called.
     */
    public void SetBitrateLevelAndMaintain(int level) {

        stop();

        applyLevel(level);
    }

    public int[] getBitrateLevelValues() {
        return bitrateLevelValues;
    }

    public void setUpdateDelaySeconds(double seconds) {
        // Delays are raised to at least 100 ms, and 1.5 s becomes 1500 ms. An unchanged delay
        // leaves a running chain untouched.
        if (seconds < 0.1) {
            seconds = 0.1;
        }

        int millis = (int) (seconds * 1000);
        if (millis == updateDelayMillis)
            return;

		boolean wasRunning = running;
        stop();

        updateDelayMillis = millis;
        if (wasRunning)
            resume();
    }

    public void stop() {

        if (handler != null && running) {
            handler.removeCallbacks(updateRunnable);
            running = false;
        }
    }

    public void resume() {

        if (!closed && handler != null && updateRunnable != null) {
            running = true;
            // A pending update is taken back first, so one chain of updates runs at a time.
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, updateDelayMillis);
        }
    }

    public void Close() {

        stop();
        // After this, level requests are ignored and resume schedules nothing until another
        // AttachStream.
        closed = true;
    }
}
