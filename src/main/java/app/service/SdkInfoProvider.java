package app.service;

/**
 * The SDK's settings (service 3).
 */
public interface SdkInfoProvider {

    void put(String key, Object value);

    <T> T get(String key, T defaultValue);

    Boolean getBoolean(String key, Boolean defaultValue);

    String getString(String key);

    /**
     * The service started by an Intent, or the direct hand-over in this process when the setting
     * "useService" is false.
     */
    default RpcRequestDispatcher.RequestTransport<?> getRequestTransport() {
        return getBoolean("useService", Boolean.TRUE) ? new IntentTransport() : new DirectTransport();
    }

    /**
     * With "forceRpc" set, events go through the payload even when the configuration turns RPC off.
     */
    default boolean isRpcForced() {
        return getBoolean("forceRpc", Boolean.FALSE);
    }
}
