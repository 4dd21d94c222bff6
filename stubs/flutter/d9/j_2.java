// Stand-in for the Flutter embedding's method channel, carried by the engine stand-in: e sets the
// handler (c_2) that gets the Dart side's calls, c and d invoke a method on the Dart side, and d_2
// is the answer to a call (a: success, b: error, c: not implemented).
package d9;

import io.flutter.embedding.engine.FlutterEngine;

public class j_2 {

    public interface c_2 {
        void q(i_2 call, d_2 result);
    }

    public interface d_2 {
        void a(Object result);

        void b(String errorCode, String errorMessage, Object errorDetails);

        void c();
    }

    private final FlutterEngine engine;
    private final String name;

    public j_2(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void e(c_2 handler) {
        engine.setPluginHandler(name, handler);
    }

    public void c(String method, Object arguments) {
        d(method, arguments, null);
    }

    public void d(String method, Object arguments, d_2 result) {
        engine.toDart(name, new i_2(method, arguments), result);
    }
}
