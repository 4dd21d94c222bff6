package transport;

import app.service.AgentMetadataImpl;
import app.service.SdkInfoProvider;

/**
 * The agent's metadata as the agent keeps it: besides what travels with each request, the app's
 * id, the user's id, and where the configuration is fetched ("config" under the server's url).
 */
public class ConfigStoreImpl extends AgentMetadataImpl implements RequestDispatcher.ConfigStore {
    public final String appId;
    public volatile String userId;

    public ConfigStoreImpl(String serverUrl, String sessionId, String appId) {
        super(serverUrl, sessionId);
        this.appId = appId;
    }

    public static ConfigStoreImpl create(SdkInfoProvider sdkInfo, String sessionId) {
        return new ConfigStoreImpl(sdkInfo.getString("url"), sessionId, sdkInfo.getString("appId"));
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getConfigUrl() {
        return getUrl("config");
    }
}
