// Stand-in for the Flutter embedding's plugin interface (the engine is a host program, not rebuilt):
// b is called when the engine attaches the plugin, t when it detaches it. The binding b_2 hands
// the plugin the app's context (a) and the engine that carries its channels (b).
package u8;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

public interface a_2 {

    void b(b_2 binding);

    void t(b_2 binding);

    class b_2 {
        private final Context context;
        private final FlutterEngine engine;

        public b_2(Context context, FlutterEngine engine) {
            this.context = context;
            this.engine = engine;
        }

        public Context a() {
            return context;
        }

        public FlutterEngine b() {
            return engine;
        }
    }
}
