package app.masking;

/**
 * Marks the parts that take part in fetching the configuration. The loader calls no member of
 * it; the fetch itself reports through app.service.ConfigFetcher.Callback.
 */
public interface ConfigFetchCallback {
}
