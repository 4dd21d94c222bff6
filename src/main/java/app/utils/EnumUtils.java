package app.utils;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The constant with that exact name, or null for null or an unknown name.
     */
    public static <E extends Enum<E>> E fromName(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
