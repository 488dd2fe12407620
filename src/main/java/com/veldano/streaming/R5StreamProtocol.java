package com.veldano.streaming;

/**
 * The StreamProtocol is an enum used to determine which protocol should be used when connecting to the Red5
 * server.
 *
 * @see R5Connection
 */
public enum R5StreamProtocol
{
    /**
     * Used to identify an RTSP stream
     */
    RTSP(1),    
	SRTP(2),
	NullSRTP(3);
    
    /**
     * Sent as the protocol argument of the native connect, e.g. SRTP sends 2, and SRTP also
     * triggers key generation.
     */
    protected int protocolValue = 0;
	
    R5StreamProtocol(int protocolValue) {
    	this.protocolValue = protocolValue;
	}
    
    
    public int getProtocolValue() {
		return protocolValue;
	}
	
}
