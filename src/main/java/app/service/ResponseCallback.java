package app.service;

/**
 * Told the service's answer to a request, or why the request could not be sent.
 */
public interface ResponseCallback {

    void onResponse(ResponseData response);

    void onError(Exception error);
}
