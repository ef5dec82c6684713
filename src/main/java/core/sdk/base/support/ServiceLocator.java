/*
 * Creates services lazily and caches them in a plain map guarded by the class lock.
 */
package core.sdk.base.support;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's one service registry: one instance per class, made on first use with its
 * no-argument constructor.
 */
public class ServiceLocator {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    /**
     * Synchronized, so two threads asking at once still get a single instance.
     */
    public static synchronized <T> T getService(Class<T> cls) {
        Object service = SERVICES.get(cls);
        if (service == null) {
            try {
                // A class without an accessible no-argument constructor fails here with
                // IllegalStateException, and nothing is cached for it.
                service = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls.getName(), e);
            }
            SERVICES.put(cls, service);
        }
        return cls.cast(service);
    }
}
