/*
 * Hands EditText views to an edit-text adapter when touch and activity events arrive. On a touch,
 * the event's target must carry view info; if its class is EditText or a subclass, the touched
 * view is adapted. On an activity event, the current window's focused view is adapted if it is an
 * EditText. The activity case is skipped when the SDK type read at construction is "ReactNative".
 * Every event type, matched or not, returns Processed.
 */
package app.capture;

import android.view.View;
import android.widget.EditText;

import app.adapters.EditTextAdapter;
import app.errors.AdapterException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.service.SdkInfoProvider;
import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.views.ViewInfo;
import app.windowing.AppState;
import app.windowing.ViewLookup;

public class EditTextTriggerHandler extends EventProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(EditTextTriggerHandler.class);
    public final EditTextAdapter mEditTextAdapter;
    public final AppState appState;
    public final boolean isNativeSdk;

    public EditTextTriggerHandler(ViewLookup services, AppState appState) {
        super(services);
        this.appState = appState;
        // Both collaborators are looked up by number through the same services object at
        // construction, so they must already be registered there.
        mEditTextAdapter = services.findViewById(8);
        String type = ((SdkInfoProvider) services.findViewById(3)).getString("sdkType");
        // Any sdkType other than exactly "ReactNative", including a missing one (null), counts as
        // native.
        this.isNativeSdk = !"ReactNative".equals(type);
    }

    @Override
    public ProcessResult processEvent(EventContext context, EventType eventType) {
        switch (eventType) {
            case Touch:
                adaptTouchedEditText(context);
                break;
            case Activity:
                if (this.isNativeSdk) {
                    adaptFocusedView();
                } else {
                    // Only logs; the activity event still counts as processed.
                    LOG.log('d', "Avoid adapting focused view due to startup condition");
                }
                break;
        }
        return ProcessResult.Processed;
    }

    public final void adaptTouchedEditText(EventContext context) {
        ViewInfo viewInfo = context.getTarget();

        if (viewInfo == null) {
            LOG.log('e', "Event trigger is touch and view info is null, unexpected state...");
            // A touch with no target view info fails the whole call rather than being skipped.
            throw new AdapterException("View info for trigger method Touch is null");
        }

        // isAssignableFrom also accepts subclasses of EditText, not just EditText itself.
        if (EditText.class.isAssignableFrom(viewInfo.getViewClass())) {
            LOG.log('d', "The touch action was preformed on an EditText View!");

            // The adapter receives the event's view, not the view info, and a false result is
            // simply not logged.
            if (mEditTextAdapter.adapt(context.getView())) {
                LOG.log('d', "successfully adapted edit text");
            }
        }
    }

    public final void adaptFocusedView() {
        View focusedView = appState.getCurrentWindow().getFocusedView();
        // A null focused view fails the instanceof test, so the adapter is never called with null
        // here.
        if (focusedView instanceof EditText && mEditTextAdapter.adapt(focusedView)) {
            LOG.log('d', "successfully adapted edit text");
        }
    }

    @Override
    public String toString() {
        return TAG;
    }

    public static final String TAG = EditTextTriggerHandler.class.getSimpleName();
}
