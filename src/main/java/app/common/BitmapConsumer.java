package app.common;

/**
 * Maps one value to another.
 */
public interface BitmapConsumer<A, B> {

    B map(A value);
}
