package errors;

/**
 * A call on the SDK's API that could not be done.
 */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
