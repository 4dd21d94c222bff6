package app.dom;

/**
 * A web view's serialized DOM.
 */
public class DomBlob {

    public final String content;

    public DomBlob(String content) {
        this.content = content;
    }
}
