/*
 * Part of the STAND-IN for the native engine: one TCP connection to the streaming server. It sends
 * RTSP requests and waits for their answers, writes queued interleaved frames from a sender thread,
 * reads what the server pushes (frames, relayed calls, shared-object answers) on a reader thread,
 * and keeps the counters that stats, debug text and bitrate are made from.
 */
package com.veldano.streaming;

import com.veldano.standin.RealClock;
import com.veldano.standin.server.Rtsp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class EngineSession {

    static final int SOCKET_BUFFER = 64 * 1024;

    /** What the server pushes to this connection. */
    interface Listener {
        default void onFrame(byte[] frame) {
        }

        void onRpc(String method, String parameters);

        /** The connection ended without close() being called. */
        void onLost(String reason);
    }

    final String base;
    private final Socket socket;
    private final OutputStream out;
    private final Listener listener;
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<Integer, CompletableFuture<Rtsp.Message>> pending = new ConcurrentHashMap<>();
    private final LinkedBlockingDeque<byte[]> queue = new LinkedBlockingDeque<>();
    private volatile boolean closed;
    private volatile boolean sending;
    final long startNanos = RealClock.nanos();
    final AtomicLong packetsSent = new AtomicLong();
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong packetsReceived = new AtomicLong();
    final AtomicLong bytesReceived = new AtomicLong();

    private EngineSession(Socket socket, String base, Listener listener) throws IOException {
        this.socket = socket;
        this.base = base;
        this.out = socket.getOutputStream();
        this.listener = listener;
        Thread reader = new Thread(this::read, "stand-in engine reader");
        reader.setDaemon(true);
        reader.start();
    }

    static EngineSession open(String host, int port, String path, Listener listener) throws IOException {
        Socket socket = new Socket();
        socket.setSendBufferSize(SOCKET_BUFFER);
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), 5000);
        return new EngineSession(socket, "rtsp://" + host + ":" + port + "/" + path, listener);
    }

    /** Sends a request and waits for its answer. */
    Rtsp.Message request(String method, String url, String body, String... headers) throws IOException {
        int cseq = sequence.incrementAndGet();
        CompletableFuture<Rtsp.Message> answer = new CompletableFuture<>();
        pending.put(cseq, answer);
        Rtsp.write(out, method + " " + url + " RTSP/1.0", cseq, body, headers);
        return await(answer);
    }

    /** Sends a request written elsewhere (it carries no CSeq, so its answer has CSeq 0). */
    Rtsp.Message requestAsWritten(String request) throws IOException {
        CompletableFuture<Rtsp.Message> answer = new CompletableFuture<>();
        pending.put(0, answer);
        byte[] bytes = request.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        Rtsp.writeRaw(out, bytes, 0, bytes.length);
        return await(answer);
    }

    /** Sends a SET_PARAMETER of the given type without waiting for its answer. */
    void post(String type, String body) {
        try {
            Rtsp.write(out, "SET_PARAMETER " + base + " RTSP/1.0", sequence.incrementAndGet(), body, "Content-Type", type);
        } catch (IOException e) {
            lost("send failed: " + e.getMessage());
        }
    }

    private Rtsp.Message await(CompletableFuture<Rtsp.Message> answer) throws IOException {
        try {
            return answer.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IOException("no answer from the server", e);
        }
    }

    static void expectOk(Rtsp.Message answer) throws IOException {
        if (answer.status() != 200) {
            throw new IOException(answer.line);
        }
    }

    /** Starts the sender thread that writes queued frames as they are. */
    void startSending() {
        sending = true;
        Thread sender = new Thread(() -> {
            try {
                while (!closed) {
                    byte[] frame = queue.poll(50, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        Rtsp.writeRaw(out, frame, 0, frame.length);
                        packetsSent.incrementAndGet();
                        bytesSent.addAndGet(frame.length);
                    }
                }
            } catch (IOException e) {
                lost("send failed: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "stand-in engine sender");
        sender.setDaemon(true);
        sender.start();
    }

    /** Queues one interleaved frame; its length comes from its own header. */
    void queue(byte[] buffer) {
        if (sending && !closed) {
            queue.add(Arrays.copyOf(buffer, 4 + ((buffer[2] & 0xff) << 8 | (buffer[3] & 0xff))));
        }
    }

    int queuedFrames() {
        return queue.size();
    }

    void clearQueue() {
        queue.clear();
    }

    /** The media time still queued: per channel, newest less oldest RTP timestamp over its clock. */
    double queuedSeconds(Map<Integer, Integer> clockRates) {
        Map<Integer, long[]> range = new HashMap<>();
        for (byte[] frame : queue) {
            long timestamp = (frame[8] & 0xffL) << 24 | (frame[9] & 0xff) << 16 | (frame[10] & 0xff) << 8 | (frame[11] & 0xff);
            long[] span = range.computeIfAbsent((int) frame[1], c -> new long[] { timestamp, timestamp });
            span[0] = Math.min(span[0], timestamp);
            span[1] = Math.max(span[1], timestamp);
        }
        double seconds = 0;
        for (Map.Entry<Integer, long[]> channel : range.entrySet()) {
            Integer clock = clockRates.get(channel.getKey());
            if (clock != null && clock > 0) {
                seconds = Math.max(seconds, (channel.getValue()[1] - channel.getValue()[0]) / (double) clock);
            }
        }
        return seconds;
    }

    /** Waits (at most the given time) until the sender has written everything queued. */
    void flush(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!queue.isEmpty() && !closed && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Bits per second sent and received since the session opened. */
    double bitrate() {
        double seconds = Math.max(1e-3, (RealClock.nanos() - startNanos) / 1e9);
        return (bytesSent.get() + bytesReceived.get()) * 8 / seconds;
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    boolean isClosed() {
        return closed;
    }

    private void lost(String reason) {
        if (!closed) {
            close();
            listener.onLost(reason);
        }
    }

    private void read() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            for (Object message = Rtsp.read(in); message != null; message = Rtsp.read(in)) {
                if (message instanceof byte[]) {
                    byte[] frame = (byte[]) message;
                    packetsReceived.incrementAndGet();
                    bytesReceived.addAndGet(frame.length);
                    listener.onFrame(frame);
                    continue;
                }
                Rtsp.Message m = (Rtsp.Message) message;
                if (m.isResponse()) {
                    CompletableFuture<Rtsp.Message> answer = pending.remove(m.cseq());
                    if (answer != null) {
                        answer.complete(m);
                    }
                } else if (Rtsp.RPC.equals(m.header("Content-Type"))) {
                    String text = m.text();
                    int split = text.indexOf('\n');
                    listener.onRpc(text.substring(0, split), text.substring(split + 1));
                } else if (Rtsp.SHARED_OBJECT.equals(m.header("Content-Type"))) {
                    R5Connection.so_cb(m.header("Callback"), m.text());
                }
            }
            lost("closed by the server");
        } catch (IOException e) {
            lost(e.getMessage());
        }
    }

    /** What the engine needs from an SDP: tracks in order, their clocks, and the metadata line. */
    static final class Sdp {
        final List<String> media = new ArrayList<>();
        final List<String> controls = new ArrayList<>();
        final Map<Integer, Integer> clockByChannel = new HashMap<>();
        final Map<String, String> metadata = new LinkedHashMap<>();

        Sdp(String text) {
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("m=")) {
                    media.add(line.substring(2).split(" ")[0]);
                } else if (line.startsWith("a=rtpmap:") && !media.isEmpty()) {
                    String[] encoding = line.split(" ")[1].split("/");
                    clockByChannel.put(2 * (media.size() - 1), Integer.parseInt(encoding[1]));
                } else if (line.startsWith("a=control:") && !media.isEmpty() && controls.size() < media.size()) {
                    controls.add(line.substring("a=control:".length()));
                } else if (line.startsWith("a=metadata:")) {
                    for (String pair : line.substring("a=metadata:".length()).split(";")) {
                        int equals = pair.indexOf('=');
                        if (equals > 0) {
                            metadata.put(pair.substring(0, equals), pair.substring(equals + 1));
                        }
                    }
                }
            }
        }

        String mediaOf(int channel) {
            int track = channel / 2;
            return track < media.size() ? media.get(track) : "";
        }

        int metadataInt(String key, int index, int fallback) {
            try {
                return Integer.parseInt(metadata.get(key).split(",")[index].trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }
}
