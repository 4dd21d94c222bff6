/*
 * Carries dispatcher requests as Android Intents. createRequest builds an explicit Intent aimed at
 * ClarisiteService and wraps it in a payload. The dispatcher fills that payload with extras
 * through the put methods, and send starts the service with the finished Intent. The payload holds
 * no state beyond the Intent it wraps, so each request needs its own createRequest call.
 */
package app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.clarisite.mobile.ClarisiteService;

import java.util.ArrayList;

public class IntentTransport implements RpcRequestDispatcher.RequestTransport<Intent> {

    /**
     * Each put method writes straight into the wrapped Intent as an extra, so a later put with the
     * same key replaces the earlier value.
     */
    public static class IntentRequestPayload implements RpcRequestDispatcher.RequestPayload<Intent> {
        public final Intent intent;

        public IntentRequestPayload(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void putString(String key, String value) {
            intent.putExtra(key, value);
        }
        @Override
        public void putInt(String key, int value) {
            intent.putExtra(key, value);
        }
        @Override
        public void putParcelableList(String key, ArrayList<Parcelable> events) {
            intent.putParcelableArrayListExtra(key, events);
        }
        @Override
        public void putParcelable(String key, Parcelable value) {
            intent.putExtra(key, value);
        }
        @Override
        public void putIntegerList(String key, ArrayList<Integer> events) {
            intent.putIntegerArrayListExtra(key, events);
        }
        @Override
        public Intent getTransport() {
            return intent;
        }
    }

    @Override
    public RpcRequestDispatcher.RequestPayload<Intent> createRequest(Context context) {
        return new IntentRequestPayload(new Intent(context, ClarisiteService.class));
    }

    @Override
    public void send(Context context, RpcRequestDispatcher.RequestPayload<Intent> payload) {
        context.startService(payload.getTransport());
    }
}
