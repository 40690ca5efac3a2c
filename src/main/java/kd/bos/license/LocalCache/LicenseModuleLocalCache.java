package kd.bos.license.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 许可模块名称本地缓存
 */
public class LicenseModuleLocalCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Map<String, Object> getCache() {
        return CACHE;
    }

    public static void clear() {
        CACHE.clear();
    }
}
