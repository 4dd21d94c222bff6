/*
 * Counts how many times increment ran for each asset string, in a map held by one lazily created
 * shared instance; reset drops every count by installing a new empty map.
 */
package com.pririmex.digital;

import java.util.HashMap;

public class EventCounter {
    private static EventCounter instance = null;

    private HashMap<String, Integer> counts = new HashMap<>();

    EventCounter () {
    }

    public static EventCounter getInstance() {
        if (instance == null) {
            instance = new EventCounter();
        }
        return instance;
    }

    void increment(String asset) {
        int count;
        if (counts.containsKey(asset)) {
            count = counts.get(asset);
        } else {
            count = 0;
        }
        // An asset not seen before is stored as 1.
        counts.put(asset, ++count);
    }

    void reset() {
        counts = new HashMap<>();
    }
}
