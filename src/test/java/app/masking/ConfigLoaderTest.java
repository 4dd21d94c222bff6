/*
 * Tests how ConfigFetcher combines the static shared config, the stored copy and a fetched config,
 * saves the result and hands it to listeners whose config types match. Each test builds fetchers
 * through loader(), which gives them a lookup that serves the settings provider and an endpoint on
 * a local CollectionServer. loader() also registers two recording listeners: one for the masking
 * config types and one for type 7 only. The shared config and the fetch-in-progress flag live in
 * static fields on ConfigLoader, so teardown clears them after stopping the server.
 */
package app.masking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.service.SdkInfoProvider;
import app.service.ServiceEndpoints;
import app.utils.JsonUtils;
import app.windowing.ViewLookup;
import config.Config;
import config.JsonConfig;
import core.ConfigFetcher;
import device.DisplayInfo;
import stubs.server.CollectionServer;
import tracking.ScreenState;
import traversal.TreeVisitors;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    /**
     * Key under which the fetcher's configStorage keeps the saved configuration; tests seed it to
     * act as an earlier saved copy and read it back after a load.
     */
    static final String STORED = "clarisite_configuration";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backing map for sdkInfo; the fetcher writes flags into it, such as domRecordingEnabled, and
     * tests assert on those values.
     */
    final Map<String, Object> settings = new HashMap<>();
    final Listener masking = new Listener(Config.MASKING_TYPES);
    /**
     * Asks only for type 7, so the successful load leaves it without configs, while failures still
     * reach it (four errors in the offline test).
     */
    final Listener other = new Listener(Collections.singletonList(7));
    /**
     * Created fresh before each test; the endpoint reads it on every call rather than at
     * construction.
     */
    CollectionServer server;

    /** Records what a loader hands it; done counts down at the first call. */
    static class Listener implements ConfigListener {
        final Collection<Integer> types;
        final List<Config> configs = new CopyOnWriteArrayList<>();
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        /**
         * Starts at one, so await returns after the first callback of either kind; later callbacks
         * only add to the lists.
         */
        final CountDownLatch done = new CountDownLatch(1);

        Listener(Collection<Integer> types) {
            this.types = types;
        }

        @Override
        public void configure(Config config) {
            configs.add(config);
            done.countDown();
        }

        @Override
        public Collection<Integer> getConfigTypes() {
            return types;
        }

        @Override
        public void onStartupFailed(Throwable error) {
            errors.add(error);
            done.countDown();
        }
    }

    final SdkInfoProvider sdkInfo = new SdkInfoProvider() {
        @Override
        public void put(String key, Object value) {
            settings.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defaultValue) {
            Object value = settings.get(key);
            // A missing key and a key mapped to null both yield the default.
            return value != null ? (T) value : defaultValue;
        }

        @Override
        public Boolean getBoolean(String key, Boolean defaultValue) {
            Object value = settings.get(key);
            // Unlike get, a stored value that is not a Boolean also falls back to the default.
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }

        @Override
        public String getString(String key) {
            return (String) settings.get(key);
        }
    };

    final ServiceEndpoints.Endpoint endpoint =
            () -> server.url() + "config";

    final ViewLookup services = new ViewLookup() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T findViewById(int id) {
            // Id 3 returns the settings provider, id 26 the endpoint, and any other id null.
            return (T) (id == 3 ? sdkInfo : id == 26 ? endpoint : null);
        }
    };

    @Before
    public void serveConfiguration() throws Exception {
        server = new CollectionServer();
    }

    @After
    public void stop() {
        server.stop();
        ConfigLoader.sharedConfig = null;
        ConfigLoader.setFetchInProgress(false);
    }

    ConfigFetcher loader(boolean offlineAllowed, boolean fetch) {
        // Only the application, display info, lookup and the last two flags are given;
        // offlineAllowed and fetch are the two booleans passed through.
        ConfigFetcher loader = new ConfigFetcher(null, null, null, null, app, new DisplayInfo(app), null, null, null, services,
                null, offlineAllowed, fetch);
        loader.addListener(masking);
        loader.addListener(other);
        return loader;
    }

    static Config config(String json) throws Exception {
        return new JsonConfig(JsonUtils.toMap(json), 0);
    }

    @Test
    public void loadingMergesFetchesStoresAndDispatches() throws Exception {
        // Shared config (version 1) carrying assetOnly, a key that must reach listeners but must
        // not be saved.
        ConfigLoader.sharedConfig = new JsonConfig(JsonUtils.toMap("{assetOnly:1}"), 1);
        ConfigFetcher loader = loader(false, true);
        loader.configStorage.put(STORED, "{takeSnapshot:false}");
        assertTrue(loader.execute());
        // Checked right after execute, before any await, so the stored takeSnapshot:false turns
        // into domRecordingEnabled=false on the calling thread.
        assertEquals(false, settings.get("domRecordingEnabled"));

        // The fetched config reaches listeners asynchronously, hence the bounded wait.
        assertTrue(masking.done.await(10, TimeUnit.SECONDS));
        Config fetched = masking.configs.get(0);
        assertEquals(1, fetched.toMap().get("assetOnly"));
        ScreenMaskingManager rules = new ScreenMaskingManager(app, TreeVisitors.getViewInstance().getVisitor());
        rules.configure(fetched);
        // Mode 3 for LoginActivity comes from the fetched configuration, which the saved copy also
        // contains.
        assertEquals(3, rules.getMaskMode(new ScreenState.ScreenStateKey("LoginActivity", null, null, null, null, null)));
        assertTrue(fetched.getBoolean("monitorSession", false));
        assertTrue(other.configs.isEmpty());
        String stored = loader.configStorage.get(STORED);
        assertTrue(stored.contains("LoginActivity"));
        // The saved copy leaves out the server key, the encryption public key and keys that came
        // from the shared config.
        assertFalse(stored.contains("server-key") || stored.contains("encryptionPublicKey") || stored.contains("assetOnly"));
    }

    @Test
    public void processConfigHandlesOfflineAndErrors() throws Exception {
        // Offline not allowed: an unreachable network fails the load and listeners get a
        // ConnectException.
        assertFalse(loader(false, true).processConfig(false, "Network is unreachable", null));
        assertTrue(masking.errors.get(0) instanceof ConnectException);
        ConfigFetcher offline = loader(true, true);
        // The message is matched regardless of case, but offline use fails without a shared config
        // to fall back on.
        assertFalse(offline.processConfig(false, "NETWORK IS UNREACHABLE", null));
        assertEquals("No application configuration", masking.errors.get(1).getMessage());
        // An HTTP error is not the unreachable-network case, so even an offline-capable fetcher
        // reports ConnectException.
        assertFalse(offline.processConfig(false, "HTTP 500", null));
        assertTrue(masking.errors.get(2) instanceof ConnectException);
        ConfigLoader.sharedConfig = new JsonConfig(JsonUtils.toMap("{monitorSession:true}"), 1);
        // With a shared config present, the same offline path now succeeds.
        assertTrue(offline.processConfig(false, "Network is unreachable", null));
        // A sensitiveData value that is a number rather than a section is rejected as bad
        // configuration.
        assertFalse(offline.processResponse(true, "{sensitiveData:5}"));
        assertEquals("Bad application configuration", masking.errors.get(3).getMessage());
        // Failures go to every listener regardless of config type.
        assertEquals(4, other.errors.size());
    }

    @Test
    public void fetchFailureReplayAndBusyFetch() throws Exception {
        // A 404 from the server reaches listeners as a ConnectException.
        server.status = 404;
        loader(false, true).execute();
        assertTrue(masking.done.await(10, TimeUnit.SECONDS));
        assertTrue(masking.errors.get(0) instanceof ConnectException);

        // With fetch off, the fetcher replays the saved copy without a request; the count is
        // checked without waiting.
        ConfigFetcher replay = loader(false, false);
        replay.configStorage.put(STORED, "{monitorSession:true}");
        replay.execute();
        assertEquals(1, masking.configs.size());

        // While the flag is set, this fetcher sends nothing, so the server sees only the first
        // test request.
        ConfigLoader.setFetchInProgress(true);
        loader(false, true).execute();
        server.await("/config", 5000);
        assertEquals(1, server.received().size());
    }

    @Test
    public void deviceSectionDecidesMonitoring() throws Exception {
        ConfigFetcher loader = loader(false, true);
        // Grade this device reports; the configs below list it or the next value.
        int grade = new DisplayInfo(app).getPerformanceGrade();
        // Listing this device's grade keeps the session monitored, even with osVersion [0].
        assertFalse(loader.isSessionUnmonitored(config("{monitorSession:true, device:{performanceGrade:["
                + grade + "], osVersion:[0]}}")));
        Config excluded = config("{monitorSession:true, device:{performanceGrade:[" + (grade + 1) + "]}}");
        assertTrue(loader.isSessionUnmonitored(excluded));
        // isSessionUnmonitored also writes false into both monitorSession and isDeviceMonitored on
        // the config it rejects.
        assertFalse(excluded.getBoolean("monitorSession", true) || excluded.getBoolean("isDeviceMonitored", true));
        // No monitorSession key means unmonitored, even though an empty device section excludes
        // nothing.
        assertTrue(loader.isSessionUnmonitored(config("{device:{}}")));
        assertFalse(loader.isDeviceExcluded(config("{device:{}}")));
    }
}
