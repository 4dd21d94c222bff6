// Stand-in for the embedding's bridge that the plugin hands to the SDK (a()): it names the host's
// view classes for the SDK, of which a Flutter host has none, and, as the SDK's masking engine,
// answers each request with what the host rendered last (set by the test or the example).
package io.flutter.embedding.android;

import android.graphics.Point;
import android.view.View;

import java.util.Collections;
import java.util.Map;

import core.EngineCallback;
import hybrid.FlutterConfig;
import shoshana.ShoshanaEngine;
import shoshana.ShoshanaResult;

public class p_2 implements FlutterConfig, ShoshanaEngine {
    static final p_2 BRIDGE = new p_2();

    public static volatile ShoshanaResult rendered;

    public static p_2 a() {
        return BRIDGE;
    }

    @Override
    public Map<Integer, String> getClassNames() {
        return Collections.emptyMap();
    }

    @Override
    public void fetchRects(EngineCallback callback) {
        answer(callback);
    }

    @Override
    public void fetchTree(View view, EngineCallback callback) {
        answer(callback);
    }

    @Override
    public void fetchTreeAt(Point point, View view, EngineCallback callback) {
        answer(callback);
    }

    static void answer(EngineCallback callback) {
        ShoshanaResult frame = rendered;
        if (frame == null) {
            callback.onError("noFrame", "Nothing was rendered yet", null);
        } else {
            callback.onSuccess(frame);
        }
    }
}
