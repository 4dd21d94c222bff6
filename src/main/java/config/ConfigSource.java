package config;

import android.content.Context;

import app.service.RequestService.AgentMetadata;

/**
 * A configuration together with the context and the agent's metadata it applies to (service 18).
 */
public class ConfigSource {

    public final Config config;
    public final Context context;
    public final AgentMetadata metadata;

    public ConfigSource(Config config, Context context, AgentMetadata metadata) {
        this.config = config;
        this.context = context;
        this.metadata = metadata;
    }
}
