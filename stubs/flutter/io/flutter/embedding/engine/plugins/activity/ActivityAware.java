// Stand-in for the Flutter embedding's activity-aware plugin interface: called on attaching to an
// activity, on the two detachments, and on reattaching after a configuration change.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
