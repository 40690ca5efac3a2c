// Stand-in for the host platform: finds a service implementation registered with java.util.ServiceLoader.
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The first registered implementation of the type, or null when none is registered. */
    public static Object getService(Class<?> type) {
        return SERVICES.computeIfAbsent(type, t -> {
            Iterator<?> it = ServiceLoader.load(t).iterator();
            return it.hasNext() ? it.next() : null;
        });
    }
}
