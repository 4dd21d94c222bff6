package app.handlers;

/**
 * How a request ended. A result marked failed stands for a security failure, which the service
 * reports as a breach.
 */
public class RequestResult {

    public static final RequestResult FAILED = new RequestResult(false);

    public final boolean success;
    public boolean failed;

    public RequestResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void markFailed() {
        failed = true;
    }

    public boolean isFailed() {
        return failed;
    }
}
