package app.service;

import android.content.Context;
import android.content.Intent;

import com.clarisite.mobile.ClarisiteService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The direct hand-over: the request runs in this process on a worker thread, as the service would
 * run it, without starting the service.
 */
public class DirectTransport implements RpcRequestDispatcher.RequestTransport<Intent> {

    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DirectTransport");
        thread.setDaemon(true);
        return thread;
    });

    public SessionServiceClient client;

    @Override
    public RpcRequestDispatcher.RequestPayload<Intent> createRequest(Context context) {
        return new IntentTransport.IntentRequestPayload(new Intent());
    }

    @Override
    public void send(Context context, RpcRequestDispatcher.RequestPayload<Intent> payload) {
        if (client == null) {
            client = new SessionServiceClient(context.getApplicationContext());
        }
        SessionServiceClient target = client;
        WORKER.execute(() -> ClarisiteService.handle(target, payload.getTransport()));
    }
}
