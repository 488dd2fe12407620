/*
 * Exposes a packet's bytes as a MINA IoBuffer, together with its size.
 */
package com.veldano.streaming.core;

import org.apache.mina.core.buffer.IoBuffer;

public interface RawPacket{
	
	public IoBuffer getBuffer();
    public int getSize();

}
