package com.veldano.streaming.event;

import com.veldano.streaming.R5StreamFormat;

/**
 * Listener for frames delivered by the media source, together with their format and pixel
 * dimensions.
 */
public interface R5FrameListener {

    /**
     * Callback for frames being delivered by the media source.
     */
    void onFrameReceived(Object frameData, R5StreamFormat streamFormat, int width, int height);

}
