/*
 * Drives the plugin over its method channel through FlutterHost, which hosts a Flutter surface in
 * an activity and records the calls the plugin makes back to the Dart side. Tests cover an unknown
 * method, calls missing required arguments, a full session against a local collection server with
 * its start and stop callbacks, and a start that the server refuses.
 */
package glassbox.plugin;

import static glassbox.plugin.FlutterHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class GlassboxPluginTest {

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // A method the plugin does not know is answered through notImplemented, not through an
        // error.
        assertTrue(new FlutterHost(true).call("fly", null).notImplemented);
    }

    @Test
    public void callsWithoutTheArgumentsTheyNeedAreRefused() {
        FlutterHost host = new FlutterHost(true);
        // Each row holds the method, its arguments and the expected message; the refusal is thrown
        // out of invokeMethod itself, and the reply never gets a value.
        Object[][] cases = {
                {"start", null, "start function must contain url and appid args"},
                {"start", map("url", "u"), "args n start must contain appid"},
                {"start", map("appid", "a"), "args n start must contain url"},
                {"integrationTokens", null, "getIntegrationTokens function must contain integration type as arg"},
                {"integrationTokens", map("type", "Branch"), "invalid integration type: branch"},
                {"isIntegrationTokensReady", map(), "isIntegrationTokensReady function must contain integration type as arg"},
                {"reportCustomEvent", map("eventParams", map()), "args in reportCustomEvent must contain eventName"}};
        for (Object[] each : cases) {
            FlutterHost.Reply reply = new FlutterHost.Reply();
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> host.engine.invokeMethod(FlutterHost.CHANNEL, (String) each[0], each[1], reply));
            assertEquals(each[2], e.getMessage());
            assertNull(reply.value);
        }
    }

    @Test
    public void aSessionRunsOverTheChannelAndItsCallbacksComeBack() throws Exception {
        CollectionServer server = new CollectionServer();
        try {
            FlutterHost host = new FlutterHost(true);
            ((ViewGroup) host.surface.getParent()).addView(new WebView(host.activity));
            // Start answers Yes at once, but the session itself is reported later by the
            // sessionStarted call to Dart, which the test waits for before querying state; the
            // screens list mixes a name with a number and a null.
            assertEquals("Yes", host.call("start", map("appid", "app-1", "url", server.url(), "cuid", "user-7",
                    "hybridMode", true, "internalConfigurationPolicy", false,
                    "screensToExclude", Arrays.asList("Home", 3, null))).value);
            host.awaitDart("sessionStarted");
            assertEquals(true, host.call("isStarted", null).value);
            assertNotNull(host.call("sessionId", null).value);
            assertNotNull(host.call("generateSessionLink", null).value);
            assertTrue(host.call("isIntegrationTokensReady", map("type", "AppsFlyer")).value instanceof Boolean);
            assertNull(host.call("integrationTokens", map("type", "crashlytics")).error);
            // Each of these is expected to answer Yes when called with no arguments.
            for (String method : new String[] {"pauseSession", "resumeSession", "endScreen", "startTrackingWebView",
                    "startFromInternalModule", "optIn"}) {
                assertEquals(method, "Yes", host.call(method, null).value);
            }
            assertEquals("Yes", host.call("startScreen", map("screenName", "Cart", "delayMs", 0)).value);
            assertEquals("Yes", host.call("reportCustomEvent", map("eventName", "buy", "eventParams", map("sku", "1"))).value);
            // Stop answers Yes, then sessionStopped comes to Dart and isStarted turns false;
            // optOut still answers Yes afterwards.
            assertEquals("Yes", host.call("stop", null).value);
            host.awaitDart("sessionStopped");
            assertEquals(false, host.call("isStarted", null).value);
            assertEquals("Yes", host.call("optOut", null).value);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedStartComesBackAsAFailure() throws Exception {
        CollectionServer server = new CollectionServer();
        // With the server answering 500, start still answers Yes, and the failure only arrives
        // later as a sessionFailedWithError call to Dart that carries arguments.
        server.status = 500;
        try {
            FlutterHost host = new FlutterHost(true);
            assertEquals("Yes", host.call("start", map("appid", "app-1", "url", server.url())).value);
            assertNotNull(host.awaitDart("sessionFailedWithError"));
        } finally {
            server.stop();
        }
    }
}
