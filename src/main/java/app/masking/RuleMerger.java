package app.masking;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the screens whose rules apply to one screen state into one set of rules.
 */
public class RuleMerger {

    /**
     * Any argument may be null, as may entries of ruleScreens. The first screen present in the
     * order named, rule screens, fallback screen, global, default gives the name, mode and mask
     * strategy, and its entries come first in each list.
     */
    public ScreenRules merge(ScreenRules defaults, ScreenRules global, ScreenRules named,
            List<ScreenRules> ruleScreens, ScreenRules fallback) {
        List<ScreenRules> order = new ArrayList<>();
        order.add(named);
        if (ruleScreens != null) {
            order.addAll(ruleScreens);
        }
        order.add(fallback);
        order.add(global);
        order.add(defaults);
        order.removeIf(screen -> screen == null);
        ScreenRules first = order.get(0);
        ScreenRules merged = new ScreenRules(first.name, first.mode, null, null, null, false,
                first.maskStrategy);
        for (ScreenRules screen : order) {
            merged.unmaskViews.addAll(screen.unmaskViews);
            merged.encryptViews.addAll(screen.encryptViews);
            merged.maskViews.addAll(screen.maskViews);
            merged.addedViews.addAll(screen.addedViews);
            merged.excludeOnSwipe |= screen.excludeOnSwipe;
        }
        return merged;
    }
}
