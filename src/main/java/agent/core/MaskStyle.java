package agent.core;

/**
 * How a view is recorded: masked, visible, or left to the rules (neither). A masked style may
 * encrypt the view's text instead of hiding it; such a mask is overridable, so a stricter mask
 * found below the view wins over it. The style also says which of the view's properties are read
 * to match it against the masking rules.
 */
public class MaskStyle {

    /**
     * What a touch on the masked view records.
     */
    public enum TouchMode {
        NONE, HIDE, SHOW
    }

    public static final int MASKED = 0;

    public static final int VISIBLE = 1;

    public static final int UNSET = 2;

    /**
     * The style's settings: a copy of the builder's, taken when it was built.
     */
    public final Builder values;

    MaskStyle(Builder builder) {
        this.values = builder.copy();
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isMasked() {
        return values.state == MASKED;
    }

    public boolean isVisible() {
        return values.state == VISIBLE;
    }

    /**
     * Only the text is masked: it is recorded encrypted, and the view itself stays in sight.
     */
    public boolean isTextOnly() {
        return values.encrypted;
    }

    /**
     * The view is left out of analytics: no text, clickmap or element is taken from it.
     */
    public boolean isExcluded() {
        return values.omitAnalytics;
    }

    public boolean isOverridable() {
        return values.overridable;
    }

    public void markUnmasked() {
        values.state = VISIBLE;
    }

    public String getScreenName() {
        return values.screenName;
    }

    public String getSelector() {
        return values.selector;
    }

    public boolean includeTooltip() {
        return values.readProperties;
    }

    public boolean includeText() {
        return values.readProperties;
    }

    public boolean includeHint() {
        return values.readProperties;
    }

    public boolean includeInputType() {
        return values.readProperties;
    }

    public boolean includeContentDescription() {
        return values.readProperties;
    }

    public boolean includeClassName() {
        return values.readProperties;
    }

    public boolean includeTag() {
        return values.readProperties;
    }

    @Override
    public String toString() {
        return "MaskStyle{state=" + values.state + ", overridable=" + values.overridable + ", encrypted="
                + values.encrypted + ", group=" + values.group + ", touch=" + values.touchMode + "}";
    }

    /**
     * Builds a masked style unless told otherwise.
     */
    public static class Builder implements Cloneable {

        public int state = MASKED;
        public boolean overridable;
        public boolean encrypted;
        public boolean omitAnalytics;
        public boolean readProperties;
        public TouchMode touchMode = TouchMode.NONE;
        public String group;
        public String screenName;
        public String selector;

        Builder copy() {
            try {
                return (Builder) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * The view stays masked but its text is recorded encrypted.
         */
        public Builder encrypt() {
            state = MASKED;
            encrypted = true;
            overridable = true;
            return this;
        }

        public Builder omitAnalytics() {
            omitAnalytics = true;
            return this;
        }

        public Builder touchMode(TouchMode mode) {
            touchMode = mode;
            return this;
        }

        public MaskStyle build() {
            return new MaskStyle(this);
        }
    }
}
