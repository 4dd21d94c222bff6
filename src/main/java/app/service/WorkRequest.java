package app.service;

import java.util.List;

import app.tracking.events.EventWindowDetector;

/**
 * A request of a given type with optional event data. The data is null when only the type is
 * given.
 */
public class WorkRequest<D extends EventWindowDetector> {
    public final int type;
    public final List<D> data;

    // events handed over directly when a request is not sent through RPC
    public static List<? extends EventWindowDetector> pendingEvents = null;

    public WorkRequest(int type) {
        this(type, null);
    }

    public WorkRequest(int type, List<D> data) {
        this.type = type;
        this.data = data;
    }

    public List<D> getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
