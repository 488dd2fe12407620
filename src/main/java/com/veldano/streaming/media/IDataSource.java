package com.veldano.streaming.media;

import com.veldano.streaming.core.SDPTrack;

/**
 * A producer of encoded media for one SDP track.
 */
public interface IDataSource {

    String getName();

    /**
     * May be null until the source has built its track; callers wait for it.
     */
    SDPTrack getSDPTrack();

    void setSDPTrack(SDPTrack track);
}
