/*
 * Holds the settings a session starts with, built through the nested Builder, whose setters each
 * return the builder for chaining. The constructor flattens the builder into two maps. options
 * holds the app's id, url, activity, custom user id, policy flag and excluded screens, and sdkInfo
 * holds the SDK type and hybrid flag. The context and the Flutter bridge are kept as fields.
 */
package agent.core;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hybrid.FlutterConfig;

/**
 * What a session starts with: the app's context, its id, the server's url and the host's options.
 * Made by the Builder.
 */
public class SdkConfig {
    public final Context context;
    /**
     * The getters return these maps themselves, so a caller's changes show in every later read.
     */
    public final Map<String, Object> options = new HashMap<>();
    public final Map<String, Object> sdkInfo = new HashMap<>();
    public final FlutterConfig flutterConfig;

    SdkConfig(Builder builder) {
        this.context = builder.context;
        this.flutterConfig = builder.flutterConfig;
        // Unset values are stored as null and unset flags as false, under fixed keys. For example,
        // ExampleApp's builder with a context, appId "example-app" and a url yields options with
        // appId, url, activity null, cuid null, internalConfigurationPolicy false and
        // screensToExclude null, plus sdkInfo with sdkType null and hybridMode false.
        options.put("appId", builder.appId);
        options.put("url", builder.url);
        options.put("activity", builder.activity);
        options.put("cuid", builder.customUserId);
        options.put("internalConfigurationPolicy", builder.internalPolicy);
        // The list is stored as given, not copied, so later changes the caller makes to it show in
        // the options.
        options.put("screensToExclude", builder.excludedScreens);
        sdkInfo.put("sdkType", builder.sdkType);
        sdkInfo.put("hybridMode", builder.hybridMode);
    }

    public Context getContext() {
        return context;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public Map<String, Object> getSdkInfo() {
        return sdkInfo;
    }

    public FlutterConfig getFlutterConfig() {
        return flutterConfig;
    }

    /**
     * The host's view class names come from the Flutter bridge; null without one.
     */
    public Map<Integer, String> getClassNames() {
        return flutterConfig != null ? flutterConfig.getClassNames() : null;
    }

    public static class Builder {
        Context context;
        Activity activity;
        String url;
        String appId;
        String sdkType;
        String customUserId;
        boolean hybridMode;
        boolean internalPolicy;
        List<String> excludedScreens;
        FlutterConfig flutterConfig;

        public static Builder builder() {
            return new Builder();
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder sdkType(String sdkType) {
            this.sdkType = sdkType;
            return this;
        }

        public Builder bridge(FlutterConfig flutterConfig) {
            this.flutterConfig = flutterConfig;
            return this;
        }

        /**
         * The builder has no way to clear this flag once it is set; a new builder starts with it
         * false.
         */
        public Builder enableHybridMode() {
            this.hybridMode = true;
            return this;
        }

        public Builder customUserId(String customUserId) {
            this.customUserId = customUserId;
            return this;
        }

        public Builder internalPolicy() {
            this.internalPolicy = true;
            return this;
        }

        public Builder excludedScreens(List<String> excludedScreens) {
            this.excludedScreens = excludedScreens;
            return this;
        }

        /**
         * Each call makes a new config with its own maps, so one builder can build several
         * configs.
         */
        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
