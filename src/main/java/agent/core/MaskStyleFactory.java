package agent.core;

/**
 * Builders for the masking styles that the rules start from.
 */
public final class MaskStyleFactory {

    private MaskStyleFactory() {
    }

    /**
     * Neither masked nor visible: no rule applies.
     */
    public static MaskStyle.Builder noMask() {
        MaskStyle.Builder builder = MaskStyle.builder();
        builder.state = MaskStyle.UNSET;
        return builder;
    }

    public static MaskStyle.Builder unmask() {
        MaskStyle.Builder builder = MaskStyle.builder();
        builder.state = MaskStyle.VISIBLE;
        return builder;
    }

    /**
     * No rule applies yet, and every property of the view is read to find one.
     */
    public static MaskStyle.Builder defaultFlags() {
        MaskStyle.Builder builder = noMask();
        builder.readProperties = true;
        return builder;
    }

    public static MaskStyle.Builder visible(boolean overridable) {
        MaskStyle.Builder builder = unmask();
        builder.overridable = overridable;
        return builder;
    }

    public static MaskStyle.Builder from(MaskStyle style) {
        return style.values.copy();
    }

    /**
     * A masked style of the named encryption group.
     */
    public static MaskStyle.Builder forGroup(String group) {
        MaskStyle.Builder builder = MaskStyle.builder();
        builder.group = group;
        return builder;
    }
}
