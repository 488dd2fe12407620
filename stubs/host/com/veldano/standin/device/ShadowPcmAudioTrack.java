/*
 * STAND-IN for the speaker behind AudioTrack: Robolectric's AudioTrack.write(short[]) returns 0.
 * This accepts short writes as little-endian PCM and hands them on like byte writes, so
 * ShadowAudioTrack's data listeners see what was played. Its playback parameters start at normal
 * speed and pitch, as a device's do, rather than null.
 */
package com.veldano.standin.device;

import android.media.AudioTrack;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short sample = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        return native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
    }

    @Override
    @Implementation
    protected PlaybackParams getPlaybackParams() {
        PlaybackParams params = super.getPlaybackParams();
        return params != null ? params : new PlaybackParams().setSpeed(1f).setPitch(1f);
    }
}
