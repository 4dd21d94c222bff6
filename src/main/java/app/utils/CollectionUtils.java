package app.utils;

import java.util.ArrayList;
import java.util.Collection;

import app.common.BitmapConsumer;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /**
     * A list of the mapped values in the items' order, nulls included.
     */
    public static <A, B> Collection<B> map(Collection<? extends A> items, BitmapConsumer<A, B> mapper) {
        Collection<B> result = new ArrayList<>(items.size());
        for (A item : items) {
            result.add(mapper.map(item));
        }
        return result;
    }
}
