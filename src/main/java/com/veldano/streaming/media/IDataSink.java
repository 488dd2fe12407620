package com.veldano.streaming.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives encoded media from the sources, grouped by the frame or sample it belongs to.
 */
public interface IDataSink {

    void write(PacketDataGroup group);

    void audioCodecReady();

    void videoCodecReady();

    void cameraReady();

    void updateStreamMeta();

    boolean networkIsReady();

    /**
     * The packets of one encoded frame or audio sample, in order, with its presentation time.
     */
    class PacketDataGroup {
        public IDataSource source;
        public long timeUS;
        /**
         * Starts empty; a source appends the packets of its frame in order.
         */
        public List<PacketData> packets = new ArrayList<PacketData>();
        /**
         * False until setKey is called.
         */
        private boolean keyFrame;

        public boolean isKeyFrame() {
            return keyFrame;
        }

        public void setKey(boolean key) {
            keyFrame = key;
        }
    }

    /**
     * One payload as it goes into an RTP packet.
     */
    class PacketData {
        public byte[] outData;
    }
}
