package com.veldano.streaming.core.protocol.rtp;

/**
 * A 16-bit header field; R5Stream writes the sequence number with it.
 */
public class RtpCsrc {

    private final int value;

    public RtpCsrc(int value) {
        this.value = value;
    }

    /**
     * Big-endian, the low 16 bits.
     */
    public byte[] toBytes() {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }
}
