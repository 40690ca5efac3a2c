package kd.bos.license.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 许可缓存的类型与读写
 */
public class LicenseCacheMrg {

    /** 账套 → 缓存类型 → 键 → 值 */
    private static final Map<String, Map<String, Map<String, String>>> CACHE = new ConcurrentHashMap<>();

    /**
     * 按类型保存一个键值
     */
    public static void putCache(String type, String key, String value) {
        CACHE.computeIfAbsent(RequestContext.get().getAccountId(), a -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }
}
