/*
 * Models an SDP session: header fields, session-level attributes, optional metadata, and separate
 * lists of media announcements, rtpmap formats and fmtp parameters filled through the add methods.
 * buildTracks joins those lists into SDPTrack objects by payload type, and toString writes the
 * header section followed by one section per track. buildTracks must run after everything has been
 * added. It appends to tracks without clearing the list, so calling it twice duplicates every
 * track.
 */
package com.veldano.streaming.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SessionDescription {

    /**
     * These fields are public and not final, so reassigning them changes which media types
     * addAnnouncement flags.
     */
    public static String AUDIO_MEDIA = "audio";
    public static String VIDEO_MEDIA = "video";

    // Next dynamic payload type ID to hand out
    private int nextDynamicId = 96;

    // v= Version
    public String version = "0";

    // s= Session Name
    public String sessionName = "Media Presentation";

    // c= Connection Info
    public String connectionInfo = "IN IP4 0.0.0.0";

    // b= Bandwidth
    public String bandwidth = "256000";

    public Map<String, String> attributes;

    /** a list of MediaAnnouncement objects */
    private List<MediaAnnouncement> announcements;

    /** a list of MediaFormat2 objects */
    private List<MediaFormat2> mediaFormats;

    /** a list of MediaParameter */
    private List<MediaParameter> mediaParameters;

    /** a list of SdpExtension objects */
    private List<SdpExtension> extensions;

    public List<SDPTrack> tracks; // collection of SDPTrack objects.

    private boolean hasVideoFlag;
    private boolean hasAudioFlag;

    /**
     * Null by default. While it is null, buildHeader writes no metadata line and no t= or session
     * control lines.
     */
    private Map<Object, Object> metadata;

    public SessionDescription() {
        attributes = new HashMap<String, String>();
        announcements = new ArrayList<MediaAnnouncement>();
        mediaFormats = new ArrayList<MediaFormat2>();
        mediaParameters = new ArrayList<MediaParameter>();
        extensions = new ArrayList<SdpExtension>();
        tracks = new ArrayList<SDPTrack>();
    }

    /**
     * Hands out 96, 97 and so on up to 127, which is 32 ids in all. The 33rd call finds 128 and
     * throws an Error.
     */
    public int allocateDynamicId() {
        if (nextDynamicId != 128) {
            int id = nextDynamicId;
            nextDynamicId++;
            return id;
        }
        throw new Error("too many dynamic ID requested from the SDP session description object.");
    }

    // Link the announcements with mediaFormats, parameters and other SDP
    // objects into tracks
    public void buildTracks() {
        // Builds one track per announcement, in the order the announcements were added.
        for (Iterator announcementIterator = announcements.iterator(); announcementIterator.hasNext();) {
            MediaAnnouncement currentMediaAnnouncement = (MediaAnnouncement) announcementIterator.next();

            SDPTrack track = new SDPTrack();
            track.setSession(this);
            track.announcement = currentMediaAnnouncement;

            // take the control value if it is the first attribute
            Iterator itor = currentMediaAnnouncement.attributes.entrySet().iterator();
            // The attributes map is a HashMap, so "first" means whichever entry iteration yields
            // first, not the first one parsed. A control value is taken only when that entry's key
            // is "control".
            if (itor.hasNext()) {
                Map.Entry entry = (Map.Entry) itor.next();
                String key = (String) entry.getKey();
                if (key.equals("control"))
                    track.controls.add((String) entry.getValue());
            }

            boolean mediaFormatFound = false;
            boolean isMPEG4GENERIC = false;
            MediaFormat2 mediaFormat4MPEG4 = null;

            for (Iterator<MediaFormat2> iterator = mediaFormats.iterator(); iterator.hasNext();) {
                MediaFormat2 mediaFormat = iterator.next();
                // Matches by string equality between the rtpmap payload type and the
                // announcement's format. For example, "m=video 0 RTP/AVP 96" matches "a=rtpmap:96
                // H264/90000". The first match wins.
                if (mediaFormat.payloadType.equals(currentMediaAnnouncement.format)) {
                    track.format = mediaFormat;
                    mediaFormatFound = true;
                    break;
                }
            }

            // Without an exact match, the first MPEG4-GENERIC format is used through a copy
            // rebuilt from toFormatString, so the mode rename below changes only this track. If
            // there is no such format, track.format stays null.
            if (!mediaFormatFound) {
                isMPEG4GENERIC = true;
                for (Iterator iterator = mediaFormats.iterator(); iterator.hasNext();) {
                    MediaFormat2 mediaFormat = (MediaFormat2) iterator.next();
                    if (mediaFormat.encodingName.equalsIgnoreCase("MPEG4-GENERIC")) {
                        mediaFormat4MPEG4 = new MediaFormat2(mediaFormat.toFormatString());
                        track.format = mediaFormat4MPEG4;
                        break;
                    }
                }
            }

            // link a media parameters with this track
            for (Iterator defIter = mediaParameters.iterator(); defIter.hasNext();) {
                MediaParameter mediaParameters = (MediaParameter) defIter.next();
                // Matches fmtp entries by formatId. The loop does not break, so if several entries
                // match, the last one wins.
                if (mediaParameters.formatId.equals(currentMediaAnnouncement.format)) {
                    track.parameters = mediaParameters;

                    // OK, this is a media for MPEG4-GENERIC format. Now we
                    // parse the parameters section
                    // and extract the encoding algorithm from the "mode"
                    // parameter (if available)
                    if (isMPEG4GENERIC && mediaFormat4MPEG4 != null) {
                        // Only the copied MPEG4-GENERIC format is renamed. For example,
                        // mode=AAC-hbr sets encodingName to "AAC-hbr".
                        MediaFormat2 mediaFormat = track.format;
                        if (track.parameters.parameters.containsKey("mode")) {
                            mediaFormat.encodingName = track.parameters.parameters.get("mode");
                        }
                    }
                }
            }

            // If we did not find a parameter for the track, we create a dummy
            // empty parameter
            if (track.parameters == null) {
                // The placeholder has an empty map. buildTrackSection skips it, and its own
                // toString returns an empty string.
                track.parameters = new MediaParameter();
                track.parameters.formatId = currentMediaAnnouncement.format;
            }

            tracks.add(track);
        }
    }

    // Adds an announcement to the collection
    public void addAnnouncement(MediaAnnouncement announcement) {
        // The flags are set only here, so announcements installed through setAnnouncements do not
        // affect hasVideo or hasAudio.
        if (announcement.mediaType.equals(VIDEO_MEDIA)) {
            hasVideoFlag = true;
        }
        if (announcement.mediaType.equals(AUDIO_MEDIA)) {
            hasAudioFlag = true;
        }
        announcements.add(announcement);
    }

    public boolean hasVideo() {
        return hasVideoFlag;
    }

    public boolean hasAudio() {
        return hasAudioFlag;
    }

    public void addMediaParameter(MediaParameter mediaParameter) {
        mediaParameters.add(mediaParameter);
    }

    public void addMediaFormat(MediaFormat2 mediaFormat) {
        mediaFormats.add(mediaFormat);
    }

    public String toString() {
        return buildHeader() + buildTrackSection();
    }

    public String buildHeader() {
        String descr = "";
        descr = descr.concat("v=" + version + " \r\n");
        descr = descr.concat("s=" + sessionName + " \r\n");
        descr = descr.concat("c=" + connectionInfo + "\r\n");
        descr = descr.concat("b=as:" + bandwidth + "\r\n");

        Iterator<Map.Entry<String, String>> attributeIt = this.attributes.entrySet().iterator();
        while (attributeIt.hasNext()) {
            Map.Entry<String, String> pair = attributeIt.next();
            descr = descr.concat("a=" + pair.getKey().toString() + ":" + pair.getValue().toString() + "\r\n");
        }
        // The "t=0 0" and "a=control:*" lines are written only inside this branch. The pairs share
        // one line; for example, a map holding width=640 gives "a=metadata:width=640;".
        if (metadata != null) {
            descr = descr.concat("a=metadata:");
            Iterator<Map.Entry<Object, Object>> metaIt = metadata.entrySet().iterator();
            while (metaIt.hasNext()) {
                Map.Entry<Object, Object> pair = metaIt.next();
                descr = descr.concat(pair.getKey().toString() + "=" + pair.getValue().toString() + ";");
            }
            descr = descr.concat("\r\n" + "t=0 0" + "\r\n" + "a=control:*" + "\r\n");
        }
        return descr;
    }

    public String buildTrackSection() {
        String descr = "";
        for (Iterator iterator = tracks.iterator(); iterator.hasNext();) {
            SDPTrack track = (SDPTrack) iterator.next();
            // A track with no announcement contributes nothing to the output.
            if (track.announcement != null) {
                descr = descr.concat(track.announcement.toString() + " \r\n");
                if (track.format != null)
                    descr = descr.concat(track.format.toString() + " \r\n");
                // Skips the empty placeholder parameters that buildTracks creates for tracks
                // without an fmtp match.
                if (track.parameters != null && track.parameters.parameters.size() > 0)
                    descr = descr.concat(track.parameters.toString() + " \r\n");

                for (Iterator itor = track.announcement.attributes.entrySet().iterator(); itor.hasNext();) {
                    Map.Entry entry = (Map.Entry) itor.next();
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // A control value taken into the track's controls is written with them below.
                    if (key.equals("control") && track.controls.contains(value))
                        continue;
                    descr = descr.concat("a=" + key + ":" + value + "\r\n");
                }

                if (track.controls != null) {
                    // Control lines come after the other attributes, so a control value taken in
                    // buildTracks moves to the end of its section.
                    for (Iterator controlIterator = track.controls.iterator(); controlIterator.hasNext();) {
                        String control = (String) controlIterator.next();
                        descr = descr.concat("a=control:" + control + "\r\n");
                    }
                }

            }
        }
        return descr;
    }

    public List<MediaAnnouncement> getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(List<MediaAnnouncement> announcements) {
        // Replaces the list without updating the video and audio flags or any tracks already
        // built.
        this.announcements = announcements;
    }

    /**
     * The extension is also attached to the most recently added announcement. Before any
     * announcement exists, only the session list keeps it.
     */
    public void addExtension(SdpExtension extension) {
        extensions.add(extension);
        if (announcements.size() > 0)
            announcements.get(announcements.size() - 1).addExtension(extension);
    }

    public void setMetadata(Map<Object, Object> metadata) {
        this.metadata = metadata;
    }

    public Map<Object, Object> getMetadata() {
        return metadata;
    }
}
