package com.pririmex.digital;

import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the child nodes of a manifest object: each entry of its "Elements" array, through the
 * deserializers registered on the builder.
 */
abstract class NodeCollector {

    <T> void collect(JsonObject root, ArrayList<T> elements, GsonBuilder builder, Class<T> type) {
        JsonElement nodes = root.get("Elements");
        if (nodes == null) {
            return;
        }
        Gson gson = builder.create();
        for (JsonElement node : nodes.getAsJsonArray()) {
            elements.add(gson.fromJson(node, type));
        }
    }
}
