package app.tracking.types;

/**
 * What a processor captured for an event, when it is more than the plain event.
 */
public enum CaptureType {
    clickMap,
    thirdPartyEvent,
    deviceStats
}
