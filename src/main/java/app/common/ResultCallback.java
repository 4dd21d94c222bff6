package app.common;

/**
 * Hears how an asynchronous step ended: its value, or a failure with its error.
 */
public interface ResultCallback<T> {

    void onResult(T value, boolean success, Exception error);
}
