// Stand-in for the Flutter embedding's method call: a is the method's name, b its arguments;
// a(key) reads one argument of a map, b() gives them all.
package d9;

import java.util.Map;

public class i_2 {
    public final String a;
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /**
     * Null without arguments; the arguments must be a map otherwise.
     */
    public Object a(String key) {
        return b == null ? null : ((Map<?, ?>) b).get(key);
    }

    public Object b() {
        return b;
    }
}
