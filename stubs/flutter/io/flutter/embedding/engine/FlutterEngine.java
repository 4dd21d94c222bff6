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

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngine {
    final Context context;
    final List<FlutterPlugin> plugins = new ArrayList<>();
    final Map<String, MethodChannel.MethodCallHandler> pluginHandlers = new ConcurrentHashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
    }

    public void attachToActivity(Activity activity) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
            }
        }
    }

    /**
     * A plugin's channel sets its handler; null removes it.
     */
    public void setPluginHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            pluginHandlers.remove(channel);
        } else {
            pluginHandlers.put(channel, handler);
        }
    }

    /**
     * The Dart side of a channel, which gets the plugin's calls.
     */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /**
     * A call from the Dart side; with no handler on the channel it is not implemented.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        deliver(pluginHandlers.get(channel), new MethodCall(method, arguments), result);
    }

    /**
     * A call from a plugin to the Dart side. A call without a result gets no answer.
     */
    public void toDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dartHandlers.get(channel), call, result);
    }

    static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
