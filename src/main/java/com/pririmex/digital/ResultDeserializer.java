package com.pririmex.digital;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/*
Deserializer for a `SurveyManifest`.
Breakdown of initial parsing:
 - An empty string yields an empty SurveyManifest
 - Get the root object, or return null if the element is not an object
 - Initialize the builder to parse `ActionGroup`s using the ActionGroupDeserializer
 - `collect(...)` the ActionGroups from the root object and put them in the elements array
 */
class ResultDeserializer extends NodeCollector implements JsonDeserializer<SurveyManifest> {
    @Override
    public SurveyManifest deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {
        String jsonString = json.toString();
        // A value whose text form is two quote characters yields a manifest with null type and
        // null elements, before any root lookup.
        if(jsonString.equals("\"\"")){
            return new SurveyManifest(null, null);
        }
        JsonObject root;
        // An IllegalStateException here makes the whole result null instead of propagating.
        try {
            root = json.getAsJsonObject();
        } catch (IllegalStateException ise) {
            return null;
        }

        // Each call builds its own builder so nested ActionGroups go through
        // ActionGroupDeserializer.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ActionGroup.class, new ActionGroupDeserializer());

        ArrayList<ActionGroup> elements = new ArrayList<>();
        collect(root, elements, builder, ActionGroup.class);

        return new SurveyManifest(root.get("Type").getAsString(), elements);
    }
}
