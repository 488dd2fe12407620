package com.veldano.streaming.event;

import android.media.MediaFormat;

/**
 * Notified when a MediaCodec settles on its output format.
 */
public interface R5OutputFormatListener {

    /**
     * Callback for when output format is determined for a MediaCodec.
     */
    void onOutputFormatChanged(MediaFormat outputFormat);

}
