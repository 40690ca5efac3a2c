// Stand-in for the host platform: platform services by interface (same lookup as ServiceFactory).
package kd.bos.service;

public class ServiceSvcFactory {
    public static <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
