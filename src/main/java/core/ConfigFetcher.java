package core;

import android.content.Context;

import org.json.JSONException;

import app.masking.ConfigListener;
import app.masking.ConfigLoader;
import app.windowing.ViewLookup;
import config.Config;
import config.ConfigValidator;
import device.DisplayInfo;
import util.AssetReader;
import util.KeyValueStorage;

/**
 * The configuration task that the agent starts: loads the stored and asset configuration,
 * fetches the server's (or replays the stored one), and hands each completed configuration to
 * the listeners.
 */
public class ConfigFetcher extends ConfigLoader implements SessionTask {

    /**
     * configPath names the asset configuration; fetchConfiguration false replays the stored one
     * instead of fetching.
     */
    public ConfigFetcher(Context context, DisplayInfo displayInfo, ViewLookup services,
            String configPath, boolean offlineAllowed, boolean fetchConfiguration) {
        super(new ConfigValidator(), new app.service.ConfigFetcher(), context,
                new KeyValueStorage(context), services.findViewById(32), displayInfo, services,
                offlineAllowed, configPath, new AssetReader(context), fetchConfiguration);
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean execute() {
        loadConfig();
        return true;
    }

    @Override
    public void onFetchFailed(Throwable error) {
        super.onFetchFailed(error);
        complete(false, error.getMessage());
    }

    @Override
    public void onFetchCompleted(boolean success, String response) {
        super.onFetchCompleted(success, response);
        complete(success, response);
    }

    /**
     * A configuration that passes is marked for the device and dispatched; processConfig reports
     * the rest to the listeners.
     */
    public void complete(boolean success, String response) {
        try {
            if (processResponse(success, response)) {
                Config config = configValidator.getConfig();
                if (shouldMonitorSession(config)) {
                    LOG.log('i', "the configuration leaves this session unmonitored");
                }
                dispatchConfig(config);
            }
        } catch (JSONException e) {
            notifyError(e);
        }
    }
}
