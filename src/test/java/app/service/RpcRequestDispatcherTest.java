/*
 * Tests RpcRequestDispatcher from the agent's side. Requests leave as Intents to the service, or
 * through a direct transport, reach the local CollectionServer, and answers come back through the
 * dispatcher's resultReceiver to the callback registered for that request type. Settings stands in
 * for SDK info and can swap the transport, and Answers queues responses and errors so tests can
 * poll them with a timeout. serve() does the host's part by running the recorded Intent through
 * the service. Each request type holds a pending slot until its answer arrives, is dropped or
 * fails.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.clarisite.mobile.ClarisiteService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import app.tracking.events.EventParcel;
import app.tracking.events.NonParcelableEvent;
import app.windowing.AppState;
import config.JsonConfig;
import stubs.server.CollectionServer;
import util.KeyValueStorage;

/** The agent's side: requests through the transport to the service and the server, results back. */
@RunWith(RobolectricTestRunner.class)
public class RpcRequestDispatcherTest {

    /** Settings from a map, as the SDK info gives them. */
    static class Settings implements SdkInfoProvider {
        final Map<String, Object> values = new HashMap<>();
        /**
         * When left null, the interface's default transport is used.
         */
        RpcRequestDispatcher.RequestTransport<?> transport;

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public Boolean getBoolean(String key, Boolean defaultValue) {
            // Delegates to get, so a stored value that is not a Boolean fails with a cast error
            // instead of falling back.
            return get(key, defaultValue);
        }

        @Override
        public String getString(String key) {
            return (String) values.get(key);
        }

        @Override
        public RpcRequestDispatcher.RequestTransport<?> getRequestTransport() {
            return transport != null ? transport : SdkInfoProvider.super.getRequestTransport();
        }
    }

    /** Callback that queues what it is told. */
    static class Answers implements ResponseCallback {
        final BlockingQueue<Object> told = new LinkedBlockingQueue<>();

        @Override
        public void onResponse(ResponseData response) {
            told.add(response);
        }

        @Override
        public void onError(Exception error) {
            told.add(error);
        }

        Object next() throws InterruptedException {
            // Returns null after ten seconds without an answer, so a test fails its assertion
            // instead of hanging.
            return told.poll(10, TimeUnit.SECONDS);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Settings settings = new Settings();
    /**
     * Given to the dispatcher through a supplier; the token test checks whether its "config" entry
     * survives.
     */
    final KeyValueStorage cache = new KeyValueStorage(app);
    final AppState appState = new AppState();
    final Answers answers = new Answers();
    /**
     * Raised by the breach callback passed to the dispatcher, once per answer flagged as a breach.
     */
    int breaches;
    CollectionServer server;
    AgentMetadataImpl metadata;
    RpcRequestDispatcher dispatcher;

    @Before
    public void setUp() throws Exception {
        server = new CollectionServer();
        metadata = new AgentMetadataImpl(server.url(), "s1");
        dispatcher = newDispatcher();
    }

    RpcRequestDispatcher newDispatcher() {
        return new RpcRequestDispatcher(app, metadata, settings, () -> cache, appState, () -> breaches++);
    }

    @After
    public void tearDown() {
        // Shuts the dispatcher down before the server it talks to.
        dispatcher.shutdown();
        server.stop();
    }

    /** Does the host's part: runs the Intent recorded by startService through the service. */
    void serve() {
        // getNextStartedService removes the Intent from the recorded queue, whereas
        // peekNextStartedService leaves it there.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ClarisiteService.class, intent).create().startCommand(0, 1);
    }

    static List<? extends app.tracking.events.EventWindowDetector> events() {
        // One event arrives pre-serialised and one is built as JSON only at upload; both appear in
        // order in the body.
        NonParcelableEvent plain = () -> new JSONObject(Map.of("n", 2));
        return Arrays.asList(new EventParcel("{\"n\":1}"), plain);
    }

    JSONObject uploaded() throws Exception {
        return new JSONObject(server.await("/events", 10_000).body());
    }

    @Test
    public void sendEventsThroughTheServiceUploadsThemAndAnswers() throws Exception {
        dispatcher.sendEvents(events(), answers);
        serve();
        JSONObject body = uploaded();
        // Events go up as type 0, tagged with the metadata's session id.
        assertEquals(0, body.getInt("type"));
        assertEquals("s1", body.getString("sessionId"));
        assertEquals("[{\"n\":1},{\"n\":2}]", body.getJSONArray("events").toString());
        assertEquals(0, ((ResponseData) answers.next()).getInt("Request"));
        // The answer frees the type 0 slot.
        assertFalse(dispatcher.isRequestPending(0));
    }

    @Test
    public void withRpcOffTheEventsAreHandedOverDirectly() throws Exception {
        dispatcher.configure(new JsonConfig(new HashMap<>(Map.of("useRpc", false)), 0));
        dispatcher.sendEvents(events(), answers);
        Intent intent = shadowOf(app).peekNextStartedService();
        // With RPC off, the Intent carries request type 5 and no events extra.
        assertEquals(5, intent.getIntExtra("Request", -1));
        assertFalse(intent.hasExtra("events"));
        serve();
        assertEquals(5, uploaded().getInt("type"));
        assertEquals(5, ((ResponseData) answers.next()).getInt("Request"));

        // forceRpc in the settings keeps RPC on even when the config sets useRpc false.
        settings.put("forceRpc", true);
        dispatcher.configure(new JsonConfig(new HashMap<>(Map.of("useRpc", false)), 0));
        assertTrue(dispatcher.rpcEnabled);
    }

    @Test
    public void theDirectTransportUploadsWithoutTheService() throws Exception {
        // useService is read when the dispatcher is built, hence the rebuild.
        settings.put("useService", false);
        dispatcher.shutdown();
        dispatcher = newDispatcher();
        dispatcher.sendEvents(events(), answers);
        assertEquals("[{\"n\":1},{\"n\":2}]", uploaded().getJSONArray("events").toString());
        assertEquals(0, ((ResponseData) answers.next()).getInt("Request"));
        // The direct transport starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sendSessionEventsUploadsTheIds() throws Exception {
        dispatcher.sendSessionEvents(Arrays.asList(3, 4), "sess", answers);
        serve();
        JSONObject body = uploaded();
        assertEquals(1, body.getInt("type"));
        // Session ids go up as type 1, wrapped in a single object with the session name.
        assertEquals("{\"session\":\"sess\",\"event_ids\":[3,4]}", body.getJSONArray("events").get(0).toString());
        assertEquals(1, ((ResponseData) answers.next()).getInt("Request"));
    }

    Bundle result(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("Request", type);
        return bundle;
    }

    @Test
    public void resultsApplyTokensReportBreachesAndFreeTheSlot() throws Exception {
        // The app's config version matches the version token in the answer.
        appState.setConfigVersion("6");
        cache.put("config", "{}");
        Bundle tokens = new Bundle();
        tokens.putString("_cls_cfgver", "6");
        tokens.putString("a", "b");
        Bundle answer = result(0);
        answer.putBundle("token", tokens);
        dispatcher.registerCallback(0, answers);
        dispatcher.resultReceiver.send(85492, answer);
        assertTrue(answers.next() instanceof ResponseData);
        assertEquals(Map.of("_cls_cfgver", "6", "a", "b"), metadata.getTokens());
        // On a matching version the tokens are applied and the cached config is kept.
        assertEquals("{}", cache.get("config"));

        // Changes the version token inside the same answer bundle, so it no longer matches the
        // app's version 6.
        tokens.putString("_cls_cfgver", "7");
        dispatcher.registerCallback(0, answers);
        dispatcher.resultReceiver.send(85492, answer);
        answers.next();
        // On a mismatch the cached config is removed and the new tokens are not applied, so the
        // version stays "6".
        assertNull(cache.get("config"));
        assertEquals("6", metadata.getTokens().get("_cls_cfgver"));

        // Another code is ignored and the callback stays; a breach drops it.
        dispatcher.registerCallback(1, answers);
        // Any result code other than 85492 is ignored, and the type 1 callback stays registered.
        dispatcher.resultReceiver.send(1, result(1));
        Bundle breach = result(1);
        breach.putBoolean("securityBreach", true);
        // A breach answer raises the counter, frees slot 1 and never calls its callback.
        dispatcher.resultReceiver.send(85492, breach);
        dispatcher.registerCallback(2, answers);
        dispatcher.resultReceiver.send(85492, result(2));
        // The first queued answer is therefore type 2's.
        assertEquals(2, ((ResponseData) answers.next()).getInt("Request"));
        assertEquals(1, breaches);
        assertFalse(dispatcher.isRequestPending(1));
        assertTrue(answers.told.isEmpty());
    }

    @Test(expected = RejectedExecutionException.class)
    public void aSecondRequestOfABusyTypeIsRejected() {
        dispatcher.sendSessionEvents(Arrays.asList(1), "s", answers);
        // No answer has arrived for the first type 1 request, so a second one is refused.
        dispatcher.sendSessionEvents(Arrays.asList(2), "s", new Answers());
    }

    @Test
    public void aTransportFailureReachesTheCallback() throws Exception {
        IllegalStateException failure = new IllegalStateException("not allowed to start service");
        // A transport that throws on send.
        settings.transport = new IntentTransport() {
            @Override
            public void send(Context context, RpcRequestDispatcher.RequestPayload<Intent> payload) {
                throw failure;
            }
        };
        dispatcher.shutdown();
        dispatcher = newDispatcher();
        dispatcher.sendEvents(events(), answers);
        // The exception thrown by send reaches the callback unchanged, and the slot is freed.
        assertSame(failure, answers.next());
        assertFalse(dispatcher.isRequestPending(0));
    }
}
