package app.handlers;

/**
 * A handler that can finish its work after it has answered.
 */
public interface AsyncRequestHandler extends RequestHandler {

    boolean isAsync();
}
