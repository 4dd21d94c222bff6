package capture;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds items until they are taken all at once.
 */
public class TrackingSource<T> {
    public final List<T> items = new ArrayList<>();

    public synchronized void add(T item) {
        items.add(item);
    }

    public synchronized List<T> takeAll() {
        List<T> taken = new ArrayList<>(items);
        items.clear();
        return taken;
    }
}
