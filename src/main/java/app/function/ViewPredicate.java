/*
 * A one-method test that answers whether a value passes.
 */
package app.function;

public interface ViewPredicate<T> {
    boolean test(T value);
}
