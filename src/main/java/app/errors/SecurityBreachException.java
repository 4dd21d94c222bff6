/*
 * An unchecked exception holding only a message; callers need not declare it.
 */
package app.errors;

public class SecurityBreachException extends RuntimeException {

    public SecurityBreachException(String message) {
        super(message);
    }
}
