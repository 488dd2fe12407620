/*
 * Contract for one RTMP channel that emits events. It carries a header, a channel id and a data
 * type, accepts an event listener, and has start and close calls.
 */
package com.veldano.streaming.core;

import com.veldano.streaming.core.event.EventListener;
import com.veldano.streaming.core.event.EventSource;

public interface RtmpChannel extends EventSource {

    byte getMessageType();

    void setEventListener(EventListener listener);

    RtmpHeader getHeader();

    void setHeader(RtmpHeader header);

    int getChannelId();

    void setChannelId(int channelId);

    byte getDataType();

    void setDataType(byte dataType);

    void start();

    void close();
}
