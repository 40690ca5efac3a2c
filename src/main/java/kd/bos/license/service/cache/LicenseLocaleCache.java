package kd.bos.license.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 许可本地缓存（按账套）
 */
public class LicenseLocaleCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void remove(String key) {
        CACHE.remove(RequestContext.get().getAccountId() + "." + key);
    }
}
