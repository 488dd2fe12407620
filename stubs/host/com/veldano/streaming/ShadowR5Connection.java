/*
 * STAND-IN for the native engine behind R5Connection's native methods: the plain connection
 * (connect/disconnect), remote calls and shared-object messages over the connection of the given
 * scope (a stream's, else the data-only stream's or the plain one), switchStream, the data-only
 * stream (a connection with no media), the SRTP key check and the data licence check, which the
 * server stand-in always refuses. A data-only stream has no media to show it is up, so its licence
 * is asked with the engine's first keep-alive, a second after it connects.
 */
package com.veldano.streaming;

import android.util.Base64;

import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.standin.server.Rtsp;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(R5Connection.class)
public class ShadowR5Connection {

    static final long KEEP_ALIVE_MILLIS = 1000;
    /** Every SRTP key offered to the engine, in order. */
    public static final List<String> offeredKeys = new CopyOnWriteArrayList<>();

    @RealObject
    private R5Connection connection;
    private volatile EngineSession plain;
    private volatile EngineSession data;
    private boolean licencePending;
    private boolean up;

    private final EngineSession.Listener listener = new EngineSession.Listener() {
        @Override
        public void onRpc(String method, String parameters) {
            connection.onRPCCallback(method, parameters);
        }

        @Override
        public void onLost(String reason) {
            if (data != null) {
                data = null;
                connection.onConfigurationStatus(R5ConnectionEvent.ERROR.value(), reason);
                connection.onConfigurationStatus(R5ConnectionEvent.CLOSE.value(), reason);
            } else {
                plain = null;
                connection.onConnectionEvent(R5ConnectionEvent.DISCONNECTED.value());
            }
        }
    };

    private EngineSession session(Object scope) {
        if (scope instanceof R5Stream) {
            return ShadowR5Stream.sessionOf((R5Stream) scope);
        }
        return data != null ? data : plain;
    }

    @Implementation
    protected void connect(int protocol, String host, int port, String context, String name) {
        try {
            EngineSession opened = EngineSession.open(host, port, context, listener);
            EngineSession.expectOk(opened.request("OPTIONS", opened.base, null));
            plain = opened;
            connection.onConnectionEvent(R5ConnectionEvent.CONNECTED.value());
        } catch (IOException e) {
            connection.onConnectionEvent(R5ConnectionEvent.ERROR.value());
        }
    }

    @Implementation
    public void disconnect() {
        EngineSession current = plain;
        plain = null;
        if (current != null) {
            current.close();
            connection.onConnectionEvent(R5ConnectionEvent.DISCONNECTED.value());
        }
    }

    @Implementation
    protected void call(Object scope, R5RemoteCallContainer call) {
        ShadowR5Stream.sendCall(session(scope), call);
    }

    @Implementation
    protected void sharedObjectSend(Object scope, R5RemoteCallContainer call) {
        EngineSession session = session(scope);
        if (session != null) {
            session.post(Rtsp.SHARED_OBJECT, call.serializeParameters());
        }
    }

    @Implementation
    protected void switchStreamSend(R5Stream stream, String streamPath) throws IOException {
        ((ShadowR5Stream) Shadow.extract(stream)).switchTo(streamPath);
    }

    @Implementation
    protected void startDataStream(R5Stream.StreamConfiguration config) {
        try {
            EngineSession opened = EngineSession.open(config.domain, config.port, config.context_path + "/" + config.stream_name, listener);
            EngineSession.expectOk(opened.request("ANNOUNCE", opened.base, "", "Content-Type", "application/sdp"));
            EngineSession.expectOk(opened.request("RECORD", opened.base, null, "Record-Type", "live"));
            synchronized (this) {
                up = false;
                data = opened;
            }
        } catch (IOException e) {
            connection.onConfigurationStatus(R5ConnectionEvent.ERROR.value(), "Could not start the data stream: " + e.getMessage());
            connection.onConfigurationStatus(R5ConnectionEvent.CLOSE.value(), "Could not start the data stream");
            return;
        }
        connection.onConfigurationStatus(R5ConnectionEvent.CONNECTED.value(), "Connected");
        new Thread(() -> {
            try {
                Thread.sleep(KEEP_ALIVE_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                up = true;
            }
            askLicence();
        }, "stand-in engine keep-alive").start();
    }

    @Implementation
    protected void stopDataStream() {
        EngineSession current = data;
        data = null;
        if (current != null) {
            current.close();
        }
    }

    @Implementation
    protected void validateDataSdkLicense(String bundleIdentifier, String licenseKey) {
        synchronized (this) {
            licencePending = true;
        }
        askLicence();
    }

    private void askLicence() {
        EngineSession current;
        synchronized (this) {
            current = data;
            if (!licencePending || current == null || !up) {
                return;
            }
            licencePending = false;
        }
        int valid;
        try {
            valid = current.request("SET_PARAMETER", current.base, "data", "Content-Type", Rtsp.LICENSE).status() == 200 ? 1 : 0;
        } catch (IOException e) {
            valid = 0;
        }
        connection.onSdkLicenseVerificationConnection(valid);
    }

    /** Accepts a packed key "[modulus,exponent,private exponent]" of three base64 parts. */
    @Implementation
    protected int setSRTPKey(String key) {
        offeredKeys.add(String.valueOf(key));
        if (key == null || !key.startsWith("[") || !key.endsWith("]")) {
            return 0;
        }
        String[] parts = key.substring(1, key.length() - 1).split(",", -1);
        if (parts.length != 3) {
            return 0;
        }
        try {
            for (String part : parts) {
                if (part.isEmpty() || Base64.decode(part, Base64.NO_WRAP).length == 0) {
                    return 0;
                }
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return 1;
    }
}
