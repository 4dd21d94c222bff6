/*
 * An unchecked exception holding only a message; callers need not declare it.
 */
package app.errors;

public class ProcessException extends RuntimeException {

    public ProcessException(String message) {
        super(message);
    }
}
