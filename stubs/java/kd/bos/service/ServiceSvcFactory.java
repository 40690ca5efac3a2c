// Stand-in for the host platform: finds a platform service, as ServiceFactory does.
package kd.bos.service;

public class ServiceSvcFactory {
    public static Object getService(Class<?> type) {
        return ServiceFactory.getService(type);
    }
}
