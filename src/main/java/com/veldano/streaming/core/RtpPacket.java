/*
 * Pairs an RtpHeader with a payload byte array. writeTo writes the header and then appends the
 * payload, and toString lists the header fields one per line.
 */
package com.veldano.streaming.core;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

//The RTP packet data structure
public class RtpPacket implements MediaPacket{
	
    //RTP header
    private RtpHeader header;
    //RTP payload
    private byte[] payload;

    /**
     * Reads the header field directly, so it throws if no header has been set or created through
     * getHeader. The CSRC line prints the array reference, not its values.
     */
    public String toString() {
    	
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("version: " + header.getVersion() + "\n");
        buffer.append("paddingFlag: " + header.isPadding() + "\n");
        buffer.append("extensionFlag: " + header.isExtension() + "\n");
        buffer.append("ccrc: " + header.getCsrcCount() + "\n");
        buffer.append("markerFlag: " + header.isMarker() + "\n");
        buffer.append("payloadType: " + header.getPayloadType() + "\n");
        buffer.append("sequenceNumber: " + header.getSequenceNumber() + "\n");
        buffer.append("timestamp: " + header.getTimestamp() + "\n");
        buffer.append("ssrc: " + header.getSsrc() + "\n");
        buffer.append("csrc: " + header.getCsrcs() + "\n");
        
        return buffer.toString();
    }
    
    public RtpHeader getHeader() {
        // Creates a default version-2 header on first access, so callers can fill in its fields
        // before writing.
        if (header == null)
        	header = new RtpHeader();
        return header;
    }

    public void setHeader(RtpHeader header) {
        this.header = header;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
    
    public void writeTo(IoBuffer buff) throws IOException {
        // Uses the field rather than getHeader, so a header must already exist, and the payload
        // must be non-null for put.
        header.writeTo(buff);
        buff.put(payload);
    }
}
