package com.veldano.streaming.event;

/**
 * Implementations receive null when a raw code is unknown.
 */
public interface R5StreamListener {

    /**
     * Handles R5Stream Events.
     * @param event The stream event that occurred.
     */
    public void onStreamEvent(R5StreamEvent event);

}
