package example;

import static glassbox.plugin.FlutterHost.map;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import d9.i_2;
import glassbox.plugin.FlutterHost;
import stubs.server.CollectionServer;

/**
 * The example's Flutter host, run under Robolectric with `mvn -B test -Dtest=FlutterExample`: the
 * stand-in engine attaches the plugin to a shown Activity and, as the Dart side would, drives a
 * short session against the server stand-in; then it prints what the plugin sent back and what the
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {

    @Test
    public void run() throws Exception {
        CollectionServer server = new CollectionServer();
        try {
            FlutterHost host = new FlutterHost(true);
            host.call("start", map("appid", "example-app", "url", server.url()));
            host.awaitDart("sessionStarted");
            host.call("startScreen", map("screenName", "Home", "delayMs", 0));
            host.call("reportCustomEvent", map("eventName", "checkout", "eventParams", map("items", "2", "total", "30")));
            host.call("stop", null);
            host.awaitDart("sessionStopped");
            host.runServices();
            assertNotNull(server.await("/events", 10_000));

            for (i_2 call : host.dartCalls) {
                System.out.println("plugin -> Dart: " + call.a + " " + call.b);
            }
            server.received().forEach(received -> System.out.println("server got: " + received));
        } finally {
            server.stop();
        }
    }
}
