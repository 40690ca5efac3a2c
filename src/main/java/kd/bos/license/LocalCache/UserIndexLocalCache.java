/*
 * Keeps in-process maps from user id to bitmap index, one map per account id; getCache returns the
 * current request's account map, creating it on first use.
 */
package kd.bos.license.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 用户位图下标本地缓存（按账套）
 */
public class UserIndexLocalCache {
    private static final Map<String, Map<Long, Integer>> CACHE = new ConcurrentHashMap<>();

    public static Map<Long, Integer> getCache() {
        return CACHE.computeIfAbsent(RequestContext.get().getAccountId(), k -> new ConcurrentHashMap<>());
    }

    public static void clear() {
        // Drops the maps of every account, not only the current one.
        CACHE.clear();
    }
}
