package app.service;

import org.json.JSONObject;

import app.handlers.RequestResult;

/**
 * Uploads a request's JSON to the collection server.
 */
public interface ServiceExecutor {

    RequestResult upload(JSONObject body);
}
