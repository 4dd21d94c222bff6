package core;

import android.view.View;

/**
 * Takes over tracking a view the app hands to the SDK; false when it doesn't handle that kind.
 */
public interface EventSourceProvider {
    boolean handleView(View view);
}
