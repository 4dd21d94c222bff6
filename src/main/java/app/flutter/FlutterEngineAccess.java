package app.flutter;

/**
 * Reaches the Flutter engine of a hybrid app.
 */
public interface FlutterEngineAccess {
}
