/*
 * Builds, in its constructor, the objects the capture processors need: a shown activity with its
 * views laid out, and the services keyed by the numbers they ask for. lookup() returns those
 * services from the map at the time of the call, so a test can replace one before configuring.
 * configure() must run before handle(), since it creates the repository whose default handler
 * handle() calls. screen() and tap() build events, and handle() returns the same event after the
 * processors filled it, for texts() or direct checks.
 */
package app.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapters.EditTextAdapter;
import app.exceptions.SnapshotAbortedException;
import app.masking.ScreenMaskingManager;
import app.scheduling.TaskRunner;
import app.scheduling.TaskScheduler;
import app.service.SdkInfoProvider;
import app.tracking.events.EventContext;
import app.utils.JsonUtils;
import app.tracking.events.TrackedEvent.EventType;
import app.tracking.types.GestureType;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import config.FeatureFlags;
import config.JsonConfig;
import device.DisplayInfo;
import tracking.PerfConfig;
import tracking.ScreenState;
import traversal.TreeVisitors;
import views.ViewRepositoryFactory;
import views.ViewRepositoryImpl;

/**
 * A shown activity with texts, a button, an edit text and a view tagged "mask", the agent's
 * services as the processors look them up, and the processor chain configured from JSON. The
 * masking rules: views tagged "mask" are masked, "omit" left out of analytics, "enc" encrypted,
 * on screens of the given mode.
 */
public class CaptureFixture {

    /**
     * Field initialisers run in declaration order, so the activity exists before every view below
     * it is built with it.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final LinearLayout root = new LinearLayout(activity);
    public final TextView title = text("Welcome");
    public final TextView secret = text("Card 1234");
    public final Button button = new Button(activity);
    public final EditText edit = new EditText(activity);
    /**
     * One AppState is put under two numbers and given to ScreenState, so every reader sees the
     * activity set in the constructor.
     */
    public final AppState appState = new AppState();
    public final FeatureFlags flags = new FeatureFlags();
    public final PerfConfig perf = new PerfConfig(null, null, null);
    /**
     * Each view the registered EditTextAdapter is given is added here, in order.
     */
    public final List<View> adapted = new ArrayList<>();
    /**
     * Backs the SdkInfoProvider below; values are stored as String.valueOf, so a null value is
     * read back as "null".
     */
    public final Map<String, String> sdkInfo = new HashMap<>();
    public final Map<Integer, Object> services = new HashMap<>();
    public final ScreenMaskingManager masking = new ScreenMaskingManager(activity, TreeVisitors.getViewInstance().getVisitor());
    /**
     * Null until configure() runs.
     */
    public ViewRepositoryImpl repository;

    public CaptureFixture() {
        root.setOrientation(LinearLayout.VERTICAL);
        secret.setTag("mask");
        button.setText("Pay");
        button.setOnClickListener(v -> { });
        root.addView(title);
        root.addView(secret);
        root.addView(button);
        root.addView(edit);
        activity.setContentView(root);
        // Running the main looper lays the views out, so they have sizes before any processor
        // measures them.
        idle();
        appState.setCurrentActivity(activity);
        EditTextAdapter adapter = view -> adapted.add(view);
        services.put(1, appState);
        services.put(2, appState);
        // getBoolean and get always return the caller's default; only strings put here can be read
        // back.
        services.put(3, new SdkInfoProvider() {
            public void put(String key, Object value) {
                sdkInfo.put(key, String.valueOf(value));
            }

            public Boolean getBoolean(String key, Boolean defaultValue) {
                return defaultValue;
            }

            public <T> T get(String key, T defaultValue) {
                return defaultValue;
            }

            public String getString(String key) {
                return sdkInfo.get(key);
            }
        });
        services.put(7, masking);
        services.put(8, adapter);
        // schedule() ignores priority and the async flag and posts to the main looper after the
        // delay, so scheduled work runs only when a test calls idle().
        services.put(9, new TaskScheduler() {
            final TaskRunner runner = new TaskRunner(Looper.getMainLooper());

            public void schedule(Runnable task, Priority priority, boolean isAsync, long delayMillis) {
                new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
            }

            public void runAndWait(ScheduledTask task, long timeoutMillis) throws SnapshotAbortedException {
                runner.runAndWait(task, timeoutMillis);
            }
        });
        services.put(12, flags);
        services.put(13, new DisplayInfo(activity));
        services.put(25, perf);
        services.put(28, new ScreenState(null, appState, null, false, null));
    }

    public TextView text(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        return view;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked: an unknown number gives null, and a caller expecting another type
     * fails with ClassCastException where the result is assigned.
     */
    public ViewLookup lookup() {
        return new ViewLookup() {
            @SuppressWarnings("unchecked")
            public <T> T findViewById(int serviceId) {
                return (T) services.get(serviceId);
            }
        };
    }

    /**
     * Builds the chain, then configures the flags and the processors, as the agent does.
     */
    public CaptureFixture configure(String json) {
        JsonConfig config = config(json);
        repository = new ViewRepositoryImpl(ViewRepositoryFactory.create(lookup()));
        // Flags and performance settings are configured before the repository, and setMode(2)
        // comes last, so every configure() also resets masking to mode 2.
        flags.configure(config);
        perf.configure(config);
        repository.configure(config);
        setMode(2);
        return this;
    }

    public void setMode(int mode) {
        // Only the mode changes between calls; the tag rules are the same every time.
        masking.configure(config("{sensitiveData:{android:{mode:" + mode
                + ",global:{mask_views:[{tag:mask}],encrypt_views:[{tag:enc}],"
                + "unmask_views:[{tag:omit,omitAnalytics:true}]}}}}"));
    }

    static JsonConfig config(String json) {
        try {
            return new JsonConfig(JsonUtils.toMap(json), 0);
        } catch (org.json.JSONException e) {
            // A parse error is rethrown unchecked, so configure() and setMode() need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    public EventContext screen() {
        // A screen event in session s1 for the activity's class and decor view, stamped with the
        // current time.
        return new EventContext("s1", activity.getClass(), activity.getWindow().getDecorView(), System.currentTimeMillis());
    }

    public EventContext tap(View view) {
        return new EventContext("s1", GestureType.Tap, view);
    }

    /**
     * Collects the text of each TextInfo in the order the event holds them.
     */
    public static List<String> texts(EventContext event) {
        List<String> texts = new ArrayList<>();
        for (app.tracking.events.TextInfo info : event.getTextItems()) {
            texts.add(info.text);
        }
        return texts;
    }

    public EventContext handle(EventType type, EventContext event) {
        // repository is null until configure() runs, so calling this earlier throws
        // NullPointerException.
        repository.getDefaultHandler().handle(type, event);
        return event;
    }
}
