/*
 * STAND-IN for the streaming server (RTSP with interleaved RTP over TCP). Streams by context and
 * name: one publisher, any subscribers. It forwards the publisher's frames unchanged, relays remote
 * calls between a stream's publisher (or data-only stream) and its subscribers, keeps shared
 * objects, moves a subscriber on switch, writes record and append streams to <name>.rtp in its
 * record folder, and refuses every licence request. Start it in-process, or with
 * `mvn -q test-compile exec:java@server -Dserver.port=8554`, which also starts the BandwidthApp.
 */
package com.veldano.standin.server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamServer implements Closeable {

    /** Small socket buffers, so a server that stops reading soon holds the publisher back. */
    static final int SOCKET_BUFFER = 64 * 1024;
    static final int MAX_KEPT_FRAMES = 20000;

    private final ServerSocket serverSocket;
    private final File recordDirectory;
    private final Map<String, Stream> live = new ConcurrentHashMap<>();
    private final Map<String, Stream> byName = new ConcurrentHashMap<>();
    private final Map<String, SharedObject> sharedObjects = new ConcurrentHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private volatile boolean holdReading;

    public StreamServer(int port, File recordDirectory) throws IOException {
        this.recordDirectory = recordDirectory;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.setReceiveBufferSize(SOCKET_BUFFER);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8554;
        StreamServer server = new StreamServer(port, new File("recordings")).start();
        new BandwidthApp();
        System.out.println("Stream server stand-in listening on " + server.getPort() + "; recordings in " + server.recordDirectory.getAbsolutePath()
                + "; bandwidth detection on " + BandwidthApp.PORT + BandwidthApp.PATH);
        Thread.currentThread().join();
    }

    public StreamServer start() {
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    Client client = new Client(socket);
                    clients.add(client);
                    Thread thread = new Thread(client, "stand-in server client");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** While held, the server reads nothing from its clients, so what they send waits. */
    public void setHoldReading(boolean hold) {
        holdReading = hold;
    }

    /** The latest stream published under this name (live or ended), or null. */
    public Stream stream(String name) {
        return byName.get(name);
    }

    public File recordFile(String name) {
        return new File(recordDirectory, name + ".rtp");
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Client client : clients) {
            client.socket.close();
        }
    }

    /** A stream as the server saw it: its SDP, record type, frames and relayed calls. */
    public static final class Stream {
        public final String key;
        public volatile String sdp = "";
        public volatile String recordType;
        public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        /** "method\nparameters" of each call the server relayed on this stream. */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public volatile boolean ended;
        final List<Client> subscribers = new CopyOnWriteArrayList<>();
        volatile Client publisher;
        OutputStream record;

        Stream(String key) {
            this.key = key;
        }

        public int subscriberCount() {
            return subscribers.size();
        }
    }

    private static final class SharedObject {
        final JSONObject properties = new JSONObject();
        final Set<Client> clients = ConcurrentHashMap.newKeySet();
    }

    final class Client implements Runnable {
        final Socket socket;
        final OutputStream out;
        Stream publishing;
        Stream subscribed;
        int pushSequence;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    while (holdReading) {
                        Thread.sleep(5);
                    }
                    Object message = Rtsp.read(in);
                    if (message == null) {
                        break;
                    } else if (message instanceof byte[]) {
                        frame((byte[]) message);
                    } else {
                        handle((Rtsp.Message) message);
                    }
                }
            } catch (IOException | InterruptedException | JSONException e) {
                // the client went away
            } finally {
                endPublishing();
                unsubscribe();
                for (SharedObject object : sharedObjects.values()) {
                    object.clients.remove(this);
                }
                clients.remove(this);
            }
        }

        private void frame(byte[] frame) throws IOException {
            Stream stream = publishing;
            if (stream == null) {
                return;
            }
            if (stream.frames.size() < MAX_KEPT_FRAMES) {
                stream.frames.add(frame);
            }
            if (stream.record != null) {
                stream.record.write(frame);
            }
            for (Client subscriber : stream.subscribers) {
                subscriber.send(frame);
            }
        }

        void send(byte[] frame) {
            try {
                Rtsp.writeRaw(out, frame, 0, frame.length);
            } catch (IOException e) {
                unsubscribe();
            }
        }

        void push(String type, String body, String... headers) {
            String[] all = new String[headers.length + 2];
            all[0] = "Content-Type";
            all[1] = type;
            System.arraycopy(headers, 0, all, 2, headers.length);
            try {
                Rtsp.write(out, "SET_PARAMETER rtsp://stand-in/ RTSP/1.0", ++pushSequence, body, all);
            } catch (IOException e) {
                // gone; its reader cleans up
            }
        }

        private void reply(Rtsp.Message request, String status, String body, String... headers) throws IOException {
            Rtsp.write(out, "RTSP/1.0 " + status, request.cseq(), body, headers);
        }

        private void handle(Rtsp.Message request) throws IOException, JSONException {
            String path = request.path();
            switch (request.method()) {
            case "OPTIONS":
            case "SETUP":
                reply(request, "200 OK", null);
                break;
            case "ANNOUNCE": {
                if (live.containsKey(path)) {
                    reply(request, "409 Conflict", null);
                    break;
                }
                Stream stream = new Stream(path);
                stream.sdp = request.text();
                stream.publisher = this;
                publishing = stream;
                live.put(path, stream);
                byName.put(path.substring(path.lastIndexOf('/') + 1), stream);
                reply(request, "200 OK", null);
                break;
            }
            case "RECORD": {
                String type = request.header("Record-Type");
                publishing.recordType = type;
                if ("record".equals(type) || "append".equals(type)) {
                    recordDirectory.mkdirs();
                    publishing.record = new FileOutputStream(recordFile(path.substring(path.lastIndexOf('/') + 1)), "append".equals(type));
                }
                reply(request, "200 OK", null);
                break;
            }
            case "DESCRIBE": {
                Stream stream = live.get(path);
                if (stream == null) {
                    reply(request, "404 Not Found", null);
                } else {
                    reply(request, "200 OK", stream.sdp, "Content-Type", "application/sdp");
                }
                break;
            }
            case "PLAY": {
                Stream stream = live.get(path);
                if (stream == null) {
                    reply(request, "404 Not Found", null);
                } else {
                    subscribed = stream;
                    stream.subscribers.add(this);
                    reply(request, "200 OK", null);
                }
                break;
            }
            case "TEARDOWN":
                endPublishing();
                unsubscribe();
                reply(request, "200 OK", null);
                break;
            case "SET_PARAMETER":
                setParameter(request);
                break;
            default:
                reply(request, "501 Not Implemented", null);
            }
        }

        private void setParameter(Rtsp.Message request) throws IOException, JSONException {
            String type = String.valueOf(request.header("Content-Type"));
            switch (type) {
            case Rtsp.LICENSE:
                reply(request, "403 Forbidden", "licence refused by the stand-in server");
                return;
            case Rtsp.RPC: {
                Stream stream = publishing != null ? publishing : subscribed;
                if (stream != null) {
                    stream.calls.add(request.text());
                    if (stream.publisher == this) {
                        for (Client subscriber : stream.subscribers) {
                            subscriber.push(Rtsp.RPC, request.text());
                        }
                    } else if (stream.publisher != null) {
                        stream.publisher.push(Rtsp.RPC, request.text());
                    }
                }
                break;
            }
            case Rtsp.SHARED_OBJECT:
                sharedObject(request.text());
                break;
            case Rtsp.SWITCH: {
                Stream target = live.get(request.text());
                if (target == null || subscribed == null) {
                    reply(request, "404 Not Found", null);
                    return;
                }
                unsubscribe();
                subscribed = target;
                target.subscribers.add(this);
                break;
            }
            default:
                reply(request, "415 Unsupported Media Type", null);
                return;
            }
            reply(request, "200 OK", null);
        }

        private void sharedObject(String payload) throws JSONException {
            JSONObject call = new JSONObject(payload);
            String operation = call.keys().next();
            JSONObject args = call.getJSONObject(operation);
            String name = args.getString("name");
            SharedObject object = sharedObjects.computeIfAbsent(name, n -> new SharedObject());
            JSONObject data = new JSONObject().put("name", name);
            switch (operation) {
            case "sharedObjectGetRemote":
                soPush(this, "sharedObjectGetRemote", data.put("message", "acquired"));
                break;
            case "sharedObjectConnect":
                object.clients.add(this);
                synchronized (object) {
                    data.put("value", new JSONObject(object.properties.toString()));
                }
                soPush(this, "onSharedObjectConnect", data);
                break;
            case "sharedObjectSetProperty": {
                String key = args.getString("key");
                Object value = args.get("value");
                synchronized (object) {
                    object.properties.put(key, value);
                }
                JSONObject event = new JSONObject().put("subtype", 4).put("attribute", key).put("value", value);
                for (Client client : object.clients) {
                    if (client != this) {
                        soPush(client, "onSharedObject", new JSONObject(data.toString()).put("events", new JSONArray().put(event)));
                    }
                }
                break;
            }
            case "sharedObjectSend": {
                JSONObject event = new JSONObject().put("subtype", 6).put("method", args.getString("call")).put("value", args.getJSONArray("params"));
                for (Client client : object.clients) {
                    soPush(client, "onSharedObject", new JSONObject(data.toString()).put("events", new JSONArray().put(event)));
                }
                break;
            }
            case "sharedObjectClose":
                object.clients.remove(this);
                break;
            default:
                break;
            }
        }

        private void soPush(Client client, String callback, JSONObject data) throws JSONException {
            client.push(Rtsp.SHARED_OBJECT, new JSONObject().put("data", data).toString(), "Callback", callback);
        }

        private void endPublishing() {
            Stream stream = publishing;
            if (stream == null) {
                return;
            }
            publishing = null;
            stream.ended = true;
            live.remove(stream.key, stream);
            if (stream.record != null) {
                try {
                    stream.record.close();
                } catch (IOException e) {
                    // nothing more to write
                }
            }
        }

        private void unsubscribe() {
            if (subscribed != null) {
                subscribed.subscribers.remove(this);
                subscribed = null;
            }
        }
    }
}
