/*
 * Tests the service side of the request path. SessionServiceClient runs WorkRequests through a
 * RequestHandlerRegistry, and the service's static handle method sends the outcome to the
 * ResultReceiver in the Intent. serve() builds a type 0 request with an empty event list and
 * captures the bundle sent back, while its receiver checks the result code. The tests cover lazy
 * registry creation, how failures map to the breach flag, server tokens coming back in the answer,
 * and which ids resolveService answers.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.clarisite.mobile.ClarisiteService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import app.errors.AdapterException;
import app.errors.InvalidCertificateException;
import app.errors.SecurityBreachException;
import app.handlers.RequestHandler;
import config.Config;
import config.ConfigSource;
import device.DisplayInfo;

/** The service's side: the client runs requests, the service answers on the receiver. */
@RunWith(RobolectricTestRunner.class)
public class SessionServiceClientTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * An upload to this address fails, as the token test asserts.
     */
    final AgentMetadataImpl metadata = new AgentMetadataImpl("http://127.0.0.1:9/", "s1");
    Bundle answer;

    /** Runs a type 0 request with no events through the service's handling; returns its answer. */
    Bundle serve(SessionServiceClient client) {
        Intent intent = new Intent();
        intent.putExtra("Request", 0);
        intent.putExtra("agentMetadata", metadata);
        intent.putParcelableArrayListExtra("events", new ArrayList<>());
        // A ResultReceiver built with a null handler runs onReceiveResult on the sending thread,
        // so answer is set before handle returns.
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                assertEquals(85492, resultCode);
                answer = resultData;
            }
        });
        ClarisiteService.handle(client, intent);
        return answer;
    }

    @Test
    public void executeBuildsTheRegistryOnceAndUnknownTypesFail() {
        SessionServiceClient client = new SessionServiceClient(app);
        // Type 9 is not registered, so the request does not succeed; the registry exists after the
        // first execute.
        assertFalse(client.execute(new WorkRequest<>(9), metadata, null).isSuccess());
        RequestHandlerRegistry registry = client.registry;
        // Type 7 does not fail, and the registry built on the first call is reused.
        assertFalse(client.execute(new WorkRequest<>(7), metadata, null).isFailed());
        assertSame(registry, client.registry);
    }

    @Test
    public void securityFailuresAreAnsweredAsABreach() {
        // The first three failures must be answered as a breach; AdapterException must not.
        RuntimeException[] failures = {new SecurityBreachException("breach"),
                new InvalidCertificateException("certificate"), new SecurityException("permission"),
                new AdapterException("internal")};
        for (RuntimeException failure : failures) {
            RequestHandler throwing = request -> {
                throw failure;
            };
            // The registry holds only type 0, which is the type serve() sends.
            Bundle answer = serve(new SessionServiceClient(app, new RequestHandlerRegistry(Map.of(0, throwing))));
            assertEquals(0, answer.getInt("Request"));
            assertEquals(!(failure instanceof AdapterException), answer.getBoolean("securityBreach"));
        }
    }

    @Test
    public void serverTokensComeBackInTheAnswerAndAFailedUploadIsNoBreach() throws Exception {
        // With the default client and no server listening, the failed upload is answered without a
        // breach flag.
        assertFalse(serve(new SessionServiceClient(app)).getBoolean("securityBreach"));
        assertFalse(ServiceEndpointFactory.upload(metadata, null, new org.json.JSONObject()).isSuccess());

        // Port 0 lets the system pick a free loopback port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "{\"tokens\":{\"_cls_cfgver\":\"3\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            AgentMetadataImpl local = new AgentMetadataImpl("http://127.0.0.1:" + server.getAddress().getPort(), "s1");
            SessionServiceClient client = new SessionServiceClient(app);
            assertTrue(client.execute(new WorkRequest<>(0, new ArrayList<>()), local, null).isSuccess());
            // The tokens from the client's last upload come back in the answer's "token" bundle.
            assertEquals("3", serve(client).getBundle("token").getString("_cls_cfgver"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resolveServiceAnswersItsIdsOnly() {
        SessionServiceClient client = new SessionServiceClient(app);
        // Ids 6, 11, 13, 15, 18 and 20 resolve; any other id, such as 3, throws.
        assertSame(app, client.resolveService(6));
        assertTrue(client.resolveService(11) instanceof Config);
        assertTrue(client.resolveService(13) instanceof DisplayInfo);
        assertSame(client, client.resolveService(15));
        client.agentMetadata = metadata;
        // The source for id 18 carries the metadata set on the client.
        assertSame(metadata, ((ConfigSource) client.resolveService(18)).metadata);
        assertTrue(client.resolveService(20) instanceof Config);
        assertThrows(IllegalArgumentException.class, () -> client.resolveService(3));
    }
}
