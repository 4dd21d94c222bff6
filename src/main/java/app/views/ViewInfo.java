package app.views;

import android.view.View;

/**
 * The view an event targets: its class and description. Its text starts empty: the processor
 * chain fills a text view's unless the rules mask it, and the Flutter masker a Flutter node's,
 * masked where the rules say so.
 */
public class ViewInfo {

    public final Class<? extends View> viewClass;
    public String text;
    public String description;

    public ViewInfo(View view) {
        this.viewClass = view.getClass();
        this.description = view.getContentDescription() != null ? view.getContentDescription().toString() : null;
    }

    public Class<? extends View> getViewClass() {
        return viewClass;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
