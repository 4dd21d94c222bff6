/*
 * Gson deserializer that builds one Action from a JSON object. It reads "Type", "LinkA" and
 * "LinkB", then picks TextAction, ChoiceElement or ThemedElement by the exact type string and
 * reads that class's extra text fields. Any other type, including a missing one, fails the parse.
 */
package com.pririmex.digital;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Deserializer for an `Action`: its "Type" names the class to build.
 */
class ActionDeserializer implements JsonDeserializer<Action> {
    @Override
    public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The element must be a JSON object; getAsJsonObject throws otherwise.
        JsonObject node = json.getAsJsonObject();
        String type = text(node, "Type");
        String linkA = text(node, "LinkA");
        String linkB = text(node, "LinkB");
        if ("TextAction".equals(type)) {
            return new TextAction(type, linkA, linkB, text(node, "PrimaryText"), text(node, "SecondaryText"));
        }
        if ("ChoiceElement".equals(type)) {
            return new ChoiceElement(type, linkA, linkB, text(node, "PrimaryText"), text(node, "SecondaryText"));
        }
        if ("ThemedElement".equals(type)) {
            return new ThemedElement(type, linkA, linkB, text(node, "Source"), text(node, "Caption"), text(node, "AltText"));
        }
        throw new JsonParseException("Unknown action type: " + type);
    }

    private static String text(JsonObject node, String key) {
        JsonElement value = node.get(key);
        // An absent key and a JSON null both become Java null, while a number or boolean comes
        // back as its string form.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
