/*
 * Plain JUnit tests of protocol structures. They cover SessionDescription linking m=, rtpmap and
 * fmtp pieces into SDPTrack objects and writing SDP text, dynamic payload ids, RtpPacket's wire
 * layout, and RtmpHeader serialization, cloning and equality. Each test builds its objects from
 * scratch, so nothing is shared between tests.
 */
package com.veldano.streaming.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

public class CoreStructuresTest {

    /**
     * Adds a control attribute only when one is given; with null the announcement has none.
     */
    private static MediaAnnouncement announce(String line, String control) {
        MediaAnnouncement a = new MediaAnnouncement(line);
        if (control != null) {
            a.attributes.put("control", control);
        }
        return a;
    }

    @Test
    public void parsedPiecesAreLinkedIntoTracksAndWrittenBack() {
        SessionDescription sdp = new SessionDescription();
        sdp.addAnnouncement(announce("video 0 RTP/AVP 96", "trackID=1"));
        sdp.addMediaFormat(new MediaFormat2("96 H264/90000"));
        sdp.addMediaParameter(new MediaParameter("96 packetization-mode=1; sprop-parameter-sets=Z0I=,aM4="));
        // The announcement, format and parameter are linked by payload id 96.
        sdp.buildTracks();

        SDPTrack track = sdp.tracks.get(0);
        assertEquals("H264", track.format.encodingName);
        assertEquals("Z0I=,aM4=", track.parameters.parameters.get("sprop-parameter-sets"));
        assertEquals("trackID=1", track.controls.get(0));
        assertTrue(sdp.hasVideo());
        assertFalse(sdp.hasAudio());

        String text = sdp.toString();
        // toString writes the media sections without the t=0 0 line that buildHeader ends with.
        assertFalse(text.contains("t=0 0"));
        // Each written line ends with a space before CRLF, and these strings pin that layout
        // exactly.
        assertTrue(text, text.contains("m=video 0 RTP/AVP 96 \r\na=rtpmap:96 H264/90000 \r\na=fmtp:96 "));
        assertTrue(text, text.endsWith("packetization-mode=1;  \r\na=control:trackID=1\r\n"));
    }

    @Test
    public void buildTracksRules() {
        SessionDescription sdp = new SessionDescription();
        // No rtpmap for 97: the first MPEG4-GENERIC one is copied and renamed after its mode.
        sdp.addAnnouncement(announce("audio 0 RTP/AVP 97", "audio"));
        sdp.addMediaFormat(new MediaFormat2("98 MPEG4-GENERIC/44100/2"));
        sdp.addMediaParameter(new MediaParameter("97 mode=first"));
        // Of the two fmtp lines for 97, the track ends up named AAC-hbr, which comes from the
        // second.
        sdp.addMediaParameter(new MediaParameter("97 mode=AAC-hbr"));
        // No fmtp at all: an empty one is made; a first attribute other than control is no control.
        MediaAnnouncement video = announce("video 0 RTP/AVP 99", null);
        video.attributes.put("framerate", "15");
        sdp.addAnnouncement(video);
        sdp.addMediaFormat(new MediaFormat2("99 H264/90000"));
        sdp.buildTracks();

        SDPTrack audio = sdp.tracks.get(0);
        assertEquals("AAC-hbr", audio.format.encodingName);
        // The clock rate and channel count come from the copied 98 rtpmap.
        assertEquals("44100", audio.format.clockRate);
        assertEquals("2", audio.format.encodingParameters);
        SDPTrack second = sdp.tracks.get(1);
        assertEquals("99", second.parameters.formatId);
        assertTrue(second.parameters.parameters.isEmpty());
        assertTrue(second.controls.isEmpty());

        java.util.Map<Object, Object> meta = new java.util.HashMap<>();
        meta.put("orientation", "90");
        sdp.setMetadata(meta);
        // The metadata is written as key=value; and comes before t=0 0 and the session-wide
        // control line.
        assertTrue(sdp.buildHeader().endsWith("a=metadata:orientation=90;\r\nt=0 0\r\na=control:*\r\n"));
    }

    @Test
    public void dynamicIdsRunFrom96To127() {
        SessionDescription sdp = new SessionDescription();
        // Ids start at 96 and rise by one; 96 to 127 is 32 ids.
        assertEquals(96, sdp.allocateDynamicId());
        for (int i = 97; i <= 127; i++) {
            assertEquals(i, sdp.allocateDynamicId());
        }
        try {
            sdp.allocateDynamicId();
            fail();
        } catch (Error expected) {
        }
    }

    @Test
    public void rtpPacketWritesHeaderAllCsrcsAndPayload() throws Exception {
        RtpPacket packet = new RtpPacket();
        RtpHeader header = packet.getHeader();
        header.setMarker(true);
        header.setPayloadType((byte) 96);
        header.setSequenceNumber(0x10203);
        header.setTimestamp(0x1_0A0B0C0DL);
        header.setSsrc(7);
        header.setCsrcs(new long[] { 1, 2 });
        packet.setPayload(new byte[] { 9, 8 });

        IoBuffer buffer = IoBuffer.allocate(64);
        packet.writeTo(buffer);
        buffer.flip();
        byte[] written = new byte[buffer.remaining()];
        buffer.get(written);

        // 0x82 is version 2 with a CSRC count of 2, and 0xE0 is the marker bit plus type 96
        // (0x60). The sequence keeps its low 16 bits, 0x0203, and the timestamp its low 32 bits,
        // 0x0A0B0C0D. Then come SSRC 7, CSRCs 1 and 2 and the payload: 22 bytes in all.
        assertArrayEquals(new byte[] { (byte) 0x82, (byte) 0xE0, 0x02, 0x03, 0x0A, 0x0B, 0x0C, 0x0D, 0, 0, 0, 7,
                0, 0, 0, 1, 0, 0, 0, 2, 9, 8 }, written);
    }

    @Test
    public void rtmpHeaderRoundTripsAndComparesTheSummedTimer() throws Exception {
        RtmpHeader header = new RtmpHeader();
        header.setChannelId(3);
        header.setDataType(ProtocolConstants.MESSAGE_VIDEO);
        header.setSize(1200);
        header.setStreamId(1);
        header.setTimerBase(1000);
        header.setTimerDelta(40);
        header.setExtendedTimestamp(5);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            header.writeExternal(out);
        }
        RtmpHeader read = new RtmpHeader();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read.readExternal(in);
        }
        // The round trip is judged by toString, so it covers the fields toString shows.
        assertEquals(header.toString(), read.toString());

        RtmpHeader copy = header.clone();
        assertNotSame(header, copy);
        // Equality compares the summed timer: base 1000 plus delta 40 is 1040, so a copy with
        // timer 1040 is equal and one with 1041 is not.
        copy.setTimer(1040);
        assertEquals(header, copy);
        copy.setTimer(1041);
        assertNotEquals(header, copy);
    }
}
