/*
 * Holds the settings needed to open a stream: protocol, host, port, context name, an optional SDP
 * description, stream name, connection parameters, buffer times and identifying keys. The
 * four-argument, six-argument and SDP constructors all chain into the five-argument constructor,
 * which sets the shared defaults. Every other member is a plain accessor except tryConvertURL.
 * That method can rewrite host in place, so getHost may return a different value after it runs
 * than the one that was set.
 */
package com.veldano.streaming.config;

import com.veldano.streaming.R5StreamProtocol;
import com.veldano.streaming.core.SessionDescription;

import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Pattern;

public class R5Configuration {

    /**
     * Every constructor sets these four fields, and tryConvertURL may later replace host with a
     * numeric address.
     */
    protected R5StreamProtocol protocol;
    protected String host;
    protected int port;
    protected String contextName;

    /**
     * SDP description for the stream.
     */
    protected SessionDescription sdp;

    /**
     * Stream name.
     */
    protected String streamName;

    /**
     * Connection parameters.
     */
    protected String parameters;

    /**
     * Playback buffer time.
     */
    protected float bufferTime;

    /**
     * Stream buffer time.
     */
    protected float streamBufferTime;

    /**
     * License key.
     */
    protected String licenseKey;

    /**
     * Bundle ID.
     */
    protected String bundleID;

    /**
     * Buffer time defaults to 1 when none is given. Stream buffer time always starts at 2 and
     * bundle ID at "com.veldano.streaming" in every constructor.
     */
    public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName) {
        this(protocol, host, port, contextName, 1);
    }

    public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName, float bufferTime) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.contextName = contextName;
        this.bufferTime = bufferTime;
        this.streamBufferTime = 2;
        this.bundleID = "com.veldano.streaming";
    }

    public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName, float bufferTime,
            String params) {
        this(protocol, host, port, contextName, bufferTime);
        // The parameters string is stored through the setter, after all the defaults from the
        // chained constructor are in place.
        setParameters(params);
    }

    public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName,
            SessionDescription sdp) {
        this(protocol, host, port, contextName, 1);
        // In this class, only this constructor sets sdp. The other constructors leave it null, and
        // getSDP then returns null.
        this.sdp = sdp;

    }

    public boolean tryConvertURL() {
        // Pattern.quote is required because split takes a regular expression, and a bare "." would
        // match every character.
        String[] parts = host.split(Pattern.quote("."));
        if (parts.length == 4) {
            boolean valid = true;
            for (String part : parts) {
                int octet = 0;
                try {
                    // If a part is not a number, octet stays 0, so the range check below passes,
                    // but valid has already been cleared. For example, "a.b.c.d" fails on every
                    // part and falls through to the lookup.
                    octet = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    valid = false;
                }
                if (octet < 0 || octet > 255) {
                    valid = false;
                }
            }
            if (valid) {
                return true;
            }
        }
        try {
            URL url = new URL("http://" + host);
            // getByName may do a blocking DNS lookup. An unknown host or a malformed URL throws,
            // which lands in the catch below and returns false.
            InetAddress ip = InetAddress.getByName(url.getHost());
            String ipString = ip.getHostAddress();
            System.out.println("url (" + host + ") changed to ip (" + ipString + ")");
            // host is overwritten with the address text. For an IPv4 result, a later call takes
            // the first branch and returns true without another lookup.
            host = ipString;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String params) {
        parameters = params;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public R5StreamProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(R5StreamProtocol protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public SessionDescription getSDP() {
        return sdp;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public void setStreamBufferTime(float time) {
        streamBufferTime = time;
    }

    public float getStreamBufferTime() {
        return streamBufferTime;
    }

    public void setBufferTime(float time) {
        bufferTime = time;
    }

    public float getBufferTime() {
        return bufferTime;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getBundleID() {
        return bundleID;
    }

    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }

}
