package com.veldano.streaming.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the device's audio system into voice call (communication) mode for hardware echo handling;
 * R5AudioController.StopRecording sets it back to normal.
 */
public class AppRTCAudioManager {

    private final AudioManager audioManager;

    private AppRTCAudioManager(Context context) {
        // The system service is looked up once, at construction.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each call gives a new instance.
     */
    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /**
     * @param onStarted run once the mode is set; may be null
     */
    public void start(Runnable onStarted) {
        // The mode is set before onStarted runs, so recording started from the callback already
        // runs in communication mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (onStarted != null) {
            onStarted.run();
        }
    }
}
