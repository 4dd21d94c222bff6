/*
 * Describes a piece of on-screen text: its content, color, line count, size, bounds and alignment,
 * plus an optional transformation and encrypted text. It can be built from a TextView and
 * serializes to JSON. When encrypted text is set it replaces the plain text in the JSON. Equality
 * and hashing cover every field, including the mutable ones.
 */
package app.tracking.events;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import app.core.TextBuilder;
import app.reporting.JsonSerializable;
import app.utils.ExtendedJsonObject;
import app.utils.JsonUtils;

public class TextInfo implements JsonSerializable {

    public final String text;
    public final Integer color;
    public final Integer numberOfLines;
    public final Integer size;
    public final Rect loc;
    public final String alignment;
    /**
     * Setting it through setTransformation also keeps isRender in step with it.
     */
    public String transformation;
    public boolean isRender;
    /**
     * When set, toJson writes this instead of text; equals and hashCode compare both fields.
     */
    public String encryptedText;

    public TextInfo(String text) {
        // Leaves every formatting field null and isRender false.
        this(text, null, null, null, null, null, false);
    }

    public TextInfo(String text, Integer color, Integer numberOfLines, Integer size,
                    Rect loc, String alignment, boolean isRender) {
        this.color = color;
        this.numberOfLines = numberOfLines;
        this.size = size;
        this.loc = loc;
        this.alignment = alignment;
        this.text = text;
        this.isRender = isRender;
    }

    public static String alignmentOf(TextView view) {
        // The view's text alignment is mapped to one of three strings; start, view-start and any
        // unlisted value all give "left".
        switch (view.getTextAlignment()) {
            case View.TEXT_ALIGNMENT_GRAVITY:
                // Only the horizontal part of the gravity counts: a TextView always adds a vertical one.
                switch (view.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                    // Example: gravity END | CENTER_VERTICAL keeps only END after masking and
                    // returns "right"; START or LEFT falls through to "left".
                    case Gravity.CENTER_HORIZONTAL:
                    case Gravity.CENTER:
                        return "center";
                    case Gravity.RIGHT:
                    case Gravity.END:
                        return "right";
                }
                return "left";
            case View.TEXT_ALIGNMENT_TEXT_END:
            case View.TEXT_ALIGNMENT_VIEW_END:
                return "right";
            case View.TEXT_ALIGNMENT_CENTER:
                return "center";
        }
        return "left";
    }


    public static TextInfo fromView(TextView textView, String text, Rect rect) {
        // A null view returns null rather than a TextInfo with empty formatting.
        if (textView != null) {
            return new TextInfo(text,
                    textView.getCurrentTextColor(),
                    textView.getLineCount(),
                    Math.round(textView.getTextSize()),
                    rect,
                    alignmentOf(textView),
                    false
                    );
        }
        return null;
    }

    @Override
    public JSONObject toJson() {
        ExtendedJsonObject ret = new ExtendedJsonObject();

        JsonUtils.put(ret, "color", JsonUtils.intOrNull(color));
        JsonUtils.put(ret, "numberOfLines", numberOfLines);
        JsonUtils.put(ret, "size", size);
        // Encrypted text, when present, takes the place of the plain text.
        JsonUtils.putString(ret, "text", encryptedText != null ? encryptedText : text);
        JsonUtils.put(ret, "loc", JsonUtils.rectToJson(loc));
        JsonUtils.put(ret, "alignment", alignment);
        JsonUtils.put(ret, "transformation", transformation);
        JsonUtils.put(ret, "isRender", isRender);

        return ret;
    }

    public void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

    public TextInfo setTransformation(String transformation) {
        // isRender follows the argument: true for any non-null transformation and false for null.
        // Returns this so calls can be chained.
        isRender = (transformation != null);
        this.transformation = transformation;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextInfo textInfo = (TextInfo) o;

        if (isRender != textInfo.isRender) return false;
        // text is dereferenced without a null check, so equals and hashCode require it to be
        // non-null.
        if (!text.equals(textInfo.text)) return false;
        if (encryptedText != null ? !encryptedText.equals(textInfo.encryptedText) : textInfo.encryptedText != null)
            return false;
        if (color != null ? !color.equals(textInfo.color) : textInfo.color != null) return false;
        if (numberOfLines != null ? !numberOfLines.equals(textInfo.numberOfLines) : textInfo.numberOfLines != null)
            return false;
        if (size != null ? !size.equals(textInfo.size) : textInfo.size != null) return false;
        if (loc != null ? !loc.equals(textInfo.loc) : textInfo.loc != null) return false;
        if (alignment != null ? !alignment.equals(textInfo.alignment) : textInfo.alignment != null)
            return false;
        return transformation != null ? transformation.equals(textInfo.transformation) : textInfo.transformation == null;
    }

    public String getText() {
        return text;
    }

    public String getTransformation() {
        return transformation;
    }

    public boolean isRender() {
        return isRender;
    }

    @Override
    public int hashCode() {
        // The same fields as in equals, combined with the usual multiply-by-31 scheme, so equal
        // objects hash alike; since transformation, encryptedText and isRender can change, the
        // hash changes with them.
        int result = text.hashCode();
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (isRender ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // isRender is not included in this text.
        return TextBuilder.start("TextInfo{text='")
                .append(text).append('\'')
                .append(", encryptedText='").append(JsonUtils.describe(encryptedText)).append('\'')
                .append(", color=").append(JsonUtils.describe(color))
                .append(", numberOfLines=").append(JsonUtils.describe(numberOfLines))
                .append(", size=").append(JsonUtils.describe(size))
                .append(", loc=").append(JsonUtils.describe(loc))
                .append(", alignment='").append(JsonUtils.describe(alignment)).append('\'')
                .append(", transformation='").append(JsonUtils.describe(transformation)).append('\'')
                .append('}').toString();
    }
}
