/*
 * Holds the fields of an RTP packet header and writes them into a MINA IoBuffer. The setters and
 * getters are plain field access. writeTo packs the flags into the first two bytes, then writes
 * the sequence number, timestamp and SSRC to make 12 bytes, followed by any CSRC entries.
 */
package com.veldano.streaming.core;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class RtpHeader {
    public final static byte CURRENT_VERSION = 2;
    private byte version = CURRENT_VERSION;
    private boolean paddingFlag = false;
    private boolean extensionFlag = false;
    private byte csrcCount = 0;
    private boolean markerFlag = false;
    private byte payloadType;
    private int sequenceNumber;
    private long timestamp;
    private long ssrc;
    private long[] csrcs;

    public void setVersion(byte version) {
        this.version = version;
    }
    
    public void setPadding(boolean paddingFlag) {
        this.paddingFlag = paddingFlag;
    }
    
    public void setExtension(boolean extensionFlag) {
        this.extensionFlag = extensionFlag;
    }
    
    public void setCsrcCount(byte csrcCount) {
        this.csrcCount = csrcCount;
    }
    
    public void setMarker(boolean markerFlag) {
        this.markerFlag = markerFlag;
    }
    
    public void setPayloadType(byte payloadType) {
        this.payloadType = payloadType;
    }
    
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
    }
    
    public void setCsrcs(long[] csrcs) {
        this.csrcs = csrcs;
    }
    
    public byte getVersion() {
        return version;
    }
    
    public boolean isPadding() {
        return paddingFlag;
    }
    
    public boolean isExtension() {
        return extensionFlag;
    }
    
    public byte getCsrcCount() {
        return csrcCount;
    }
    
    public boolean isMarker() {
        return markerFlag;
    }
    
    public byte getPayloadType() {
        return payloadType;
    }
    
    public int getSequenceNumber() {
        return sequenceNumber;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public long getSsrc() {
        return ssrc;
    }
    
    public long[] getCsrcs() {
        return csrcs;
    }

    /**
     * Writes the fixed 12-byte header, then the CSRCs. Byte 0 is version<<6 | padding<<5 |
     * extension<<4 | CSRC count.
     */
    public void writeTo(IoBuffer buff) throws IOException {
        // Only the low two bits of version reach the top of the byte. For example, version 2 gives
        // 0x80.
        byte b0 = (byte)((version & 0xff) << 6);
        b0 |= (byte)((paddingFlag ? 1 : 0) << 5);
        b0 |= (byte)((extensionFlag ? 1 : 0) << 4);
        // The CSRC count bits give the number of CSRCs written after the fixed header.
        b0 |= (byte)(csrcs == null ? 0 : csrcs.length & 0x0f);

        byte b1 = (byte)((markerFlag ? 1 : 0) << 7);
        // The payload type fills the low seven bits under the marker bit. For example, marker set
        // with type 96 gives 0xE0.
        b1 |= payloadType;
        
        buff.put(b0);
        buff.put(b1);
        // The cast keeps only the low 16 bits, so a sequence number of 65536 is written as 0.
        buff.putShort((short)sequenceNumber);
        // The timestamp is written a byte at a time from bit 31 down to bit 0. This makes it
        // big-endian whatever the buffer's order, and keeps only its low 32 bits.
        buff.put((byte)((timestamp >> 24) & 0xff));
        buff.put((byte)((timestamp >> 16) & 0xff));
        buff.put((byte)((timestamp >> 8) & 0xff));
        buff.put((byte)(timestamp & 0xff));

        // The cast keeps the low 32 bits. For example, 0xFFFFFFFFL is written as FF FF FF FF.
        buff.putInt((int)ssrc);
        
        long[] csrcs = getCsrcs();

        // When csrcs is null, nothing follows the fixed 12 bytes. Each CSRC entry adds 4 bytes.
        if (csrcs != null)
            for (int i = 0; i < csrcs.length; i++)
                buff.putInt((int)csrcs[i]);
    }

}
