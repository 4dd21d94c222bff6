package app.masking;

import java.util.List;
import java.util.Set;

import agent.core.MaskStyle;
import app.utils.CollectionUtils;

/**
 * A view as the masking rules see it, either described from a real view or read from a rule
 * entry, with the style that the entry gives.
 */
public class ViewInfo {

    public final int id;
    public final String idName;
    public final CharSequence accLabel;
    public final String selector;
    public final List<String> path;
    public final Set<String> rules;
    public final String className;
    public final String tag;
    public final String text;
    public final String hint;
    public final String inputType;
    public final String tooltip;
    public final Integer viewHash;
    public final MaskStyle flags;
    public final boolean externallyMasked;

    public ViewInfo(int id, String idName, CharSequence accLabel, String selector, List<String> path,
            Set<String> rules, String className, String tag, String text, String hint,
            String inputType, String tooltip, Integer viewHash, MaskStyle flags,
            boolean externallyMasked) {
        this.id = id;
        this.idName = idName;
        this.accLabel = accLabel;
        this.selector = selector;
        this.path = path;
        this.rules = rules;
        this.className = className;
        this.tag = tag;
        this.text = text;
        this.hint = hint;
        this.inputType = inputType;
        this.tooltip = tooltip;
        this.viewHash = viewHash;
        this.flags = flags;
        this.externallyMasked = externallyMasked;
    }

    /**
     * True when the described view meets every criterion that this entry sets. An unresolved id
     * matches by its name; the class name matches the view's class or any superclass.
     */
    public boolean matches(ViewInfo view, Class<?> viewClass) {
        return (viewHash == null || viewHash.equals(view.viewHash))
                && (id == -1 ? idName == null || idName.equals(view.idName) : id == view.id)
                && same(accLabel, view.accLabel) && same(selector, view.selector)
                && same(tag, view.tag) && same(text, view.text) && same(hint, view.hint)
                && same(inputType, view.inputType) && same(tooltip, view.tooltip)
                && (CollectionUtils.isEmpty(path) || path.equals(view.path))
                && (CollectionUtils.isEmpty(rules) || view.rules != null && view.rules.containsAll(rules))
                && (className == null || isA(viewClass, className));
    }

    static boolean same(Object wanted, Object actual) {
        return wanted == null || actual != null && wanted.toString().equals(actual.toString());
    }

    static boolean isA(Class<?> type, String className) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(className) || c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
