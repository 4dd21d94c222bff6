package agent.core;

/**
 * The answer to a call on the host: a result or an error.
 */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);
}
