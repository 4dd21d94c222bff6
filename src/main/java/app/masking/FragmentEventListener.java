package app.masking;

import app.eventbus.EventParams;

/**
 * Told when a fragment is shown, with its key and its views in the params.
 */
public interface FragmentEventListener {

    void onFragmentEvent(String fragmentKey, EventParams params);
}
