/*
 * Holds the fields of one RTMP chunk header: channel, data type, payload size, stream id, an
 * extended timestamp, and a timestamp split into a base and a delta. It supports copying with
 * clone, comparison by value with equals, and binary externalization. The read and write orders of
 * externalization must stay identical.
 */
package com.veldano.streaming.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RtmpHeader implements ProtocolConstants, Cloneable, Externalizable {

    private static final long SERIAL_VERSION = 8982665579411495024L;

    private int channelId;

    private int timerBase;

    private int timerDelta;

    private int size;

    private byte dataType;

    private int streamId;

    private int extendedTimestamp;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getExtendedTimestamp() {
        return extendedTimestamp;
    }

    public void setExtendedTimestamp(int time) {
        this.extendedTimestamp = time;
    }

    /**
     * The absolute time is base plus delta. For example, base 1000 and delta 40 give 1040. The int
     * sum wraps on overflow.
     */
    public int getTimer() {
        return timerBase + timerDelta;
    }

    /**
     * Stores an absolute time as the base and clears the delta, so getTimer then returns exactly
     * the given timer.
     */
    public void setTimer(int timer) {
        this.timerBase = timer;
        this.timerDelta = 0;
    }

    public void setTimerDelta(int timerDelta) {
        this.timerDelta = timerDelta;
    }

    public int getTimerDelta() {
        return timerDelta;
    }

    public void setTimerBase(int timerBase) {
        this.timerBase = timerBase;
    }

    public int getTimerBase() {
        return this.timerBase;
    }

    /**
     * Compares the combined timer rather than base and delta separately. So a header with base
     * 1000 and delta 40 equals one with base 1040 and delta 0.
     */
    public boolean equals(Object o) {
        if (!(o instanceof RtmpHeader)) {
            return false;
        }
        RtmpHeader oh = (RtmpHeader) o;
        return oh.getChannelId() == channelId && oh.getDataType() == dataType && oh.getSize() == size
                && oh.getTimer() == getTimer() && oh.getStreamId() == streamId
                && oh.getExtendedTimestamp() == extendedTimestamp;
    }

    /** {@inheritDoc} */
    @Override
    public RtmpHeader clone() {
        // Copies base and delta separately, keeping the split that equals ignores. The copy is
        // built directly rather than through Object.clone.
        RtmpHeader copy = new RtmpHeader();
        copy.setChannelId(channelId);
        copy.setTimerBase(timerBase);
        copy.setTimerDelta(timerDelta);
        copy.setSize(size);
        copy.setDataType(dataType);
        copy.setStreamId(streamId);
        copy.setExtendedTimestamp(extendedTimestamp);
        return copy;
    }

    /** {@inheritDoc} */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The read order must match writeExternal exactly: one byte for the data type, then six
        // ints, for 25 bytes of field data. Reordering either method alone corrupts every field
        // after the change.
        dataType = input.readByte();
        channelId = input.readInt();
        size = input.readInt();
        streamId = input.readInt();
        timerBase = input.readInt();
        timerDelta = input.readInt();
        extendedTimestamp = input.readInt();
    }

    /** {@inheritDoc} */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeByte(dataType);
        output.writeInt(channelId);
        output.writeInt(size);
        output.writeInt(streamId);
        output.writeInt(timerBase);
        output.writeInt(timerDelta);
        output.writeInt(extendedTimestamp);
    }

    public String toString() {
        return "Header [channelId=" + channelId + ", dataType=" + dataType + ", timerBase=" + timerBase
                + ", timerDelta=" + timerDelta + ", size=" + size + ", streamId=" + streamId + ", extendedTimestamp="
                + extendedTimestamp + "]";
    }
}
