package core;

/**
 * The answer of an external rendering engine: a result, or an error with its code and details.
 */
public interface EngineCallback {

    void onSuccess(Object result);

    void onError(String code, String message, Object details);
}
