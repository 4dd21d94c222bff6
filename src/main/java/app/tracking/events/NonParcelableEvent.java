package app.tracking.events;

/**
 * An event that can't be parceled itself: it travels to the service as an EventParcel.
 */
public interface NonParcelableEvent extends EventWindowDetector {
}
