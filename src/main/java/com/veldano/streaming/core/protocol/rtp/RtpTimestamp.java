package com.veldano.streaming.core.protocol.rtp;

/**
 * A 32-bit header field: the timestamp or the sync source.
 */
public class RtpTimestamp {

    private final long value;

    public RtpTimestamp(long value) {
        this.value = value;
    }

    /**
     * Big-endian, the low 32 bits.
     */
    public byte[] toBytes() {
        // Higher bits are dropped; e.g. 0x1_0000_0002 gives 00 00 00 02.
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
