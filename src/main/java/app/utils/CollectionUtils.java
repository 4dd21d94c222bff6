package app.utils;

import java.util.ArrayList;
import java.util.Collection;

import app.common.BitmapConsumer;
import app.elements.DrawableElement;
import app.elements.ViewElement;
import app.function.ViewPredicate;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /**
     * A list of the items that pass, in their order.
     */
    public static <T> Collection<T> filter(Collection<? extends T> items, ViewPredicate<? super T> predicate) {
        Collection<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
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

    /**
     * The first element that is a view; null when there is none.
     */
    public static ViewElement firstViewElement(Collection<DrawableElement> elements) {
        for (DrawableElement element : elements) {
            if (element instanceof ViewElement) {
                return (ViewElement) element;
            }
        }
        return null;
    }
}
