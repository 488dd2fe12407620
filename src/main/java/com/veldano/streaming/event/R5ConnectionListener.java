package com.veldano.streaming.event;

/**
 * Provides callback to connection events.
 */
public interface R5ConnectionListener {

    /**
     * Called for each connection event.
     *
     * @param event Event type.
     */
    void onConnectionEvent(R5ConnectionEvent event);

}
