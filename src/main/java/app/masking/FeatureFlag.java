package app.masking;

/**
 * Features that the configuration turns on; each is read from its own section's "enabled".
 */
public enum FeatureFlag {
    clickmap,
    contentCapture,
    maskingInfo
}
