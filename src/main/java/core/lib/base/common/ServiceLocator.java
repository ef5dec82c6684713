/*
 * Forwards to the SDK registry, so both classes hand out the same instances.
 */
package core.lib.base.common;

public class ServiceLocator {
    public static <T> T get(Class<T> cls) {
        return core.sdk.base.support.ServiceLocator.getService(cls);
    }
}
