package app.handlers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

import app.reporting.JsonSerializable;
import app.service.ServiceExecutor;
import app.service.WorkRequest;

/**
 * Uploads a request's events (their JSON) through the executor; the events it sent then go to
 * its config, on a worker thread when the config is async.
 */
public class RequestProcessor<T> implements AsyncRequestHandler {

    public final Context context;
    public final ServiceExecutor executor;
    public final ProcessorConfig<T> config;

    public RequestProcessor(Context context, ServiceExecutor executor, ProcessorConfig<T> config) {
        this.context = context;
        this.executor = executor;
        this.config = config;
    }

    @Override
    public boolean isAsync() {
        return config.isAsync();
    }

    @Override
    public RequestResult handle(WorkRequest request) {
        List<? extends JsonSerializable> events = request.getData() == null
                ? Collections.emptyList() : request.getData();
        JSONObject body = new JSONObject();
        try {
            JSONArray json = new JSONArray();
            for (JsonSerializable event : events) {
                json.put(event.toJson());
            }
            body.put("type", request.getType());
            body.put("events", json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        RequestResult result = executor.upload(body);
        if (result.isSuccess()) {
            Iterable<T> sent = (Iterable<T>) events;
            if (isAsync()) {
                new Thread(() -> config.processRequests(sent), "RequestProcessor").start();
            } else {
                config.processRequests(sent);
            }
        }
        return result;
    }

    /**
     * Whether the sent events are processed on a worker thread, and how.
     */
    public interface ProcessorConfig<T> {

        boolean isAsync();

        void processRequests(Iterable<T> events);
    }
}
