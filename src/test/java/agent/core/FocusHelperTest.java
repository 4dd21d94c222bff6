package agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.CollectionServer;

/** The SDK's public API against the collection server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FocusHelperTest {

    /** Queues what the session tells it, by callback name. */
    static class Heard implements SessionListener {
        final BlockingQueue<String> told = new LinkedBlockingQueue<>();

        public void onSessionStarted(Map<String, Object> userDetails) { told.add("started"); }
        public void onSessionInitialized() { told.add("initialized"); }
        public void onConfigurationUpdated(Map<String, Object> config) { told.add("configuration"); }
        public void onSessionExcluded(String reason, Map<String, Object> configuration) { told.add("excluded " + reason); }
        public void onSessionFailed(Throwable error) { told.add("failed " + error); }
        public void onSessionWarning(String warning) { told.add("warning " + warning); }
        public void onSessionStopped() { told.add("stopped"); }

        String next() throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                String heard = told.poll(100, TimeUnit.MILLISECONDS);
                if (heard != null) {
                    return heard;
                }
            }
            return null;
        }
    }

    CollectionServer server;

    @After
    public void tearDown() {
        FocusHelper.stop();
        server.stop();
    }

    @Test
    public void startFetchesTheConfigurationAndTellsTheListener() throws Exception {
        server = new CollectionServer();
        Heard heard = new Heard();
        FocusHelper.register(heard);
        FocusHelper.start(SdkConfig.Builder.builder().context(RuntimeEnvironment.getApplication())
                .appId("app-1").url(server.url()).build());
        assertNotNull(server.await("/config", 5000));
        assertEquals("started", heard.next());
        assertEquals("initialized", heard.next());
        assertTrue(FocusHelper.isStarted());
        FocusHelper.stop();
        System.out.println("server received: " + server.received() + "; then: " + heard.told);
    }
}
