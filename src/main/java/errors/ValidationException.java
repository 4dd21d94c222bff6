package errors;

/**
 * An argument or state that the SDK does not accept; the message is a format with its arguments.
 */
public class ValidationException extends SdkException {
    public ValidationException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }
}
