package app.masking;

import app.eventbus.EventParams;
import core.ViewConstants;

/**
 * Told of screen and component events that the view tree reports.
 */
public interface EventListener extends ViewConstants {

    void onComponentEvent(String name, EventParams params);

    void onNamedEventWithParams(String name, EventParams triggerParams);

    void onStringEvent(String value);
}
