package app.service;

/**
 * The service's answer to a request.
 */
public interface ResponseData {

    int getInt(String key);

    boolean getBoolean(String key);
}
