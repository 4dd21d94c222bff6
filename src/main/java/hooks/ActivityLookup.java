package hooks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Hands an object to a static method of a class. The numbers stand for the method's name; the
 * method is found by the object's type instead: the one static method whose only parameter takes it.
 */
public final class ActivityLookup {
    static final Logger LOG = LoggerFactory.getLogger(ActivityLookup.class);

    private ActivityLookup() {
    }

    /**
     * False when no such method is found or it fails; the failure is logged.
     */
    public static boolean hook(Class<?> target, Object value, int... name) {
        for (Method method : target.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(value)) {
                try {
                    method.setAccessible(true);
                    method.invoke(null, value);
                    return true;
                } catch (ReflectiveOperationException e) {
                    LOG.logError('e', "Failed to hand %s to %s", e, value, method);
                    return false;
                }
            }
        }
        LOG.log('e', "%s takes no %s", target.getSimpleName(), value);
        return false;
    }
}
