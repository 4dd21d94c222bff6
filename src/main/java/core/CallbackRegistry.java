package core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The screen observers that live as long as the agent.
 */
public class CallbackRegistry {
    public final Set<ViewConstants> callbacks = new CopyOnWriteArraySet<>();

    public void add(ViewConstants callback) {
        callbacks.add(callback);
    }
}
