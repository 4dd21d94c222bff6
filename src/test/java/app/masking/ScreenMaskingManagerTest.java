/*
 * Tests how ScreenMaskingManager turns the android part of a sensitiveData config into per-screen
 * rules, and how it uses them. android() wraps a section in that shape, and key() builds a screen
 * key from a name, a list of rule names and a fallback name. The tests cover screen lookup by
 * name, rule or fallback, the tree search for the view to mask, and runtime hide and unmask calls
 * that persist across reconfigure. They also cover building view info from map entries, where an
 * entry that names no view is dropped.
 */
package app.masking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import agent.core.MaskStyle;
import app.utils.JsonUtils;
import config.Config;
import config.JsonConfig;
import traversal.TreeVisitors;
import tracking.ScreenState.ScreenStateKey;

@RunWith(RobolectricTestRunner.class)
public class ScreenMaskingManagerTest {

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Built on the real view visitor, so findMaskTarget walks actual view trees.
     */
    final ScreenMaskingManager manager =
            new ScreenMaskingManager(activity, TreeVisitors.getViewInstance().getVisitor());

    static Config android(String section) throws Exception {
        // Mode 0 is the version passed to JsonConfig.
        return new JsonConfig(JsonUtils.toMap("{sensitiveData:{android:" + section + "}}"), 0);
    }

    static ScreenStateKey key(String name, List<String> rules, String fallback) {
        return new ScreenStateKey(name, rules, fallback, null, null, null);
    }

    @Test
    public void configureResolvesNamedRuleGlobalAndDefaultScreens() throws Exception {
        // The name ' Login ' has spaces around it, and lookups below use other letter cases;
        // excludeOnSwipe is given as the string 'true'.
        manager.configure(android("{mode:1, includeVisibleBoundsFallback:true, screens:["
                + "{name:' Login ', mode:3, mask_strategy:1, excludeOnSwipe:'true', mask_views:[{className:'EditText'}]},"
                + "{name:'Rule', mode:4}], global:{mask_views:[{tag:'secret'}]}}"));
        // Surrounding spaces are trimmed and case is ignored, so LOGIN finds the ' Login ' screen.
        assertEquals(3, manager.getMaskMode(key("LOGIN", null, null)));
        // The key has no name, so its rule list decides: "rule" selects the Rule screen, mode 4.
        assertEquals(4, manager.getMaskMode(key(null, Arrays.asList("rule", "none"), null)));
        // An unknown name falls back to the key's fallback, here the login screen.
        assertEquals(3, manager.getMaskMode(key("Unknown", null, "login")));
        // Only the global screen matches: the default screen's mode stays.
        assertEquals(1, manager.getMaskMode(key("Unknown", null, null)));
        ScreenRules login = manager.getScreenRules(key("Login", null, null));
        assertEquals(1, login.maskStrategy);
        // The string 'true' does not set the flag; it reads as false.
        assertFalse(login.excludeOnSwipe);
        // Two mask views: the screen's own EditText rule plus the global tag rule.
        assertEquals(2, login.maskViews.size());
        assertTrue(manager.isVisibleBoundsFallbackIncluded());

        // An empty section only resets the flag.
        manager.configure(android("{}"));
        assertFalse(manager.isVisibleBoundsFallbackIncluded());
        // Screens from the earlier configure are kept, so login still reports mode 3.
        assertEquals(3, manager.getMaskMode(key("login", null, null)));
    }

    @Test
    public void findMaskTargetWalksTheViewTree() throws Exception {
        LinearLayout root = new LinearLayout(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setTag("vault");
        EditText input = new EditText(activity);
        root.addView(new TextView(activity));
        root.addView(box);
        box.addView(input);
        // Rules with mode 0 and no view rules mask nothing, so the search returns the root with a
        // visible style.
        Pair<WeakReference<View>, MaskStyle> found =
                manager.findMaskTarget(root, new ScreenRules("plain", 0), null);
        assertSame(root, found.first.get());
        assertTrue(found.second.isVisible());

        // The vault box is encrypted with an empty group, and any EditText is hard-masked.
        manager.configure(android("{screens:[{name:'Activity', encrypt_views:[{tag:'vault', group:''}],"
                + " mask_views:[{className:'EditText'}]}]}"));
        ScreenRules screen = manager.getScreenRules(key("Activity", null, null));
        found = manager.findMaskTarget(root, screen, null);
        // A hard mask on a descendant wins over its encrypted ancestor and cannot be overridden.
        assertSame(input, found.first.get());
        assertTrue(found.second.isMasked() && !found.second.isOverridable());
        // Starting the search at the masked view itself returns that view.
        assertSame(input, manager.findMaskTarget(input, screen, null).first.get());
        // Without a hard mask below it, the encrypted (overridable) box is the answer.
        box.removeView(input);
        found = manager.findMaskTarget(root, screen, null);
        assertSame(box, found.first.get());
        assertTrue(found.second.isOverridable());
    }

    @Test
    public void runtimeRulesOutliveReconfigure() throws Exception {
        TextView view = new TextView(activity);
        manager.configure(android("{screens:[{name:'Activity'}]}"));
        // Registers a runtime mask for this view while the screen is in its first configuration.
        manager.hideView(view, MaskStyle.builder().build());
        manager.configure(android("{screens:[{name:'Activity', mode:5}]}"));
        ScreenRules screen = manager.getScreenRules(key("Activity", null, null));
        assertEquals(5, screen.getMode());
        // The runtime mask survives the reconfigure to mode 5, but applies only to the view that
        // was hidden.
        assertTrue(screen.getStyle(view, null, false).isMasked());
        assertFalse(screen.getStyle(new TextView(activity), null, false).isMasked());
        manager.configure(android("{mode:1}"));
        // A new top-level mode makes this screen report 1.
        assertEquals(1, manager.getMaskMode(key("Activity", null, null)));

        manager.unMaskView(view, null);
        // unMaskView removes the runtime rule, so the same view is visible again.
        assertTrue(manager.getScreenRules(key("Activity", null, null)).getStyle(view, null, false).isVisible());
    }

    @Test
    public void buildInfoDropsEntriesThatIdentifyNoView() throws Exception {
        // An entry with no id identifies no view, so no info is built; an empty list also gives
        // null.
        assertNull(manager.buildInfo(activity,
                JsonUtils.toMap("{touchMode:'hide', omitAnalytics:'true'}"), false, ScreenMaskingManager.MASK_FLAGS));
        assertNull(manager.buildInfoList(activity, Collections.emptyList(), false, ScreenMaskingManager.MASK_FLAGS));

        // The id is given as a resource name and resolves to android.R.id.text1; one of the two
        // rule names is unknown.
        ViewInfo info = manager.buildInfo(activity, JsonUtils.toMap("{id:'android:id/text1', touchMode:'hide',"
                + " rules:['hasBackgroundBitmapDrawable', 'x']}"), true, ScreenMaskingManager.ENCRYPT_FLAGS);
        assertEquals(android.R.id.text1, info.id);
        // Because one rule name is unknown, the built info has no rules at all.
        assertNull(info.rules);
        // With encrypt flags and no group given, the group defaults to "default-enc" and encrypted
        // is set.
        assertEquals("default-enc", info.flags.values.group);
        assertTrue(info.flags.values.encrypted);
        assertEquals(MaskStyle.TouchMode.HIDE, info.flags.values.touchMode);
    }
}
