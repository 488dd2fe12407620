/*
 * Parses and rebuilds an SDP rtpmap value of the form "payload name/rate[/params]". The string
 * constructor splits the value once on a space and then on slashes. toString writes the value with
 * the "a=rtpmap:" prefix and toFormatString writes it without.
 */
package com.veldano.streaming.core;

public class MediaFormat2 {
	
    public MediaFormat2() {
        encodingParameters = "";
    }

    public MediaFormat2(String chunk) {
        encodingParameters = "";
        
        String[] parts = chunk.split(" ");
        payloadType = parts[0];
        
        String[] parts2 = parts[1].split("/");
        encodingName = parts2[0];
        clockRate = parts2[1];
        
        if (parts2.length > 2)
            encodingParameters = parts2[2];
    }

    public double getSampleDuration() {
        // Seconds per clock tick. For example, clockRate "90000" gives about 1.11e-5. A null or
        // non-numeric rate throws.
        return 1.0D / Double.valueOf(clockRate);
    }

    public String toString() {
        return "a=rtpmap:" + payloadType + " " + encodingName + "/" + clockRate + (encodingParameters.length() != 0 ? "/"
                + encodingParameters : "");
    }

    public String toFormatString() {
        return payloadType + " " + encodingName + "/" + clockRate
                + (encodingParameters.length() != 0 ? "/" + encodingParameters : "");
    }

    public String payloadType;
    public String encodingName;
    public String clockRate;
    public String encodingParameters;
    
}
