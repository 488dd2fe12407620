package com.veldano.streaming.core;

import com.veldano.streaming.core.protocol.rtp.RtpPayloadType;
import com.veldano.streaming.core.protocol.rtp.RtpSequenceNumber;
import com.veldano.streaming.core.protocol.rtp.RtpTimestamp;

/**
 * The fields of an outgoing RTP header. Its 12 bytes are: version 2 / padding / extension / CSRC
 * count, marker / payload type, a 2-byte sequence, a 4-byte timestamp and a 4-byte sync source.
 */
public class RtpPacket2 {

    /**
     * Fixed size: CSRC entries and an extension are not counted here.
     */
    public static final int HEADER_LENGTH = 12;

    public int csrcCount;
    public boolean padding;
    public boolean marker;
    public boolean extension;
    public RtpPayloadType payloadType;
    public int extensionLength;
    public RtpSequenceNumber sequence;
    public RtpTimestamp timestamp;
    public RtpTimestamp syncSource;
    public String sourceName;

    /**
     * The header plus a payload of the given length.
     */
    public int packetLength(int payloadLength) {
        // No room is counted for CSRC or extension words.
        return HEADER_LENGTH + payloadLength;
    }

    public byte firstByte() {
        // Version in the top two bits, then padding (bit 5) and extension (bit 4); a CSRC count
        // above 15 is masked to its low four bits.
        return (byte) (RtpHeader.CURRENT_VERSION << 6 | (padding ? 1 : 0) << 5 | (extension ? 1 : 0) << 4 | (csrcCount & 0x0f));
    }

    public byte secondByte() {
        // Marker in the top bit, the type in the low seven; e.g. marker with type 96 gives 0xE0,
        // and type 128 wraps to 0.
        return (byte) ((marker ? 0x80 : 0) | (payloadType.value() & 0x7f));
    }
}
