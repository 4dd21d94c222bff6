package app.service;

import app.handlers.AsyncRequestHandler;
import app.handlers.RequestResult;

/**
 * Finds the handler of a request type and runs requests through it.
 */
public interface HandlerLookup {

    AsyncRequestHandler getHandlerIfAsync(int requestType);

    RequestResult handle(WorkRequest request);
}
