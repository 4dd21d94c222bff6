package app.service;

import app.windowing.ViewLookup;

/**
 * One configuration request: the address that the fetcher reads.
 */
public class FetchRequests {

    public final String url;

    public FetchRequests(String url) {
        this.url = url;
    }

    public static FetchRequests create(ServiceEndpoints.Endpoint endpoint, ViewLookup services) {
        return new FetchRequests(endpoint.getConfigUrl());
    }
}
