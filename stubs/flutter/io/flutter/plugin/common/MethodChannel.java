// Stand-in for the Flutter embedding's method channel, carried by the engine stand-in:
// setMethodCallHandler sets the handler that gets the Dart side's calls, invokeMethod invokes a
// method on the Dart side, and Result is the answer to a call.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final FlutterEngine engine;
    private final String name;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        engine.setPluginHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        engine.toDart(name, new MethodCall(method, arguments), result);
    }
}
