package com.veldano.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.media.R5AudioController;
import com.veldano.standin.server.StreamServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    private Streams publisher;

    @Before
    public void setUp() throws Exception {
        Streams.setUp();
        publisher = new Streams().withDevices();
    }

    @After
    public void tearDown() {
        publisher.stop();
        // R5AudioController is reached through getInstance, so a mute left on by one test would
        // carry into the next.
        R5AudioController.getInstance().muteAudio(false);
    }

    /**
     * Keeps the frames whose byte 1, the interleave channel, matches: here 0 is audio and 2 is
     * video. Bytes 2-3 hold the length and the RTP packet starts at byte 4. Copying under the
     * list's lock gives a stable snapshot while frames keep arriving.
     */
    private static List<byte[]> channel(StreamServer.Stream stream, int channel) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (stream.frames) {
            for (byte[] frame : stream.frames) {
                if (frame[1] == channel) {
                    frames.add(frame);
                }
            }
        }
        return frames;
    }

    /**
     * Reads the big-endian 16-bit RTP sequence number from bytes 6-7; each byte is masked with
     * 0xff so a value like 0x9C doesn't sign-extend.
     */
    private static int sequence(byte[] frame) {
        return (frame[6] & 0xff) << 8 | (frame[7] & 0xff);
    }

    /**
     * Reads the RTP timestamp from bytes 8-11; the top byte is masked into a long so a value of
     * 0x80000000 or more stays positive.
     */
    private static long timestamp(byte[] frame) {
        return (frame[8] & 0xffL) << 24 | (frame[9] & 0xff) << 16 | (frame[10] & 0xff) << 8 | (frame[11] & 0xff);
    }

    private boolean callSeen(StreamServer.Stream stream, String text) {
        for (String call : stream.calls) {
            if (call.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void publishSendsSdpAndRtpToTheServerUntilTheLicenceStopsIt() {
        publisher.publish("cam", R5Stream.RecordType.Live);
        StreamServer.Stream atServer = Streams.server.stream("cam");
        assertTrue(publisher.await(() -> channel(atServer, 0).size() > 5 && channel(atServer, 2).size() > 80));
        R5Stream.R5Stats stats = publisher.stream.getStats();
        // Each packet has a 12-byte RTP header, so more than 12 bytes per packet means payload
        // went out too.
        assertTrue(stats.pkts_sent > 0 && stats.total_bytes_sent > stats.pkts_sent * 12);
        assertTrue(publisher.stream.getDebugInfo().startsWith(ShadowR5Stream.VERSION));
        assertTrue(publisher.awaitStoppedByLicence());

        assertTrue(atServer.sdp, atServer.sdp.contains("m=audio 0 RTP/AVP/TCP 96") && atServer.sdp.contains("m=video 0 RTP/AVP 97"));
        assertTrue(atServer.sdp.contains("sprop-parameter-sets=") && atServer.sdp.contains("r5probuild=" + ShadowR5Stream.VERSION));
        assertEquals(Arrays.asList(R5ConnectionEvent.CONNECTED, R5ConnectionEvent.START_STREAMING, R5ConnectionEvent.LICENSE_ERROR),
                publisher.events.subList(0, 3));
        assertTrue(atServer.ended);

        // Checks every frame on both channels: RTP version 2 in byte 4, payload type 96 or 97 as
        // in the SDP, a length field equal to the size less the 4-byte prefix, and sequence
        // numbers rising by one.
        for (int channel : new int[] { 0, 2 }) {
            List<byte[]> frames = channel(atServer, channel);
            for (int i = 0; i < frames.size(); i++) {
                byte[] frame = frames.get(i);
                assertEquals(0x80, frame[4] & 0xc0);
                assertEquals(channel == 0 ? 96 : 97, frame[5] & 0x7f);
                assertEquals(frame.length - 4, (frame[2] & 0xff) << 8 | (frame[3] & 0xff));
                if (i > 0) {
                    assertEquals(sequence(frames.get(i - 1)) + 1, sequence(frame));
                }
            }
        }

        // The first video frame: FU-A fragments, marker on the last, joined into 0x65 + the frame
        // the encoder was given (YV12 of 0x80 converts to 0x80 everywhere).
        List<byte[]> video = channel(atServer, 2);
        // Byte 16 follows the 4-byte prefix and 12-byte RTP header, and 0x60|28 is an FU-A
        // indicator. Byte 17 is the FU header: start bit on the first fragment only, NAL type 5,
        // and an end bit that must match the RTP marker and stops the loop.
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; ; i++) {
            byte[] frame = video.get(i);
            assertEquals(0x60 | 28, frame[16] & 0xff);
            int header = frame[17] & 0xff;
            assertEquals(i == 0, (header & 0x80) != 0);
            assertEquals(5, header & 0x1f);
            joined.write(frame, 18, frame.length - 18);
            boolean end = (header & 0x40) != 0;
            assertEquals(end, (frame[5] & 0x80) != 0);
            if (end) {
                break;
            }
        }
        // 320x240 YV12 is 76800 luma bytes plus two 19200-byte chroma planes, 115200 bytes in all.
        byte[] expected = new byte[320 * 240 * 3 / 2];
        Arrays.fill(expected, (byte) 0x80);
        assertArrayEquals(expected, joined.toByteArray());
    }

    @Test
    public void restrainingAndMutingChangeWhatReachesTheServer() {
        publisher.publish("restrained", R5Stream.RecordType.Live);
        StreamServer.Stream atServer = Streams.server.stream("restrained");
        assertTrue(publisher.await(() -> channel(atServer, 2).size() > 0 && channel(atServer, 0).size() > 0));

        R5AudioController.getInstance().muteAudio(true);
        publisher.stream.restrainVideo(true);
        assertTrue(publisher.await(() -> callSeen(atServer, "streamingMode=Audio")));
        // Counted after the mode change: video must stay at this count while audio grows by more
        // than 10.
        int video = channel(atServer, 2).size();
        int audio = channel(atServer, 0).size();
        assertTrue(publisher.await(() -> channel(atServer, 0).size() > audio + 10));
        assertEquals(video, channel(atServer, 2).size());
        List<byte[]> frames = channel(atServer, 0);
        byte[] muted = frames.get(frames.size() - 1);
        // Frame index audio is the first sent after the count. The last frame's later timestamp
        // shows muted audio still advances. Everything from byte 20 on, past the 16-byte prefix
        // and header and four more bytes, must be zero.
        assertTrue(timestamp(muted) > timestamp(frames.get(audio)));
        assertEquals(0, Arrays.stream(toInts(Arrays.copyOfRange(muted, 20, muted.length))).sum());

        publisher.stream.restrainAudio(true);
        // A blank audio frame (the RTP header alone) goes out, and the metadata says so.
        assertTrue(publisher.await(() -> callSeen(atServer, "streamingMode=Empty")
                && channel(atServer, 0).stream().anyMatch(frame -> frame.length == 16)));
    }

    /**
     * Absolute values keep negative bytes from cancelling positive ones, so the sum is zero only
     * if every byte is.
     */
    private static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = Math.abs(bytes[i]);
        }
        return ints;
    }

    @Test
    public void recordWritesAFileAppendAddsToItLiveWritesNone() {
        File file = Streams.server.recordFile("kept");
        publisher.publish("kept", R5Stream.RecordType.Record);
        assertTrue(publisher.awaitStoppedByLicence());
        assertTrue(publisher.await(() -> Streams.server.stream("kept").ended));
        long recorded = file.length();
        assertTrue(recorded > 0);

        Streams again = new Streams().withDevices().publish("kept", R5Stream.RecordType.Append);
        assertTrue(again.awaitStoppedByLicence());
        assertTrue(again.await(() -> Streams.server.stream("kept").ended && file.length() > recorded));

        Streams live = new Streams().withDevices().publish("notkept", R5Stream.RecordType.Live);
        assertTrue(live.awaitStoppedByLicence());
        assertFalse(Streams.server.recordFile("notkept").exists());
    }

    @Test
    public void withNoServerListeningThePublishErrorsAndStops() throws Exception {
        int port;
        // Port 0 picks a free port; closing the socket at once leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        R5Configuration configuration = Streams.configuration();
        configuration.setPort(port);
        Streams nowhere = new Streams(new R5Connection(configuration)).withDevices();
        nowhere.stream.publish("nowhere", R5Stream.RecordType.Live);
        assertTrue(nowhere.await(() -> nowhere.events.contains(R5ConnectionEvent.CLOSE) && !nowhere.stream._streamInUse));
        assertTrue(nowhere.events.contains(R5ConnectionEvent.ERROR));
        assertFalse(nowhere.events.contains(R5ConnectionEvent.START_STREAMING));
    }
}
