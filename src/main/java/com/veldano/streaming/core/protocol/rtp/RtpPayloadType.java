package com.veldano.streaming.core.protocol.rtp;

/**
 * An RTP payload type number (0 to 127), as the SDP announcement's format names it.
 */
public class RtpPayloadType {

    private final int value;

    public RtpPayloadType(int value) {
        // The 0 to 127 range is not checked.
        this.value = value;
    }

    /**
     * Reads the payload number of an announcement, e.g. "96".
     */
    public static RtpPayloadType resolve(String format) {
        // Surrounding spaces are allowed; text that is not a number throws NumberFormatException.
        return new RtpPayloadType(Integer.parseInt(format.trim()));
    }

    public int value() {
        return value;
    }
}
