/*
 * Builds a ServiceExecutor that POSTs a request's JSON body, stamped with the session id and
 * tokens from the agent metadata, to the server's "events" resource. Only a 2xx answer counts as
 * success. Its body may carry a "tokens" object whose values go to the token receiver found as
 * service 15 before success is returned. Non-2xx codes, I/O errors and JSON errors are logged and
 * become a failed RequestResult. TLS failures propagate as the two security exceptions; upload
 * declares no checked exceptions, so both must be unchecked.
 */
package app.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import app.errors.InvalidCertificateException;
import app.errors.SecurityBreachException;
import app.handlers.RequestResult;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.service.RequestService.AgentMetadata;
import app.session.SessionTokenReceiver;
import app.windowing.ViewLookup;

/**
 * Makes the executor that posts requests to the collection server that the agent's metadata
 * names; tokens in the server's answer go to the token receiver (service 15).
 */
public class ServiceEndpointFactory {

    public static final Logger LOG = LoggerFactory.getLogger(ServiceEndpointFactory.class);

    /**
     * The lambda keeps the metadata object and reads it at each upload, so a later session id or
     * token update reaches the next request.
     */
    public static ServiceExecutor create(AgentMetadata metadata, ViewLookup services) {
        return body -> upload(metadata, services, body);
    }

    static RequestResult upload(AgentMetadata metadata, ViewLookup services, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            // Writes into the caller's body: any "sessionId" or "tokens" key it already had is
            // replaced.
            body.put("sessionId", metadata.getSessionId());
            body.put("tokens", new JSONObject(metadata.getTokens()));
            // getUrl adds a slash only when the server url lacks one, so both "base" and "base/"
            // give "base/events".
            connection = (HttpURLConnection) new URL(metadata.getUrl("events")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so 200 and 299 pass while 304 or 404
            // fail.
            if (code / 100 != 2) {
                LOG.log('w', "upload refused with HTTP %d", code);
                return new RequestResult(false);
            }
            String answer = ConfigFetcher.readText(connection.getInputStream());
            // An empty answer, or one without a "tokens" object, leaves the receiver untouched; an
            // answer that is not JSON throws JSONException and ends in the failed result below.
            JSONObject tokens = answer.isEmpty() ? null : new JSONObject(answer).optJSONObject("tokens");
            if (tokens != null) {
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, tokens.getString(key));
                }
                // A runtime exception thrown by the receiver escapes upload, though the finally
                // block still disconnects.
                services.<SessionTokenReceiver>findViewById(15).setSessionTokens(values);
            }
            return new RequestResult(true);
        } catch (SSLPeerUnverifiedException e) {
            throw new SecurityBreachException(e.getMessage());
        } catch (SSLException e) {
            throw new InvalidCertificateException(e.getMessage());
        } catch (IOException | JSONException e) {
            LOG.logError('e', "upload to %s failed", e, metadata.getServerUrl());
            return new RequestResult(false);
        } finally {
            // connection is still null when stamping the body or opening the URL fails, hence the
            // check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
