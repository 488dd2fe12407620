/*
 * Groups the pieces of one SDP media section: the m= announcement, the rtpmap format, the fmtp
 * parameters and the control values, plus a decoder, a track id and channel numbers.
 * SessionDescription.buildTracks fills these in, and toString joins the parts back into text.
 */
package com.veldano.streaming.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SDPTrack {

    private SessionDescription session;
    public MediaAnnouncement announcement;
    public MediaFormat2 format;
    public MediaParameter parameters;
    public List<String> controls; // control values for the media chunk
    public int channelIndex = 0;
    public int channelCount = 0;
    public TrackDecoder decoder;
    public String trackId;
    public boolean active = false;

    public SDPTrack() {
        controls = new ArrayList<String>();
    }

    public String toString() {
        String ret = "";
        if (announcement != null) {
            ret += announcement.toString();
        }
        if (format != null) {
            ret += format.toString();
        }
        if (parameters != null) {
            ret += parameters.toString();
            // Announcement attributes are added only when parameters is set. This loop needs
            // announcement to be non-null in that case, even though the check above allows it to
            // be null.
            for (Iterator iterator = announcement.attributes.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                ret += "\r\n" + "a=" + key + ":" + value;
            }

        }
        return ret;
    }

    public SessionDescription getSession() {
        return session;
    }

    public void setSession(SessionDescription session) {
        this.session = session;
    }
}
