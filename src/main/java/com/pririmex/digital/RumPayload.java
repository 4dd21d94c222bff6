package com.pririmex.digital;

import java.util.Map;

/**
 * The body of a RUM post; Gson writes it as JSON.
 */
class RumPayload {
    final Map<String, Object> attributes;

    RumPayload(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
