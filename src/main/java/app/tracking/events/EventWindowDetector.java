package app.tracking.events;

import app.reporting.JsonSerializable;

/**
 * An event that the request dispatcher sends to the service, which uploads its JSON.
 */
public interface EventWindowDetector extends TrackedEvent, JsonSerializable {
}
