/*
 * An unchecked exception holding only a message; callers need not declare it.
 */
package app.errors;

public class InvalidCertificateException extends RuntimeException {

    public InvalidCertificateException(String message) {
        super(message);
    }
}
