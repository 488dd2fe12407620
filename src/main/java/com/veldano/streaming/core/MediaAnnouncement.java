package com.veldano.streaming.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaAnnouncement {

    public MediaAnnouncement() {
        attributes = new HashMap<String, String>();
        extensions = new ArrayList<SdpExtension>();
    }

    /**
     * Splits on single spaces, for example "video 0 RTP/AVP 96". Fewer than four fields throws an
     * exception. Fields beyond the fourth, such as extra formats, are dropped.
     */
    public MediaAnnouncement(String val) {
        attributes = new HashMap<String, String>();
        extensions = new ArrayList<SdpExtension>();
        String parts[] = val.split("( )");
        mediaType = parts[0];
        port = parts[1];
        transport = parts[2];
        format = parts[3];
    }

    public String mediaType; // type of resource corresponding to the
                             // announcement
    public String port; // transport port
    public String transport; // resource transport protocol
    public String format; // format of this resource (payload number)
    public Map<String, String> attributes; // attribute values by name
    private List<SdpExtension> extensions; // a list of SdpExtension objects

    public String toString() {
        return "m=" + mediaType + " " + port + " " + transport + " " + format;
    }

    public void addExtension(SdpExtension extension) {
        extensions.add(extension);
    }
}
