// Stand-in for the host platform: services found through java.util.ServiceLoader.
package kd.bos.service;

import java.util.ServiceLoader;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        return ServiceLoader.load(type).findFirst().orElseThrow(() -> new IllegalStateException("no service " + type.getName()));
    }
}
