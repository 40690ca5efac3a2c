/*
 * In-memory key-value store for license data, nested per account, then per cache type, then per
 * key, with every level a concurrent map. Each access goes through type(), which creates missing
 * levels for the current request's account, so callers never get a null map and different accounts
 * never share entries.
 */
package kd.bos.license.service.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
        type(type).put(key, value);
    }

    private static Map<String, String> type(String type) {
        // computeIfAbsent makes creating each level atomic, so two concurrent first requests for
        // an account end up sharing one map.
        return CACHE.computeIfAbsent(RequestContext.get().getAccountId(), a -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    /** 用户 id → 其许可分组 id 集合（JSON） */
    public static String getType4UserLicenseGroups() {
        return "UserLicenseGroups";
    }

    /** 数据中心 → 试算的 {分组 id:[用户下标]}（JSON） */
    public static String getTypeLicenseTrialRedisMap() {
        return "LicenseTrialRedisMap";
    }

    /** 与 keys 一一对应的值，没有的为 null */
    public static List<String> getCache(String type, String[] keys) {
        Map<String, String> map = type(type);
        List<String> values = new ArrayList<>(keys.length);
        for (String key : keys) {
            values.add(map.get(key));
        }
        return values;
    }

    public static Map<String, String> getCache(String type) {
        // Returns a copy, so later puts or clears do not change the map the caller holds.
        return new HashMap<>(type(type));
    }

    public static void putCache(String type, Map<String, Object> values) {
        Map<String, String> map = type(type);
        // Values are stored through String.valueOf, so a null value becomes the text "null" and
        // the number 5 becomes "5".
        values.forEach((k, v) -> map.put(k, String.valueOf(v)));
    }

    public static void clearCache(String type) {
        type(type).clear();
    }

    public static void clearCache(String type, String key) {
        type(type).remove(key);
    }
}
