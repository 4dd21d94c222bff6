// Stand-in for the Flutter embedding's plugin interface (the engine is a host program, not rebuilt):
// onAttachedToEngine is called when the engine attaches the plugin, onDetachedFromEngine when it
// detaches it. The binding hands the plugin the app's context and the engine, which here carries
// the channels as their messenger.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context context;
        private final FlutterEngine engine;

        public FlutterPluginBinding(Context context, FlutterEngine engine) {
            this.context = context;
            this.engine = engine;
        }

        public Context getApplicationContext() {
            return context;
        }

        public FlutterEngine getBinaryMessenger() {
            return engine;
        }
    }
}
