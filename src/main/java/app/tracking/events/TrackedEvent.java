/*
 * Names every kind of event the tracker processes; the chosen value picks the timestamp rule and
 * is stored on each event.
 */
package app.tracking.events;

public interface TrackedEvent {

    enum EventType {
        Touch,
        Activity,
        Fragment,
        StartScreenName,
        Key,
        Tilt,
        View,
        Web,
        Dialog,
        Crash,
        Custom,
        sessionAggregation,
        PayLoad,
        PageUnload,
        AppBackground,
        Debug,
        Metrics,
        NetworkConnected,
        NetworkLost
    }
}
