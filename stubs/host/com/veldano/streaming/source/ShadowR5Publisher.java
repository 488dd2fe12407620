/*
 * STAND-IN for the native engine behind R5Publisher's native methods: remote calls go over the
 * stream's connection, and the engine names itself.
 */
package com.veldano.streaming.source;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.ShadowR5Stream;
import com.veldano.streaming.event.R5RemoteCallContainer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(R5Publisher.class)
public class ShadowR5Publisher {

    @Implementation
    protected void send(R5Stream stream, R5RemoteCallContainer call) {
        ShadowR5Stream.send(stream, call);
    }

    @Implementation
    protected String getProVersion() {
        return ShadowR5Stream.VERSION;
    }
}
