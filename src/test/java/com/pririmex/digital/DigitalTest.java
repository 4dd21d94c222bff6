/*
 * Exercises the survey model and its helpers. It reads manifest JSON through ResultDeserializer
 * into groups of typed actions, and posts a payload with the Retrofit service to a local
 * collection server. It also covers a per-key counter, the notification type providers and the
 * theme an element takes from the registry. Private state is read through reflection instead of
 * through accessors.
 */
package com.pririmex.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import org.junit.Test;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubs.server.CollectionServer;

public class DigitalTest {

    /**
     * ResultDeserializer is registered for SurveyManifest only; plain Gson is used below to
     * serialize actions back for comparison.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(SurveyManifest.class, new ResultDeserializer()).create();

    /**
     * Reads a field declared on the owner's own class; getDeclaredField does not search
     * superclasses, so an inherited field throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void readsManifestGroupsAndActionsByType() {
        // Actions are built by their Type: the first two serialize back with only their own
        // fields, and the third becomes a ThemedElement. A group with no Elements key gets an
        // empty list rather than null.
        SurveyManifest manifest = GSON.fromJson("{'Type':'survey','Elements':[{'Type':'page','Elements':["
                + "{'Type':'TextAction','LinkA':'a','PrimaryText':'p','SecondaryText':'s'},"
                + "{'Type':'ChoiceElement','LinkB':'b','PrimaryText':'yes'},"
                + "{'Type':'ThemedElement','Source':'i.png','Caption':'c','AltText':'t'}]},"
                + "{'Type':'empty'}]}", SurveyManifest.class);
        assertEquals("survey", manifest.type);
        assertEquals(2, manifest.elements.size());
        ActionGroup page = manifest.elements.get(0);
        assertEquals("page", page.type);
        assertEquals("{\"primaryText\":\"p\",\"secondaryText\":\"s\",\"type\":\"TextAction\",\"linkA\":\"a\"}",
                new Gson().toJson(page.elements.get(0)));
        assertEquals("{\"primaryText\":\"yes\",\"type\":\"ChoiceElement\",\"linkB\":\"b\"}",
                new Gson().toJson(page.elements.get(1)));
        assertEquals(ThemedElement.class, page.elements.get(2).getClass());
        assertTrue(manifest.elements.get(1).elements.isEmpty());
    }

    @Test
    public void emptyStringNonObjectAndBadNodes() {
        // A JSON string, even an empty one, gives a manifest with null type and null elements,
        // while a top-level array gives null.
        SurveyManifest empty = GSON.fromJson("\"\"", SurveyManifest.class);
        assertNull(empty.type);
        assertNull(empty.elements);
        assertNull(GSON.fromJson("[1]", SurveyManifest.class));
        // An action of an unknown type, or a group entry that is not an object, is refused with
        // JsonParseException.
        assertThrows(JsonParseException.class, () -> GSON.fromJson(
                "{'Type':'s','Elements':[{'Type':'g','Elements':[{'Type':'Video'}]}]}", SurveyManifest.class));
        assertThrows(JsonParseException.class, () -> GSON.fromJson("{'Type':'s','Elements':[1]}", SurveyManifest.class));
    }

    @Test
    public void rumServicePostsPayloadToGlobalPath() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        CollectionServer server = new CollectionServer();
        try {
            RumService rum = new Retrofit.Builder().baseUrl(server.url())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(RumService.class);
            Response<Void> response = rum.postGlobalRum(new RumPayload(Map.of("view", "home"))).execute();
            assertTrue(response.isSuccessful());
            // The payload map is expected nested under attributes in the posted body.
            assertEquals("{\"attributes\":{\"view\":\"home\"}}", server.await("/rum/global", 5000).body());
        } finally {
            server.stop();
        }
    }

    @Test
    public void countsPerAssetAndResets() throws Exception {
        // A new key starts at 1 and each repeat adds 1, so a ends at 3 and b at 1; reset leaves an
        // empty map, and getInstance returns one shared instance.
        EventCounter counter = new EventCounter();
        counter.increment("a");
        counter.increment("b");
        counter.increment("a");
        counter.increment("a");
        assertEquals(Map.of("a", 3, "b", 1), field(counter, "counts"));
        counter.reset();
        assertEquals(Map.of(), field(counter, "counts"));
        assertSame(EventCounter.getInstance(), EventCounter.getInstance());
    }

    @Test
    public void providersReportTypesAndElementsTakeRegistryTheme() throws Exception {
        assertEquals(NotificationType.MobilePopOver, new PopOverType().getType());
        assertEquals(NotificationType.MobileNotification, new PopOverNotificationType().getType());
        ColorTheme theme = new ColorTheme(null);
        // The element reads the registry theme when it is constructed, so replacing the theme
        // afterwards leaves it holding the first one. The registry is a shared singleton and keeps
        // the last theme set here.
        ThemeRegistry.getInstance().theme = theme;
        ThemedElement element = new ThemedElement("ThemedElement", null, null, "i.png", "c", "t");
        ThemeRegistry.getInstance().theme = new ColorTheme(null);
        assertSame(theme, field(element, "theme"));
    }
}
