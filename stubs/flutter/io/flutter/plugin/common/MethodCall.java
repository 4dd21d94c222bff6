// Stand-in for the Flutter embedding's method call: the method's name and its arguments;
// argument(key) reads one argument of a map, arguments() gives them all.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Null without arguments; the arguments must be a map otherwise.
     */
    public Object argument(String key) {
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }

    public Object arguments() {
        return arguments;
    }
}
