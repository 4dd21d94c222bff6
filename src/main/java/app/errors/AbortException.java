/*
 * An unchecked exception holding only a message; callers need not declare it.
 */
package app.errors;

public class AbortException extends RuntimeException {

    public AbortException(String message) {
        super(message);
    }
}
