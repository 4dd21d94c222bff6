package app.handlers;

import app.service.WorkRequest;

/**
 * Does the work of one request type inside the service.
 */
public interface RequestHandler {

    RequestResult handle(WorkRequest request);
}
