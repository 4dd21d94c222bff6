package agent.core;

/**
 * The session configuration under the name the SDK's public API uses.
 */
public class SdkConfig extends SessionConfig {
    SdkConfig(Builder builder) {
        super(builder);
    }
}
