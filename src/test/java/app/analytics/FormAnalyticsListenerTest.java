/*
 * Tests a singleton config object and the listener's companion together. start() posts a body
 * naming the app's package and the mode to the base url, but only while the config is enabled.
 * setEnvironment() picks the endpoint url by number, and the base url falls back to that endpoint.
 * Since the singletons keep their state between tests, reset() sets enabled again and clears both
 * urls after each test.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class FormAnalyticsListenerTest {

    private static final FormAnalyticsConfig CONFIG = FormAnalyticsConfig.INSTANCE;
    private static final FormAnalyticsListener.Companion LISTENER = FormAnalyticsListener.Companion;

    @After
    public void reset() {
        CONFIG.setEnabled(true);
        CONFIG.setBaseUrl(null);
        CONFIG.setEndpointUrl(null);
    }

    @Test
    public void startTracksASessionOnlyWhenEnabled() throws Exception {
        CollectionServer server = new CollectionServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            CONFIG.setBaseUrl(server.url() + "formAnalytics/");
            CONFIG.setEnabled(false);
            LISTENER.setMode(1);
            // A start while disabled must send nothing; at the end the server has only the one
            // request made by the enabled start.
            LISTENER.start(context);
            CONFIG.setEnabled(true);
            LISTENER.setMode(3);
            LISTENER.start(context);
            JSONObject body = new JSONObject(server.await("/formAnalytics/", 5000).body());
            assertEquals(context.getPackageName(), body.getString("app"));
            assertEquals(3, body.getInt("mode"));
            assertEquals(1, server.received().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void environmentPicksTheUrlThatBaseUrlFallsBackToAndKeeps() {
        // A number with no url of its own still gets an endpoint.
        LISTENER.setEnvironment(999999);
        assertEquals("https://dxp-dev.kaxsdc.com/formAnalytics/", CONFIG.getEndpointUrl());
        LISTENER.setEnvironment(1);
        assertEquals("https://dxp-test.kaxsdc.com/formAnalytics/", LISTENER.getBaseUrl());
        LISTENER.setEnvironment(2);
        assertEquals("https://dxp.kaxsdc.com/formAnalytics/", CONFIG.getEndpointUrl());
        // Environment 2 changes the endpoint, yet the base url is still the one it fell back to
        // under environment 1.
        assertEquals("https://dxp-test.kaxsdc.com/formAnalytics/", LISTENER.getBaseUrl());
        LISTENER.setEnvironment(7);
        assertEquals(7, CONFIG.getEnvironment());
        // An environment number with no url is stored as given and leaves the endpoint null.
        assertNull(CONFIG.getEndpointUrl());
    }
}
