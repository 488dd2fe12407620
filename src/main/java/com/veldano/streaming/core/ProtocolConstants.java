/*
 * Shared numeric codes for an RTMP connection: message type ids, user control event ids, control
 * type ids, the handshake block size and the largest value a three-byte field can hold. A type
 * implements this interface to use the names without qualification, as RtmpHeader does.
 */
package com.veldano.streaming.core;

public interface ProtocolConstants {
    public final static byte VALUE_ZERO = 0;
    public final static byte VALUE_ONE = 1;
    /**
     * This is 2^24 - 1, the largest value a three-byte field can carry.
     */
    public final static int MAX_24BIT_VALUE = 16777215;
    // message types
    public final static byte MESSAGE_SET_CHUNK_SIZE = 1;
    public final static byte MESSAGE_ABORT = 2;
    public final static byte MESSAGE_ACKNOWLEDGEMENT = 3;
    public final static byte MESSAGE_USER_CONTROL = 4;
    public final static byte MESSAGE_WINDOW_ACK_SIZE = 5;
    public final static byte MESSAGE_SET_PEER_BANDWIDTH = 6;
    public final static byte MESSAGE_TYPE_SEVEN = 7;
    public final static byte MESSAGE_AUDIO = 8;
    public final static byte MESSAGE_VIDEO = 9;
    public final static byte MESSAGE_AMF3_DATA = 15;
    public final static byte MESSAGE_AMF3_SHARED_OBJECT = 16;
    public final static byte MESSAGE_AMF3_COMMAND = 17;
    public final static byte MESSAGE_AMF0_DATA = 18;
    /**
     * MESSAGE_METADATA shares the value 18 with MESSAGE_AMF0_DATA, so a switch over these
     * constants cannot list both as case labels.
     */
    public final static byte MESSAGE_METADATA = 18;
    public final static byte MESSAGE_AMF0_SHARED_OBJECT = 19;
    public final static byte MESSAGE_AMF0_COMMAND = 20;
    public final static byte MESSAGE_AGGREGATE = 22;
    // control events
    public final static byte CONTROL_EVENT_STREAM_BEGIN = 0;
    public final static byte CONTROL_EVENT_STREAM_EOF = 1;
    public final static byte CONTROL_EVENT_STREAM_DRY = 2;
    public final static byte CONTROL_EVENT_SET_BUFFER_LENGTH = 3;
    /**
     * HANDSHAKE_SIZE is an int byte count placed among the control event ids. It is not an event
     * id itself.
     */
    public final static int HANDSHAKE_SIZE = 1536;
    public final static byte CONTROL_EVENT_STREAM_IS_RECORDED = 4;
    public final static byte CONTROL_EVENT_FIVE = 5;
    public final static byte CONTROL_EVENT_PING_REQUEST = 6;
    public final static byte CONTROL_EVENT_PING_RESPONSE = 7;
    public final static byte CONTROL_EVENT_EIGHT = 8;
    public final static byte CONTROL_EVENT_NINE = 9;
    public final static byte CONTROL_EVENT_ELEVEN = 11;
    // control types
    public final static byte CONTROL_TYPE_ONE = 1;
    public final static byte CONTROL_TYPE_TWO = 2;
    public final static byte CONTROL_TYPE_THREE = 3;
    public final static byte CONTROL_TYPE_SIX = 6;
    public final static byte CONTROL_TYPE_TEN = 10;
}
