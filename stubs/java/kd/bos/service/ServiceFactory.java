// Stand-in for the host platform: services by interface, found with java.util.ServiceLoader (META-INF/services).
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The registered implementation of the interface; fails when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst()
                .orElseThrow(() -> new IllegalStateException("no service " + t.getName())));
    }
}
