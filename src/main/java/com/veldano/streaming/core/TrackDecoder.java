/*
 * Contract for a per-track decoder. It decodes raw packets into MINA decoder output, maps an
 * RtmpChannel to a list of RtpPackets, and holds its SDPTrack and a DecoderListener.
 */
package com.veldano.streaming.core;

import java.util.List;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public interface TrackDecoder{
	
    public void decode(RawPacket packet, ProtocolDecoderOutput out);
    
    public SDPTrack getTrack();

    public void setTrack(SDPTrack track);

    public List<RtpPacket> processChannel(RtmpChannel channel);
    
    public void setListener(DecoderListener listener);

    public DecoderListener getListener();
}
