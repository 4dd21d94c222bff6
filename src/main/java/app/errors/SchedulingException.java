/*
 * An unchecked exception holding only a message; callers need not declare it.
 */
package app.errors;

public class SchedulingException extends RuntimeException {

    public SchedulingException(String message) {
        super(message);
    }
}
