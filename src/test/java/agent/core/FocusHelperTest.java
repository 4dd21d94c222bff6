/*
 * Robolectric tests drive the SDK through FocusHelper against a local CollectionServer: a start
 * and restart, failing servers, an unmonitored configuration, and opt-out then opt-in. A Heard
 * listener queues each callback as text so a test can assert the order of session events. serve
 * resets static agent and activity state, setUp gives each test a server with the default
 * configuration, and tearDown stops both the SDK and the server.
 */
package agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.CollectionServer;
import util.ActivityClassHolder;
import util.PreferenceStore;

/** Starting and stopping the SDK through its public API, against the collection server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FocusHelperTest {

    /** Queues what the session tells it, by callback name. */
    static class Heard implements SessionListener {
        /**
         * Callbacks can arrive off the test thread (a failed start stops on the fetch's thread),
         * so a blocking queue lets next wait for them.
         */
        final BlockingQueue<String> told = new LinkedBlockingQueue<>();
        Map<String, Object> details;

        public void onSessionStarted(Map<String, Object> userDetails) { details = userDetails; told.add("started"); }
        public void onSessionInitialized() { told.add("initialized"); }
        public void onConfigurationUpdated(Map<String, Object> config) { told.add("configuration"); }
        public void onSessionExcluded(String reason, Map<String, Object> configuration) { told.add("excluded " + reason); }
        public void onSessionFailed(Throwable error) { told.add("failed " + error); }
        public void onSessionWarning(String warning) { told.add("warning " + warning); }
        public void onSessionStopped() { told.add("stopped"); }

        String next() throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                // Idles the main looper before each 100 ms poll so work posted to the main thread
                // runs; after 100 tries, about 10 seconds, next returns null.
                ShadowLooper.idleMainLooper();
                String heard = told.poll(100, TimeUnit.MILLISECONDS);
                if (heard != null) {
                    return heard;
                }
            }
            return null;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Heard heard = new Heard();
    CollectionServer server;

    /** Each test is a fresh app process: its own agent and no activity shown yet, with its own server. */
    static CollectionServer serve(String config) throws Exception {
        // Both are static and outlive a test, so clearing them makes each test start like a fresh
        // process.
        DefaultAgent.instance = null;
        ActivityClassHolder.setActivity(null);
        // With no configuration the server is built with its default one; otherwise the JSON is
        // written to a temp file that the server is given.
        if (config == null) {
            return new CollectionServer();
        }
        Path file = Files.createTempFile("config", ".json");
        Files.writeString(file, config);
        return new CollectionServer(file);
    }

    static void start(CollectionServer server, SessionListener listener) throws Exception {
        start(server.url(), listener, null);
    }

    static void start(String url, SessionListener listener, String userId) throws Exception {
        FocusHelper.register(listener);
        FocusHelper.start(SdkConfig.Builder.builder().context(RuntimeEnvironment.getApplication())
                .appId("app-1").url(url).customUserId(userId).excludedScreens(List.of("Secret")).build());
    }

    /** A failed or unmonitored start stops the session on the fetch's thread: told first, then marked. */
    void assertStopped() throws InterruptedException {
        assertEquals("stopped", heard.next());
        // The stopped callback comes before isStarted turns false, so this polls for up to about
        // one second in 10 ms steps.
        for (int i = 0; i < 100 && FocusHelper.isStarted(); i++) {
            Thread.sleep(10);
        }
        assertFalse(FocusHelper.isStarted());
    }

    @Before
    public void setUp() throws Exception {
        server = serve(null);
    }

    @After
    public void tearDown() {
        FocusHelper.stop();
        server.stop();
    }

    @Test
    public void startFetchesTheConfigurationAndAStartAgainRenewsTheSession() throws Exception {
        start(server, heard);
        // Waits up to 5000 ms for the configuration request to reach the server.
        assertNotNull(server.await("/config", 5000));
        assertEquals("started", heard.next());
        assertEquals("initialized", heard.next());
        assertTrue(FocusHelper.isStarted());
        String first = FocusHelper.getSessionId();

        // Started again, now with a Flutter bridge that names no view classes.
        FocusHelper.start(SdkConfig.Builder.builder().context(app).appId("app-1").url(server.url()).bridge(() -> null).build());
        assertEquals("started", heard.next());
        assertEquals("initialized", heard.next());
        // A second start replaces the session, so its id differs from the first.
        assertNotEquals(first, FocusHelper.getSessionId());

        FocusHelper.stop();
        assertEquals("stopped", heard.next());
        assertFalse(FocusHelper.isStarted());
        // Once stopped, no session id remains.
        assertNull(FocusHelper.getSessionId());
    }

    @Test
    public void aRefusingOrStoppedServerFailsTheStart() throws Exception {
        server.status = 500;
        start(server, heard);
        String failed = heard.next();
        assertTrue(failed, failed.startsWith("failed java.net.ConnectException"));
        assertStopped();

        // A stopped server also fails the start; here only the "failed" prefix is checked.
        server.stop();
        start(server, heard);
        assertTrue(heard.next().startsWith("failed"));
        assertStopped();
    }

    @Test
    public void anUnmonitoredConfigurationStopsTheSession() throws Exception {
        server.stop();
        server = serve("{\"monitorSession\": false}");
        start(server, heard);
        assertStopped();
        // Nothing else was queued: the unmonitored configuration gave neither started nor
        // initialized.
        assertNull(heard.told.poll());
    }

    @Test
    public void optingOutStopsTheSessionAndKeepsTheNextStartOut() throws Exception {
        start(server, heard);
        assertEquals("started", heard.next());
        assertEquals("initialized", heard.next());

        FocusHelper.optOut(app);
        assertEquals("stopped", heard.next());
        // The opt-out is stored under "optOut" in the SDK's preferences, so it outlasts the
        // session that was stopped.
        assertTrue(new PreferenceStore(app).getBoolean("optOut", false));
        start(server, heard);
        // While opted out, a start reports an exclusion and leaves no session, id or link.
        assertTrue(heard.next().startsWith("excluded"));
        assertFalse(FocusHelper.isStarted());
        assertNull(FocusHelper.getSessionId());
        assertNull(FocusHelper.generateSessionLink());

        // Opting in clears the exclusion, so the next start runs a session again.
        FocusHelper.optIn(app);
        start(server, heard);
        assertEquals("started", heard.next());
    }
}
