package com.veldano.streaming.core.event;

/**
 * Marker type named by RtmpChannel.
 */
public interface EventListener {
}
