package app.eventbus;

/**
 * Named SDK events: listeners added for a name get every event dispatched under that name.
 */
public interface EventRegistry extends dispatch.EventDispatcher {

    enum EventName {
        Error,
        ViewFocusedChanged,
        WebViewEvent,
        DialogPopup,
        StartScreenName,
        Custom,
        PayLoad,
        PageUnload,
        Debug,
        Background,
        DomBlob,
        Stats
    }

    interface Listener {
        void onEvent(EventParams params);
    }

    void addListener(EventName name, Listener listener);
}
