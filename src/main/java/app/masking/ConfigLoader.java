/*
 * Loads, validates, merges and stores the application configuration, then hands it to registered
 * listeners. loadConfig reads the stored JSON and, while sharedConfig is null, builds sharedConfig
 * from an asset file. It merges the two through the validator and then calls fetchConfig, which
 * either asks the fetcher for a server copy or passes the stored copy to onFetchCompleted as a
 * successful fetch. The static fetchInProgress flag is shared by every instance: tryStartFetch
 * claims it and the completion and failure callbacks release it. processResponse and processConfig
 * turn a fetch result into a loaded configuration. They save it on success and report failures to
 * every listener through onStartupFailed.
 */
package app.masking;

import android.content.Context;
import android.text.TextUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import app.service.ConfigFetcher;
import app.service.FetchRequests;
import app.service.SdkInfoProvider;
import app.service.ServiceEndpoints;
import app.windowing.ViewLookup;
import config.Config;
import config.ConfigValidator;
import config.DeviceMatcher;
import config.JsonConfig;
import device.DisplayInfo;
import app.logging.Logger;
import app.logging.LoggerFactory;
import store.SessionStore;
import util.AssetReader;
import util.Hasher;
import app.utils.JsonUtils;
import util.KeyValueStorage;

public abstract class ConfigLoader implements ConfigFetchCallback, ConfigFetcher.Callback {

    /**
     * Static, so every loader sees the same value. loadConfig builds it from the asset file only
     * while it is null. When it is non-empty, processConfig merges incoming JSON onto it instead
     * of loading that JSON alone.
     */
    public static Config sharedConfig;

    public static final Logger LOG = LoggerFactory.getLogger(ConfigLoader.class);

    /**
     * The only device rule isDeviceExcluded lets DeviceMatcher evaluate.
     */
    public static final Set<String> SUPPORTED_DEVICE_RULES =
            new HashSet<>(Collections.singletonList("performanceGrade"));

    /**
     * One flag for all instances. Only a compare-and-set from false to true claims it, and either
     * fetch callback clears it.
     */
    public static final AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    public final ConfigValidator configValidator;

    public final ConfigFetcher fetcher;

    public final Context context;

    public final KeyValueStorage configStorage;

    public final SessionStore sessionStore;

    public final Collection<ConfigListener> listeners;

    public final ViewLookup serviceLocator;

    /**
     * When true, processConfig treats a failed fetch whose response is "Network is unreachable" as
     * recoverable instead of aborting.
     */
    public final boolean offlineAllowed;

    public final DisplayInfo deviceMonitor;

    public final String assetPath;

    public final AssetReader assetReader;

    /**
     * When false, fetchConfig skips the fetcher and replays the stored configuration as a
     * successful fetch.
     */
    public final boolean fetchFromServer;

    public final Hasher hashing;

    public static void setFetchInProgress(boolean value) {
        fetchInProgress.set(value);
    }

    public ConfigLoader(ConfigValidator configValidator, ConfigFetcher fetcher, Context context,
            KeyValueStorage configStorage,
            SessionStore sessionStore, DisplayInfo deviceMonitor,
            ViewLookup services, boolean offlineAllowed,
            String assetPath,
            AssetReader reader) {
        // Listeners go into a CopyOnWriteArrayList, so a listener may be added or removed while
        // dispatchConfig or notifyError is iterating. This constructor always fetches from the
        // server.
        this(configValidator, fetcher, context, configStorage, sessionStore,
                new CopyOnWriteArrayList<ConfigListener>(),
                deviceMonitor, services, offlineAllowed, assetPath, reader, true);
    }

    public ConfigLoader(ConfigValidator configValidator, ConfigFetcher fetcher, Context context,
            KeyValueStorage configStorage,
            SessionStore sessionStore, DisplayInfo deviceMonitor,
            ViewLookup services,
            boolean offlineAllowed, String assetPath,
            AssetReader reader, boolean fetchFromServer) {
        // Same default listener list, but the caller chooses whether fetchConfig goes to the
        // server.
        this(configValidator, fetcher, context, configStorage, sessionStore,
                new CopyOnWriteArrayList<ConfigListener>(),
                deviceMonitor, services, offlineAllowed, assetPath,
                reader, fetchFromServer);
    }

    public ConfigLoader(ConfigValidator configValidator, ConfigFetcher fetcher, Context context,
            KeyValueStorage configStorage,
            SessionStore sessionStore, Collection<ConfigListener> listeners,
            DisplayInfo deviceMonitor, ViewLookup services,
            boolean offlineAllowed, String assetPath, AssetReader reader,
            boolean fetchFromServer) {
        this.configValidator = configValidator;
        this.fetcher = fetcher;
        this.context = context;
        this.configStorage = configStorage;
        this.sessionStore = sessionStore;
        this.listeners = listeners;
        this.serviceLocator = services;
        this.offlineAllowed = offlineAllowed;
        this.deviceMonitor = deviceMonitor;
        this.assetPath = assetPath;
        this.assetReader = reader;
        this.fetchFromServer = fetchFromServer;
        this.hashing = Hasher.getInstance();
    }

    @Override
    public boolean tryStartFetch() {
        // Exactly one caller gets true until onFetchFailed or onFetchCompleted resets the flag;
        // every concurrent caller gets false.
        return fetchInProgress.compareAndSet(false, true);
    }

    @Override
    public void onFetchFailed(Throwable error) {
        fetchInProgress.set(false);
    }

    @Override
    public void onFetchCompleted(boolean success, String response) {
        // Only releases the fetch flag; the response is not processed here.
        fetchInProgress.set(false);
    }

    /**
     * Stores the configuration without its key material. "key", "challengeKey" and "encryptedKey"
     * are always removed, and "encryptionPublicKey" is removed unless
     * "resolvePublicKeyPersistency" is true. That value must be a Boolean for the cast to succeed.
     */
    public void saveConfig(String json) throws JSONException {
        final Map<String, Object> configMap = JsonUtils.toMap(json);
        boolean persistPublicKey = false;
        if (configMap.containsKey("resolvePublicKeyPersistency")) {
            persistPublicKey =
                    (Boolean) configMap.get("resolvePublicKeyPersistency");
        }
        List<String> fieldsToRemove = new ArrayList<>();
        fieldsToRemove.add("key");
        fieldsToRemove.add("challengeKey");
        fieldsToRemove.add("encryptedKey");
        if (!persistPublicKey) {
            fieldsToRemove.add("encryptionPublicKey");
        }
        Map<String, String> fieldsToMap = new HashMap<>();
        fieldsToMap.put("encryptionPublicKey", "sdkId");
        String configJson =
                JsonUtils.toFilteredJson(configMap, fieldsToMap, fieldsToRemove);

        configStorage.put("clarisite_configuration", configJson);
    }

    /**
     * A listener receives the config only when its getConfigTypes contains the config's type; all
     * other listeners are skipped.
     */
    public void dispatchConfig(Config config) {
        for (final ConfigListener listener : listeners) {
            if (listener.getConfigTypes().contains(config.getType())) {
                listener.configure(config);
            }
        }
    }

    public boolean processConfig(boolean success, String response, String configJson)
            throws JSONException {
        // The message comparison ignores case, so "network is unreachable" also counts as
        // recoverable.
        boolean networkUnavailable = !success &&
                "Network is unreachable".equalsIgnoreCase(response);
        if (!success) {
            // Example: success false, offlineAllowed true, response "Network is unreachable". The
            // response is cleared, and the configJson argument is used instead. Any other failure
            // reports a ConnectException carrying the response and returns false.
            if (!offlineAllowed || !networkUnavailable) {
                LOG.log('e', "Application configuration does not exist on server and there" +
                        " is no local configuration on the device storage. aborting...");
                notifyError(new ConnectException(response));
                return false;
            } else {
                LOG.log('i', "Fetch config failed but offline execution is permitted and " +
                        "the error is recoverable");
                response = null;
            }
        }
        // On success, the response from processResponse is the configuration to load.
        if (!TextUtils.isEmpty(response)) {
            configJson = response;
        }
        Throwable error = null;
        // With no usable shared base, the JSON is validated on its own. With a non-empty
        // sharedConfig, the JSON, which may be empty, is merged onto it. With neither, listeners
        // get "No application configuration".
        if (!TextUtils.isEmpty(configJson) && (sharedConfig == null || sharedConfig.isEmpty())) {
            if (configValidator.load(configJson, 0)) {
                saveConfig(configJson);
                return true;
            } else {
                error = new IllegalArgumentException("Bad application configuration");
            }

        } else if (sharedConfig != null && !sharedConfig.isEmpty()) {
            final String mergedJson = configValidator
                    .merge(sharedConfig, configJson,
                            isSensitiveHardeningEnabled());
            if (configValidator.load(mergedJson, 0)) {
                // The unmerged JSON is what gets stored, not the merge with sharedConfig.
                saveConfig(configJson);
                return true;
            } else {
                error = new IllegalArgumentException("Bad application configuration");
            }
        } else {
            error = new IllegalArgumentException("No application configuration");
        }

        // Every path that does not return true ends here, so listeners hear about each failure
        // exactly once.
        notifyError(error);
        return false;
    }

    /**
     * The stored configuration.
     */
    @Override
    public KeyValueStorage getCache() {
        return configStorage;
    }

    public void clearStoredConfig() {
        // Writing null under the key makes the next loadConfig read find no stored configuration.
        configStorage.put("clarisite_configuration", null);
    }

    public void notifyError(Throwable error) {
        for (final ConfigListener listener : listeners) {
            listener.onStartupFailed(error);
        }
    }

    /**
     * Returns true only when the config has a non-empty "device" section that does not match this
     * device's info. A config with no device section never excludes the device.
     */
    public boolean isDeviceExcluded(Config config) {
        boolean shouldExclude = false;
        Config deviceConfig = config.getSection("device");
        if (!deviceConfig.isEmpty()) {
            shouldExclude = !new DeviceMatcher().parse(deviceConfig.toMap())
                    .matches(deviceMonitor, SUPPORTED_DEVICE_RULES);
        }

        return shouldExclude;
    }

    public boolean processResponse(boolean success, String response)
            throws JSONException {
        // No stored JSON is passed, so on a recoverable failure only a non-empty sharedConfig can
        // still yield a configuration.
        return processConfig(success, response, null);
    }

    /**
     * Returns true when monitorSession is false or missing, or when the device is excluded. In the
     * exclusion case it also writes false to both monitoring flags on the passed config, so later
     * readers of that config see the session as unmonitored.
     */
    public boolean isSessionUnmonitored(Config config) {
        if (config.getBoolean("monitorSession", Boolean.FALSE)) {
            if (isDeviceExcluded(config)) {
                config.put("isDeviceMonitored",
                        Boolean.FALSE);
                config.put("monitorSession",
                        Boolean.FALSE);
                return true;
            }
            return false;
        }

        return true;
    }

    public void loadConfig() {
        String configString = configStorage.get("clarisite_configuration");
        if (!TextUtils.isEmpty(configString)) {
            LOG.log('d',
                    "loaded configuration which was already stored to disk");
        }

        // The asset is read at most once per process, while sharedConfig is still null. A parse
        // failure leaves sharedConfig null and is only logged.
        if (!TextUtils.isEmpty(assetPath) && sharedConfig == null) {
            final String assetConfig = assetReader
                    .read(assetPath);
            if (!TextUtils.isEmpty(assetConfig)) {
                LOG.log('d', "loading configuration from asset folder");
                try {
                    sharedConfig =
                            new JsonConfig(JsonUtils.toMap(assetConfig), 1);
                } catch (JSONException e) {
                    LOG.log('w', "Failed building configuration from " +
                            "%s", assetPath);
                }
            } else {
                LOG.log('s',
                        "can't load config from assets folders %s",
                        assetPath);
            }
        }

        if (sharedConfig != null || !TextUtils.isEmpty(configString)) {
            try {
                // sharedConfig may still be null here when only a stored string exists; both
                // sources go to merge.
                String configJson = configValidator.merge(sharedConfig,
                        configString, isSensitiveHardeningEnabled());
                // On success, the loaded config's "takeSnapshot" value, defaulting to true, is
                // copied into SDK info as domRecordingEnabled. On failure, the stored copy is
                // dropped so the next start does not reload it.
                if (configValidator.load(configJson, 1)) {
                    final SdkInfoProvider sdkInfo = serviceLocator.findViewById(3);
                    sdkInfo.put("domRecordingEnabled",
                            configValidator.getConfig()
                                    .getBoolean("takeSnapshot", Boolean.TRUE));
                } else {
                    clearStoredConfig();
                }
            } catch (JSONException e) {
                LOG.log('w', "Failed building configuration from %s, " +
                        "using default configuration", configString);
            }
        }

        try {
            // A fetch is attempted even when nothing was loaded locally. A
            // RejectedExecutionException from the fetcher is only logged.
            fetchConfig();
        } catch (RejectedExecutionException e) {
            LOG.log('w', "Fetching configuration is already underway.");
        }
    }

    public final void fetchConfig() {
        if (fetchFromServer) {
            LOG.log('d', "Attempting to fetch new configuration from server");
            fetcher.fetch(this,
                    FetchRequests.create(
                            (ServiceEndpoints.Endpoint) serviceLocator
                                    .findViewById(26),
                            serviceLocator));
        } else {
            // The stored JSON, possibly null, is reported as a successful fetch; in this class
            // that only clears fetchInProgress.
            String current = this.configStorage.get("clarisite_configuration");
            LOG.log('d', "Using current existing configuration");
            this.onFetchCompleted(true, current);
        }
    }

    public final boolean isSensitiveHardeningEnabled() {
        // Defaults to false when SDK info has no value; the result is passed to every merge call.
        final SdkInfoProvider sdkInfo = serviceLocator.findViewById(3);
        return sdkInfo.getBoolean(
                "sensitiveDataHardeningConfiguration", Boolean.FALSE);
    }
}
