/*
 * Builds the SDP a publisher would announce for a stream with a 320x240 camera and a microphone,
 * without publishing. It checks the exact text: an AAC track as payload 96 at the audio
 * controller's sample rate, mono, in AAC-hbr mode, then an H264 track as 97 on the 90000 clock
 * with packetization-mode 1.
 */
package com.veldano.streaming;

import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.source.R5Camera;
import com.veldano.streaming.source.R5Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublisherSdpTest {

    @Test
    public void createSdpDescribesAacAndH264Tracks() {
        R5Stream stream = new R5Stream(new R5Connection(new R5Configuration(R5StreamProtocol.RTSP, "localhost", 8554, "live")));
        stream.attachCamera(new R5Camera(Camera.open(), 320, 240));
        stream.attachMic(new R5Microphone());

        String sdp = stream.publisher.createSDP().toString();

        int rate = stream.audioController.sampleRate;
        // The spaces before each CRLF are part of the expected text.
        assertTrue(sdp, sdp.contains("m=audio 0 RTP/AVP/TCP 96 \r\na=rtpmap:96 AAC/" + rate + "/1 \r\na=fmtp:96 "));
        assertTrue(sdp, sdp.contains("mode=AAC-hbr; "));
        assertTrue(sdp, sdp.contains("a=control:audio\r\nm=video 0 RTP/AVP 97 \r\na=rtpmap:97 H264/90000 \r\n"));
        assertTrue(sdp, sdp.contains("a=fmtp:97 packetization-mode=1;  \r\na=control:video\r\n"));
    }
}
