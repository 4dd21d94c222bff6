package core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the activity screens' events to the parts that keep screen state.
 */
public class DataDispatcher implements ViewConstants {
    public final Set<ViewConstants> targets = new CopyOnWriteArraySet<>();

    public void add(ViewConstants target) {
        targets.add(target);
    }

    public void remove(ViewConstants target) {
        targets.remove(target);
    }

    @Override
    public void onScreenClosed(String screenName) {
        for (ViewConstants target : targets) {
            target.onScreenClosed(screenName);
        }
    }
}
