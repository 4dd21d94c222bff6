package startup;

import errors.SdkException;

/**
 * A session that could not start; the code tells why (8: the user opted out).
 */
public class SessionException extends SdkException {
    public final int code;

    public SessionException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
