/*
 * Part of the STAND-IN for the streaming server and the native engine: the RTSP subset both speak.
 * Text messages carry CSeq and Content-Length; an interleaved frame is '$', a channel byte, a
 * 16-bit big-endian length and that many bytes.
 */
package com.veldano.standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Rtsp {

    public static final String RPC = "application/x-rpc";
    public static final String SHARED_OBJECT = "application/x-shared-object";
    public static final String LICENSE = "application/x-license";
    public static final String SWITCH = "application/x-switch";

    private Rtsp() {
    }

    /** A text request or response. */
    public static final class Message {
        public final String line;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        Message(String line) {
            this.line = line;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public int cseq() {
            String cseq = header("CSeq");
            return cseq == null ? 0 : Integer.parseInt(cseq.trim());
        }

        public boolean isResponse() {
            return line.startsWith("RTSP/");
        }

        public int status() {
            return Integer.parseInt(line.split(" ")[1]);
        }

        public String method() {
            return line.split(" ")[0];
        }

        /** The path of the request URL: "context/stream[/control]". */
        public String path() {
            String url = line.split(" ")[1];
            int start = url.indexOf("//") >= 0 ? url.indexOf('/', url.indexOf("//") + 2) : 0;
            return start < 0 ? "" : url.substring(start + 1);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Reads one message: a Message, or an interleaved frame as its whole bytes; null at the end. */
    public static Object read(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        if (first == '$') {
            int channel = in.readUnsignedByte();
            int length = in.readUnsignedShort();
            byte[] frame = new byte[4 + length];
            frame[0] = '$';
            frame[1] = (byte) channel;
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
            in.readFully(frame, 4, length);
            return frame;
        }
        Message message = new Message((char) first + line(in));
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            message.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        String length = message.header("Content-Length");
        if (length != null) {
            message.body = new byte[Integer.parseInt(length)];
            in.readFully(message.body);
        }
        return message;
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                bytes.write(b);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Writes a text message; headers are name, value pairs. */
    public static void write(OutputStream out, String line, int cseq, String body, String... headers) throws IOException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder(line).append("\r\nCSeq: ").append(cseq).append("\r\n");
        for (int i = 0; i < headers.length; i += 2) {
            text.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        }
        text.append("Content-Length: ").append(content.length).append("\r\n\r\n");
        synchronized (out) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        }
    }

    /** Writes bytes that are already a whole message or frame. */
    public static void writeRaw(OutputStream out, byte[] bytes, int offset, int length) throws IOException {
        synchronized (out) {
            out.write(bytes, offset, length);
            out.flush();
        }
    }
}
