package app.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fetches the configuration over HTTP on its own thread and reports the answer to the callback.
 */
public class ConfigFetcher {

    /**
     * tryStartFetch claims the fetch; exactly one of the two completion calls follows it.
     */
    public interface Callback {

        boolean tryStartFetch();

        void onFetchFailed(Throwable error);

        void onFetchCompleted(boolean success, String response);
    }

    /**
     * One thread for all fetchers: the loaders let one fetch run at a time.
     */
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "config-fetch");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Throws RejectedExecutionException when the callback has a fetch underway.
     */
    public void fetch(final Callback callback, final FetchRequests request) {
        if (!callback.tryStartFetch()) {
            throw new RejectedExecutionException("a configuration fetch is underway");
        }
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                boolean success = code == HttpURLConnection.HTTP_OK;
                String body = readText(success ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                // A server's refusal keeps its text, or its status when it sent none.
                callback.onFetchCompleted(success, success || !body.isEmpty() ? body : "HTTP " + code);
            } catch (IOException | RuntimeException e) {
                callback.onFetchFailed(e);
            }
        });
    }

    public static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
