package com.veldano.streaming.core.protocol.rtp;

/**
 * The 16-bit sequence number of an RTP header.
 */
public class RtpSequenceNumber {

    private final int value;

    public RtpSequenceNumber(int value) {
        this.value = value;
    }

    /**
     * Big-endian, the low 16 bits.
     */
    public byte[] toBytes() {
        // Higher bits are dropped; e.g. 65537 gives 00 01.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }
}
