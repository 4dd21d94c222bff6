package app.service;

/**
 * The SDK's settings (service 3).
 */
public interface SdkInfoProvider {

    void put(String key, Object value);

    Boolean getBoolean(String key, Boolean defaultValue);

    String getString(String key);
}
