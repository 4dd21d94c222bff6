package app.events;

import java.util.HashMap;
import java.util.Map;

import dispatch.EventDispatcher;
import app.eventbus.EventParams;
import app.eventbus.EventRegistry;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Class used to report a new custom event through the event dispatcher
 */
public class CustomEventReporter {

    public static final Logger log = LoggerFactory.getLogger(CustomEventReporter.class);
    public final EventDispatcher sender;
    public final String eventName;
    public Map<String, Object> parameters;

    /**
     * @param eventName the custom event name
     * @param sender the event dispatcher instance
     * @param parameters map of parameters
     */
    public CustomEventReporter(String eventName, EventDispatcher sender, Map<String, Object> parameters) {
        this.sender = sender;
        this.eventName = eventName;
        this.parameters = parameters;
    }

    /**
     * creates event type and parameters into one object message, and send them to the event dispatcher instance
     * @param actionType type of the action
     * @param eventParameters parameters of the event
     * @param eventExtraInfo extra information related to the event
     */
    public void sendEvent(int actionType, Map<String, Object> eventParameters, Map<String, Object> eventExtraInfo) {
        // Built fresh on every call, so each dispatched payload has its own map. Null arguments
        // stay under their keys as null values.
        Map<String, Object> valueToSend = new HashMap<>();
        valueToSend.put("parameters", eventParameters);
        valueToSend.put("type", actionType);
        valueToSend.put("extraInfo", eventExtraInfo);
        EventParams data = new EventParams(eventName, valueToSend);
        sender.dispatch(EventRegistry.EventName.Custom, data);
    }

    /**
     * receives event parameters, and execution the method that send the event to the dispatcher instance
     * @return true if the event was sent, false if the event name is null
     */
    public boolean report() {
        // Without a name nothing is dispatched and false is returned.
        if (this.eventName == null) {
            log.log('e', "NULL was passed as a event name, action aborted");
            return false;
        }
        // A null parameter map is only logged, and the event is still sent.
        if (this.parameters == null) {
            log.log('e', "NULL was passed as a parameters, parameters will not be sent!");
        }
        // report() always uses action type 0 and no extra info.
        sendEvent(0, parameters, null);
        return true;
    }
}
