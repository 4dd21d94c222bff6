// Stand-in for the Flutter engine, the host program that runs the app's Dart side (not rebuilt):
// it attaches plugins and the activity, delivers the Dart side's method calls to the handler that a
// plugin's channel sets, and hands the plugin's calls to the Dart side to the handler that the
// test or the example sets for that channel.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import d9.i_2;
import d9.j_2;
import u8.a_2;
import v8.c_2;

public class FlutterEngine {
    final Context context;
    final List<a_2> plugins = new ArrayList<>();
    final Map<String, j_2.c_2> pluginHandlers = new ConcurrentHashMap<>();
    final Map<String, j_2.c_2> dartHandlers = new ConcurrentHashMap<>();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public void add(a_2 plugin) {
        plugins.add(plugin);
        plugin.b(new a_2.b_2(context, this));
    }

    public void attachToActivity(Activity activity) {
        for (a_2 plugin : plugins) {
            if (plugin instanceof v8.a_2) {
                ((v8.a_2) plugin).a(new c_2(activity));
            }
        }
    }

    /**
     * A plugin's channel sets its handler; null removes it.
     */
    public void setPluginHandler(String channel, j_2.c_2 handler) {
        if (handler == null) {
            pluginHandlers.remove(channel);
        } else {
            pluginHandlers.put(channel, handler);
        }
    }

    /**
     * The Dart side of a channel, which gets the plugin's calls.
     */
    public void setDartHandler(String channel, j_2.c_2 handler) {
        dartHandlers.put(channel, handler);
    }

    /**
     * A call from the Dart side; with no handler on the channel it is not implemented.
     */
    public void invokeMethod(String channel, String method, Object arguments, j_2.d_2 result) {
        deliver(pluginHandlers.get(channel), new i_2(method, arguments), result);
    }

    /**
     * A call from a plugin to the Dart side. A call without a result gets no answer.
     */
    public void toDart(String channel, i_2 call, j_2.d_2 result) {
        deliver(dartHandlers.get(channel), call, result);
    }

    static void deliver(j_2.c_2 handler, i_2 call, j_2.d_2 result) {
        if (handler != null) {
            handler.q(call, result);
        } else if (result != null) {
            result.c();
        }
    }
}
