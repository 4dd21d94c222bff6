package app.exceptions;

/**
 * A snapshot that was started and given up; the event goes on without it.
 */
public class SnapshotAbortedException extends Exception {

    public SnapshotAbortedException(String message) {
        super(message);
    }
}
