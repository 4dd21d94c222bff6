/*
 * Sends event batches and session-event requests to ClarisiteService and routes the replies back
 * to callers. Each send registers its callback in pendingCallbacks at the index of its request
 * type, builds a payload through the current transport, and sends it. The service replies through
 * ResultCallback, which runs on handlerThread, applies any session tokens, and hands the result to
 * the callback it clears from the slot. A slot holds at most one callback, so a second send of the
 * same type with a callback is rejected until the first result, a send failure, a security breach
 * or shutdown clears it. configure can swap the transport and the RPC flag between sends.
 */
package app.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import config.Config;
import config.ConfigurableProcessor;
import app.masking.MaskingListener;
import app.masking.ViewProcessor;
import app.tracking.events.EventParcel;
import app.tracking.events.EventWindowDetector;
import app.tracking.events.NonParcelableEvent;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import com.clarisite.mobile.ClarisiteService;

public class RpcRequestDispatcher implements RequestService, MaskingListener, ConfigurableProcessor {

    /**
     * These static accessors let ResultCallback reach the breach listener, the callback slots and
     * token handling of its outer instance.
     */
    public static BreachListener getBreachListener(RpcRequestDispatcher rpcRequestDispatcher) {
        return rpcRequestDispatcher.breachListener;
    }

    public static AtomicReferenceArray getPendingCallbacks(RpcRequestDispatcher rpcRequestDispatcher) {
        return rpcRequestDispatcher.pendingCallbacks;
    }

    public static void applySessionTokens(RpcRequestDispatcher rpcRequestDispatcher, Map map) {
        rpcRequestDispatcher.dispatchTokens(map);
    }

    public final AgentMetadata agentMetadata;
    /**
     * One slot per request type, indexed directly by the type number; null means no callback is
     * waiting for that type.
     */
    public final AtomicReferenceArray<ResponseCallback> pendingCallbacks;
    public final SdkInfoProvider settingsProvider;
    public final Context context;
    public final ViewProcessor configCache;
    public final AppState appState;

    public ResultReceiver resultReceiver;
    public final HandlerThread handlerThread;
    public final BreachListener breachListener;
    public RequestTransport transport;
    /**
     * Chooses between type 0, which ships events inside the payload, and type 5, which hands them
     * over through WorkRequest.pendingEvents; configure updates it.
     */
    public boolean rpcEnabled = true;

    public RpcRequestDispatcher(Context context, AgentMetadata agentMetadata, SdkInfoProvider settingsProvider, ViewProcessor configCache, AppState appState, BreachListener breachListener) {
        this.context = context;
        this.agentMetadata = agentMetadata;
        this.pendingCallbacks = new AtomicReferenceArray<>(REQUEST_TYPES.length);
        this.settingsProvider = settingsProvider;
        this.transport = settingsProvider.getRequestTransport();
        this.configCache = configCache;
        this.appState = appState;
        // Results are delivered on this thread because the ResultReceiver below is bound to its
        // looper; the thread is started here and quit in shutdown.
        this.handlerThread = new HandlerThread("ClarisiteService.Handler");
        this.handlerThread.start();
        this.resultReceiver = new ResultCallback(new Handler(handlerThread.getLooper()));
        this.breachListener = breachListener;
    }

    @Override
    public void onUpdate(ViewLookup services) {
        // nop
    }

    @Override
    public void sendEvents(List<? extends EventWindowDetector> events, ResponseCallback callback) {
        int type = rpcEnabled ? 0 : 5;
        // Registration comes before the payload is built, so a rejected duplicate throws
        // RejectedExecutionException without building or sending anything.
        registerCallback(type, callback);

        RequestPayload<?> payload = createRequest(type);
        if (type == 0) {
            payload.putParcelableList("events",
                    toParcelableList(events));
        } else {
            // This is a shared static field that only this send writes; the type's callback slot
            // keeps one such send pending at a time.
            WorkRequest.pendingEvents = events;
        }

        executeRequest(type, payload);
    }

    @Override
    public void sendSessionEvents(List<Integer> ids, String session, ResponseCallback callback) {
        int type = 1;
        registerCallback(type, callback);

        RequestPayload<?> payload = createRequest(type);
        // The ids are copied into an ArrayList because the payload only accepts that type.
        payload.putIntegerList("event_ids", new ArrayList<>(ids));
        payload.putString("session", session);

        executeRequest(type, payload);
    }

    @Override
    public void shutdown() {
        if (handlerThread!= null) {
            handlerThread.quit();
        }
        // Clearing every slot drops callbacks still waiting for results and lets new sends of any
        // type register again.
        for (int i = 0; i < pendingCallbacks.length(); i++) {
            pendingCallbacks.set(i, null);
        }
    }

    @Override
    public boolean isRequestPending(int requestType) {
        return pendingCallbacks.get(requestType) != null;
    }

    @Override
    public void onAgentStopped() {
    }

    public final void registerCallback(int requestType, ResponseCallback callback) {
        // A null callback is never stored, so such a send leaves the slot free and its response
        // reaches no callback.
        if (null == callback) {
            return;
        }

        // compareAndSet only succeeds on an empty slot; for example, with RPC enabled, two
        // sendEvents calls with callbacks: the first fills slot 0, and the second finds it taken
        // and throws.
        if (!pendingCallbacks.compareAndSet(requestType, null, callback)) {
            throw new RejectedExecutionException(String.format("Service already processing task %s with registered service callback", requestType));
        }
    }

    public final RequestPayload<?> createRequest(int type) {
        // Every payload carries the request type under "Request", the receiver the service answers
        // through, and the agent metadata, which must be Parcelable or the cast throws
        // ClassCastException.
        RequestPayload request = transport.createRequest(context);
        request.putInt("Request", type);
        request.putParcelable("receiver", resultReceiver);
        request.putParcelable("agentMetadata", (Parcelable)agentMetadata);
        return request;
    }

    public final void executeRequest(int requestType, RequestPayload<?> request) {
        try {
            transport.send(context, request);
        } catch (Exception e) {
            // sending failed, so no result will arrive for the registered callback
            ResponseCallback callback = pendingCallbacks.getAndSet(requestType, null);
            // Only a callback still in the slot gets onError, and getAndSet clears the slot so the
            // type can be sent again.
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.SERVICE_IDS;
    }

    public final void dispatchTokens(Map<String,String> tokens) {
        String cfgVer = tokens.get("_cls_cfgver");
        // When the version changed, the key is removed before the tokens are stored and the cache
        // is cleared; otherwise the key stays in the map passed to updateTokens.
        if (isTokenChanged(cfgVer)) {
            tokens.remove("_cls_cfgver");
            configCache.getCache().clear();
        }
        ((AgentMetadataImpl)agentMetadata).updateTokens(tokens);
    }

    public final boolean isTokenChanged(String cfgVer) {
        // Examples: "0" or an empty value gives false, while "7" gives true if the app state asks
        // for a refresh or its stored version differs, such as a stored "6".
        return !TextUtils.isEmpty(cfgVer) &&
                !cfgVer.equals("0") &&
                (appState.shouldRefreshConfig() || !appState.getConfigVersion().equals(cfgVer));
    }

    @Override
    public void configure(Config updates) {
        transport = settingsProvider.getRequestTransport();
        // A missing useRpc key counts as true, and a forced RPC setting wins over a false value.
        rpcEnabled = updates.getBoolean("useRpc", Boolean.TRUE).booleanValue() || settingsProvider.isRpcForced();
    }

    public static ArrayList<Parcelable> toParcelableList(List<? extends EventWindowDetector> events) {
        // Events that are neither Parcelable nor NonParcelableEvent are skipped, so the result can
        // be shorter than the input; an empty input gives an empty list.
        ArrayList<Parcelable> eventsList = new ArrayList<Parcelable>(events.size());
        for (EventWindowDetector event : events) {
            Parcelable parcelable = toParcelable(event);
            if (null == parcelable) {
                continue;
            }
            eventsList.add(parcelable);
        }

        return eventsList;
    }

    public static Parcelable toParcelable(EventWindowDetector event) {
        // The Parcelable check comes first, so an event that is both is sent as it is rather than
        // wrapped in an EventParcel.
        if (event instanceof Parcelable) {
            return (Parcelable)event;
        }

        if (event instanceof NonParcelableEvent) {
            return new EventParcel((NonParcelableEvent)event);
        }

        return null;
    }

    public static class BundleResponse implements ResponseData {
        public final Bundle bundle;
        public BundleResponse(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public int getInt(String key) {
            return bundle.getInt(key);
        }

        @Override
        public boolean getBoolean(String key) {
            return bundle.getBoolean(key);
        }
    }

    /**
     * Receives the service's replies on handlerThread; a reply is matched to its callback only
     * through the "Request" type stored in the bundle.
     */
    public class ResultCallback extends ResultReceiver {
        public ResultCallback(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (ClarisiteService.RESULT_CODE != resultCode) {
                return;
            }

            int type = resultData.getInt("Request", -1);
            // On a security breach the listener is notified and the slot is cleared, so the later
            // lookup finds no callback and onResponse isn't called; tokens are still applied.
            if (resultData.getBoolean("securityBreach", false)) {
                if (null != getBreachListener(RpcRequestDispatcher.this)) {
                    getBreachListener(RpcRequestDispatcher.this).onSecurityViolation();
                }
                getPendingCallbacks(RpcRequestDispatcher.this).getAndSet(type, null);
            }

            // session tokens returned with the result are applied locally
            Bundle token = resultData.getBundle("token");
            if (token != null) {
                Map<String, String> sessionTokens = new HashMap<>();
                // Each token value is read as a String into a new map, because dispatchTokens may
                // remove the version key from the map it gets.
                for (String key : token.keySet()) {
                    sessionTokens.put(key, token.getString(key));
                }
                if (!sessionTokens.isEmpty()) {
                    applySessionTokens(RpcRequestDispatcher.this, sessionTokens);
                }
            }

            // getAndSet both takes and clears the slot, so the callback fires once and the type is
            // free for the next send before the callback runs.
            ResponseCallback callback = (ResponseCallback) getPendingCallbacks(RpcRequestDispatcher.this).getAndSet(type, null);
            if (callback != null) {
                callback.onResponse(new BundleResponse(resultData));
            }
        }
    }

    public interface RequestTransport<T> {
        RequestPayload<T> createRequest(Context context);
        void send(Context context, RequestPayload<T> payload);
    }

    public interface RequestPayload<TRANSPORT> {
        void putString(String key, String value);
        void putInt(String key, int value);
        void putParcelableList(String key, ArrayList<Parcelable> events);
        void putParcelable(String key, Parcelable value);
        void putIntegerList(String key, ArrayList<Integer> events);
        TRANSPORT getTransport();
    }
}
