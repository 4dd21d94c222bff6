/*
 * An unchecked exception holding only a message; callers need not declare it.
 */
package app.errors;

public class AdapterException extends RuntimeException {

    public AdapterException(String message) {
        super(message);
    }
}
