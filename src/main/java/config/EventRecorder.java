package config;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import device.DisplayInfo;

/**
 * The session's opening record: once per started session, the first event sent is preceded by
 * the device's grade and display scale, the configuration's version and the user's id.
 */
public class EventRecorder implements ConfigurableProcessor {
    public final DisplayInfo displayInfo;
    public volatile boolean pending;
    public volatile String configVersion = "";

    public EventRecorder(DisplayInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    public void startSession() {
        pending = true;
    }

    /**
     * The opening record if the session has not had it yet, else null.
     */
    public synchronized JSONObject takeSessionInfo(String userId) {
        if (!pending) {
            return null;
        }
        pending = false;
        try {
            return new JSONObject().put("type", "sessionInfo").put("performanceGrade", displayInfo.getPerformanceGrade())
                    .put("scale", displayInfo.getScale()).put("configVersion", configVersion).put("userId", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void configure(Config config) {
        configVersion = config.getValue("_cls_cfgver", "");
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}
