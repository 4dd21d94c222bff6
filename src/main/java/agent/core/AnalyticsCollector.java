/*
 * Installs a JavaScript bridge in each WebView given to handleView and turns the page's messages
 * into WebView events in the event store. configure and applyUpdate set the monitoring flag from
 * the monitorSession key, and onAgentStopped clears it. onUpdate supplies the lookup through which
 * the bridge finds the store, and a message is stored only while the flag is set and the store is
 * found.
 */
package agent.core;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.dom.DomElement;
import app.eventbus.EventRegistry;
import app.tracking.types.GestureType;
import app.windowing.ViewLookup;
import config.Config;
import config.ConfigUpdate;
import config.ConfigurableProcessor;
import core.EventSourceProvider;
import core.LifecycleListener;
import sender.EventSenderFactory;
import store.EventStore;

/**
 * Tracks the app's WebViews: each gets a JavaScript bridge whose messages become WebView events
 * (a DOM event carrying the message) while the session is monitored.
 */
public class AnalyticsCollector implements LifecycleListener, ConfigurableProcessor, EventSourceProvider {
    /**
     * Weak keys, so a tracked WebView can still be garbage-collected; add returning false for a
     * known WebView keeps the bridge to one per view.
     */
    public final Set<WebView> webViews = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    public volatile ViewLookup services;
    public volatile boolean monitoring;

    @Override
    public void onUpdate(ViewLookup services) {
        this.services = services;
    }

    @Override
    public void onAgentStopped() {
        monitoring = false;
    }

    @Override
    public void configure(Config config) {
        // A configuration without the monitorSession key turns monitoring off.
        monitoring = config.getBoolean("monitorSession", Boolean.FALSE);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }

    public void applyUpdate(ConfigUpdate update) {
        configure(update);
    }

    @Override
    public boolean handleView(View view) {
        if (!(view instanceof WebView)) {
            return false;
        }
        WebView webView = (WebView) view;
        if (webViews.add(webView)) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new WebBridge(webView), "sdkBridge");
        }
        // True for any WebView, including one that is already tracked.
        return true;
    }

    public class WebBridge {
        public final WebView webView;

        public WebBridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            // Read once into a local so the null check and the lookup see the same value; before
            // onUpdate runs, or when no store is found, the message is dropped.
            ViewLookup lookup = services;
            EventStore store = lookup != null ? lookup.<EventStore>findViewById(4) : null;
            if (monitoring && store != null) {
                Map<String, Object> values = new HashMap<>();
                values.put("targetView", webView);
                values.put("dom", new DomElement(GestureType.NonNative, System.currentTimeMillis(), message));
                store.dispatch(EventRegistry.EventName.WebViewEvent, EventSenderFactory.getInstance()
                        .create(EventRegistry.EventName.WebViewEvent, values));
            }
        }
    }
}
