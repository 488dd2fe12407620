/*
 * Tests remote calls, metadata, data-only streams, stream switching, shared objects and SRTP key
 * offers between connections to the Streams server. Client stores every call it receives as
 * "method:argument", so tests can wait on a prefix or an exact string. publisher and subscriber
 * build Streams helpers and add them to started, and tearDown stops each one. subscriber copies
 * the publisher's feed, so waiting on the subscriber keeps the publisher sending frames. logged
 * searches ShadowLog, which setUp clears so log lines from earlier tests cannot match.
 */
package com.veldano.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.standin.device.DeviceStandIns;
import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5RemoteCallContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** Records each call it gets as "method:argument". */
    public static class Client {
        /**
         * A CopyOnWriteArrayList lets the waits read it while incoming calls add to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void hello(String parameters) {
            calls.add("hello:" + parameters);
        }

        public void onMetaData(String parameters) {
            calls.add("onMetaData:" + parameters);
        }

        public void ping(String parameters) {
            calls.add("ping:" + parameters);
        }

        /**
         * The only method that takes a map; its string form, such as "{k=v}", is what the
         * data-only test looks for.
         */
        public void pong(HashMap<String, String> parameters) {
            calls.add("pong:" + parameters);
        }

        public void onSharedObjectConnect(JSONObject data) {
            calls.add("onSharedObjectConnect:" + data);
        }

        public void onUpdateProperty(JSONObject change) {
            calls.add("onUpdateProperty:" + change);
        }

        public void onChat(JSONObject message) {
            calls.add("onChat:" + message);
        }

        boolean got(String prefix) {
            return calls.stream().anyMatch(call -> call.startsWith(prefix));
        }
    }

    private final List<Streams> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Streams.setUp();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        for (Streams streams : started) {
            streams.stop();
        }
    }

    private Streams publisher(String name) {
        // Publishes live with the camera and microphone attached by withDevices, and registers the
        // helper for tearDown.
        Streams publisher = new Streams().withDevices().publish(name, R5Stream.RecordType.Live);
        started.add(publisher);
        return publisher;
    }

    private Streams subscriber(String name, Streams feeding) {
        Streams subscriber = new Streams();
        started.add(subscriber);
        // Sharing the feed means waiting on the subscriber also drives the publisher's camera.
        subscriber.feed = feeding.feed;
        subscriber.stream.client = new Client();
        subscriber.stream.play(name);
        // Returns only after START_STREAMING, so later calls find the subscriber playing.
        subscriber.await(() -> subscriber.events.contains(R5ConnectionEvent.START_STREAMING));
        return subscriber;
    }

    private static Client client(R5Stream stream) {
        return (Client) stream.client;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void remoteCallsAndMetadataReachTheSubscribersClient() {
        Streams publisher = publisher("calls");
        Streams subscriber = subscriber("calls", publisher);
        Map<Object, Object> parameters = new HashMap<>();
        parameters.put("a", "1");

        // "missing" has no matching Client method, so the test expects only the R5Stream log line
        // "Failed to call missing".
        publisher.stream.send("hello", parameters);
        publisher.stream.send("missing", parameters);
        publisher.stream.updateStreamMeta();

        Client client = client(subscriber.stream);
        subscriber.await(() -> client.got("hello:") && client.got("onMetaData:") && logged("R5Stream", "Failed to call missing"));
        // A string-typed method receives the map as key=value pairs, each ending in a semicolon.
        assertTrue(client.calls.contains("hello:a=1;"));
        String meta = client.calls.stream().filter(call -> call.startsWith("onMetaData:")).findFirst().get();
        // The metadata must give the mode, orientation and the 320x240 size both as resolution and
        // as separate width and height.
        for (String field : new String[] { "streamingMode=Video/Audio;", "orientation=0;", "resolution=320,240;", "v-width=320;", "v-height=240;" }) {
            assertTrue(meta, meta.contains(field));
        }
    }

    @Test
    public void dataOnlyStreamExchangesCallsUntilItsLicenceIsRefused() {
        R5Configuration configuration = Streams.configuration();
        configuration.setStreamName("data");
        R5Connection data = new R5Connection(configuration);
        List<R5ConnectionEvent> events = new CopyOnWriteArrayList<>();
        data.addListener(events::add);
        Client dataClient = new Client();
        data.client = dataClient;
        data.startDataOnlyStream();
        // This helper has no devices; it is used only to wait and to feed frames until a
        // subscriber exists.
        Streams waiting = new Streams();
        started.add(waiting);
        waiting.await(() -> events.contains(R5ConnectionEvent.CONNECTED));

        Streams subscriber = subscriber("data", waiting);
        Map<Object, Object> ping = new HashMap<>();
        ping.put("n", "1");
        data.call(new R5RemoteCallContainer("ping", ping));
        Map<Object, Object> pong = new HashMap<>();
        // The same map is sent empty and then again after being filled. The client must see both
        // "{}" and "{k=v}", so each call carries the map as it was when sent.
        subscriber.stream.connection.call(new R5RemoteCallContainer("pong", pong));
        pong.put("k", "v");
        subscriber.stream.connection.call(new R5RemoteCallContainer("pong", pong));
        subscriber.await(() -> client(subscriber.stream).calls.contains("ping:n=1;") && dataClient.calls.contains("pong:{k=v}"));
        assertTrue(dataClient.calls.toString(), dataClient.calls.contains("pong:{}"));

        // The licence is refused, so the data connection must report LICENSE_ERROR and become
        // inactive.
        subscriber.await(() -> events.contains(R5ConnectionEvent.LICENSE_ERROR) && !data.isConnectionActive());
        // The server records the data stream's metadata with streamingMode=Empty and no SDP.
        assertTrue(Streams.server.stream("data").calls.contains("onMetaData\nstreamingMode=Empty;"));
        assertTrue(Streams.server.stream("data").sdp.isEmpty());
        subscriber.await(() -> Streams.server.stream("data").ended);

        // A connection whose stream is active refuses a data-only stream.
        subscriber.stream.connection.startDataOnlyStream();
        assertTrue(logged("R5Connection", "Could not start data only stream, a stream is already active on this connection"));
    }

    @Test
    public void switchStreamMovesAPlayingSubscriberToTheOtherStream() {
        Streams one = publisher("one");
        Streams two = new Streams();
        started.add(two);
        two.camera = DeviceStandIns.openCamera();
        two.frame = DeviceStandIns.yv12Frame(320, 240, 0x40);
        two.stream.attachCamera(new com.veldano.streaming.source.R5Camera(two.camera, 320, 240));
        Runnable feedOne = one.feed;
        // Feeding two also feeds one, so both publishers keep sending. The first byte of a frame
        // tells them apart: 0x80 comes from one and 0x40 from two.
        two.feed = () -> {
            feedOne.run();
            org.robolectric.Shadows.shadowOf(two.camera).invokePreviewCallback(two.frame);
        };
        two.publish("two", R5Stream.RecordType.Live);

        // Not playing yet: nothing is sent.
        Streams subscriber = new Streams();
        started.add(subscriber);
        // Before playing, switchStream does nothing, and no "switchStream(" line is logged.
        subscriber.stream.connection.switchStream("live", "two");
        assertFalse(logged("R5Connection", "switchStream("));

        subscriber.feed = two.feed;
        subscriber.stream.client = new Client();
        List<Byte> firstBytes = new CopyOnWriteArrayList<>();
        subscriber.stream.setFrameListener((frame, format, width, height) -> firstBytes.add(((byte[]) frame)[0]));
        subscriber.stream.play("one");
        subscriber.await(() -> firstBytes.contains((byte) 0x80));

        subscriber.stream.connection.switchStream("live", "two");
        two.stream.send("hello", new HashMap<>());
        one.stream.send("ping", new HashMap<>());
        // After the switch, frames and calls from two reach the subscriber, and one's ping must
        // not.
        subscriber.await(() -> firstBytes.contains((byte) 0x40) && client(subscriber.stream).got("hello:"));
        assertFalse(client(subscriber.stream).got("ping:"));
    }

    @Test
    public void sharedObjectsKeepTwoConnectionsInStep() throws Exception {
        Streams publisher = publisher("board");
        Streams subscriber = subscriber("board", publisher);
        Client first = new Client();
        // Both connections join the same shared object "board" while the publisher feeds, so the
        // waits keep frames and the looper moving.
        R5SharedObject a = connect("board", publisher.stream.connection, first, publisher);
        Client second = new Client();
        R5SharedObject b = connect("board", subscriber.stream.connection, second, publisher);

        a.setProperty("color", "red");
        a.send("onChat", new JSONObject().put("text", "hi"));
        publisher.await(() -> second.got("onUpdateProperty:{\"color\":\"red\"}") && second.got("onChat:{\"text\":\"hi\"}"));
        // b's local data follows the property a set.
        assertEquals("red", b.getData().getString("color"));

        b.close();
        Client third = new Client();
        connect("board", subscriber.stream.connection, third, publisher);
        // A client joining after b closed gets the current state, including the red color, in its
        // connect callback.
        assertTrue(third.calls.stream().anyMatch(call -> call.startsWith("onSharedObjectConnect:") && call.contains("\"color\":\"red\"")));
    }

    /**
     * The client is set before connectToSharedObject, so the connect callback reaches it. The wait
     * then runs through the publisher's feed.
     */
    private R5SharedObject connect(String name, R5Connection connection, Client client, Streams feeding) {
        R5SharedObject object = new R5SharedObject(name, connection);
        object.client = client;
        connection.connectToSharedObject(name);
        feeding.await(() -> client.got("onSharedObjectConnect:"));
        return object;
    }

    @Test
    public void srtpConnectionsOfferTheirKeyOnce() {
        R5Configuration configuration = Streams.configuration();
        configuration.setProtocol(R5StreamProtocol.SRTP);
        new R5Connection(configuration);
        // Two SRTP connections are built and one also connects, yet only one key offer is
        // expected. It must be three Base64 values, comma-separated, in brackets.
        new R5Connection(configuration).connect(configuration);

        assertEquals(1, ShadowR5Connection.offeredKeys.size());
        String key = ShadowR5Connection.offeredKeys.get(0);
        assertTrue(key, key.matches("\\[[A-Za-z0-9+/=]+,[A-Za-z0-9+/=]+,[A-Za-z0-9+/=]+\\]"));
    }

    @Test
    public void sharedObjectCallbackRules() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        // Records each shared-object payload in place of sending it, so the test can inspect the
        // JSON.
        R5Connection connection = new R5Connection(Streams.configuration()) {
            @Override
            public void sharedObjectSend(String payload) {
                sent.add(payload);
            }
        };
        R5SharedObject object = new R5SharedObject("rules", connection);
        Client client = new Client();
        object.client = client;
        // The opening every callback JSON shares; each call below completes it differently.
        String data = "{\"data\":{\"name\":\"rules\",";

        // Only a remote object that was acquired (or a success) is connected to.
        R5SharedObject.so_cb("sharedObjectGetRemote", data + "\"message\":\"denied\"}}");
        assertTrue(sent.isEmpty());
        R5SharedObject.so_cb("sharedObjectGetRemote", data + "\"message\":\"Success\"}}");
        assertEquals("{\"sharedObjectConnect\":{\"name\":\"rules\"}}", sent.get(0));

        // Subtype 4 updates a changed or new property, 6 calls a method, others are ignored; an
        // event that fails leaves the rest of its batch.
        R5SharedObject.so_cb("onSharedObjectConnect", data + "\"value\":{\"n\":1}}}");
        // n=1 equals the value from connect, so no update. Subtype 5 is ignored. onChat with an
        // empty array fails and is skipped. m=2 and the second onChat still run, giving the three
        // calls checked below.
        R5SharedObject.so_cb("onSharedObject", data + "\"events\":[{\"subtype\":4,\"attribute\":\"n\",\"value\":1},"
                + "{\"subtype\":5},{\"subtype\":6,\"method\":\"onChat\",\"value\":[]},{\"subtype\":4,\"attribute\":\"m\",\"value\":2},"
                + "{\"subtype\":6,\"method\":\"onChat\",\"value\":[{\"t\":\"x\"}]}]}}");
        assertEquals(2, object.getData().getInt("m"));
        assertEquals(List.of("onSharedObjectConnect:{\"n\":1}", "onUpdateProperty:{\"m\":2}", "onChat:{\"t\":\"x\"}"), client.calls);

        // Under setFPS a change waits, once a key, until its turn or a flush; a remote update of
        // the same key drops it.
        sent.clear();
        // At 1 FPS one update goes out per second; the sleep lets the update thread start before
        // changes are made.
        object.setFPS(1);
        Thread.sleep(100);
        object.setProperty("m", 3);
        object.setProperty("n", 4);
        object.setProperty("m", 5);
        object.setProperty("k", 6);
        // A remote update of k drops the pending local k. m keeps only its last value, 5, as a
        // single entry.
        R5SharedObject.so_cb("onSharedObject", data + "\"events\":[{\"subtype\":4,\"attribute\":\"k\",\"value\":7}]}}");
        assertTrue(sent.isEmpty());
        // Setting 0 flushes what is pending: one payload for m with value 5 and one for n.
        object.setFPS(0);
        // The flush and the interrupted update thread may share the last one.
        Thread.sleep(100);
        assertEquals(2, sent.size());
        assertTrue(sent.toString(), sent.stream().anyMatch(p -> p.contains("\"key\":\"m\"") && p.contains("\"value\":5")));
        assertTrue(sent.toString(), sent.stream().anyMatch(p -> p.contains("\"key\":\"n\"")));

        // close() ends the update thread, and a second setFPS the one before it, so a change made
        // after close stays unsent.
        object.setFPS(20);
        object.setFPS(20);
        Thread.sleep(20);
        object.close();
        sent.clear();
        object.setProperty("m", 8);
        // 150 ms is three 50 ms intervals at 20 FPS, so a running update thread would have sent
        // the change by now.
        Thread.sleep(150);
        assertTrue(sent.toString(), sent.isEmpty());
    }
}
