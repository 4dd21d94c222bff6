/*
 * Checks extraction of third-party payloads against URL rules. RULES holds one rule: URLs matching
 * a regex for the stats.test host get type stats and keep only the event field. payload() wraps a
 * URL, content type and body into a PayLoad event and runs it through the fixture, whose result is
 * then read for parts, type and capture type.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.errors.AbortException;
import app.network.PayloadEvent;
import app.nodes.ExplorerResult;
import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.tracking.types.CaptureType;

@RunWith(RobolectricTestRunner.class)
public class ExplorerPayloadHandlerTest {

    /**
     * The regex is escaped twice, once for Java and once for JSON, so the rule sees a literal dot
     * after stats.
     */
    static final String RULES = "{\"thirdParty\":{\"rules\":[{\"url\":\"^https://stats\\\\.test/\",\"type\":\"stats\","
            + "\"fields\":[\"event\"]}]}}";

    static EventContext payload(CaptureFixture fixture, String url, String type, String data) {
        return fixture.handle(EventType.PayLoad, new EventContext("s1", new PayloadEvent(url, type, data, 5L)));
    }

    /**
     * An expected part holds only the kept field, event.
     */
    static Map<String, Object> part(String event) {
        Map<String, Object> part = new HashMap<>();
        part.put("event", event);
        return part;
    }

    @Test
    public void aPayloadToARuleUrlGetsItsExtractedParts() throws Exception {
        CaptureFixture fixture = new CaptureFixture().configure(RULES);
        // Each object of the JSON array becomes a part and user is dropped; the charset parameter
        // does not stop the body being read as JSON.
        EventContext event = payload(fixture, "https://stats.test/v1", "application/json; charset=utf-8",
                "[{\"event\":\"open\",\"user\":\"u1\"},{\"event\":\"buy\"}]");
        ExplorerResult result = event.explorerResult;
        assertEquals(Arrays.asList(part("open"), part("buy")), result.getParts());
        assertEquals("stats", event.toJson().getJSONObject("thirdParty").getString("type"));
        assertEquals(CaptureType.thirdPartyEvent, event.captureType);

        // A form-encoded body yields one part carrying just the event value.
        event = payload(fixture, "https://stats.test/v2", "application/x-www-form-urlencoded", "event=open&user=u1");
        assertEquals(Collections.singletonList(part("open")), event.explorerResult.getParts());
    }

    @Test
    public void otherPayloadsPassAndOneWithoutDataIsDiscarded() {
        CaptureFixture fixture = new CaptureFixture().configure(RULES);
        // A URL that no rule matches gets no explorer result.
        assertNull(payload(fixture, "https://other.test/", "application/json", "{}").explorerResult);
        // A plain-text body sent to a rule URL is not typed as any capture.
        assertNull(payload(fixture, "https://stats.test/", "text/plain", "x").captureType);
        try {
            // A rule match with null data throws AbortException, so the event is discarded.
            payload(fixture, "https://stats.test/", "application/json", null);
            fail();
        } catch (AbortException expected) {
            // Discard
        }
        // Without rules, a null body passes through unchanged.
        assertNull(payload(new CaptureFixture().configure("{}"), "https://stats.test/", "application/json", null).getPayload().getData());
    }
}
