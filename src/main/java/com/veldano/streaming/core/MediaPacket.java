package com.veldano.streaming.core;

/**
 * Marker type named by the packet and decoder interfaces.
 */
public interface MediaPacket {
}
