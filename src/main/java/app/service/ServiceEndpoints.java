package app.service;

/**
 * The server addresses that the agent talks to.
 */
public interface ServiceEndpoints {

    /**
     * Where the configuration is fetched from (the config store, service 26, gives it).
     */
    interface Endpoint {

        String getConfigUrl();
    }
}
