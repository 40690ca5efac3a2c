package kd.bos.license.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 灰度特性本地缓存
 */
public class GrayFeatureLocalCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Map<String, Object> getCache() {
        return CACHE;
    }

    public static void clear() {
        CACHE.clear();
    }
}
