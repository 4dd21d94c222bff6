package app.masking;

import app.eventbus.EventParams;

/**
 * Told of screen and component events that the view tree reports.
 */
public interface EventListener {

    void onComponentEvent(String name, EventParams params);

    void onScreenClosed(String currentScreenName);

    void onNamedEventWithParams(String name, EventParams triggerParams);

    void onStringEvent(String value);
}
