package com.pririmex.digital;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/*
Deserializer for an `ActionGroup` / `Block`.
Breakdown of initial parsing:
 - Get the root object
 - Initialize the builder to parse actions using the ActionDeserializer
 - `collect(...)` the actions from the root object and put them in the elements array
 */
class ActionGroupDeserializer extends NodeCollector implements JsonDeserializer<ActionGroup> {
    @Override
    public ActionGroup deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {
        // Unlike ResultDeserializer, nothing here catches an IllegalStateException from this call.
        JsonObject root = json.getAsJsonObject();

        // Each group gets its own builder with the Action deserializer registered.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Action.class, new ActionDeserializer());

        ArrayList<Action> elements = new ArrayList<>();
        collect(root, elements, builder, Action.class);

        return new ActionGroup(root.get("Type").getAsString(), elements);
    }
}
