package kd.bos.license.service.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 许可缓存的类型与读写
 */
public class LicenseCacheMrg {

    /** 类型 → (键 → 值) */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /**
     * 试算分配缓存：账套ID → {分组ID:[用户位图下标...]}
     */
    public static String getTypeLicenseTrialRedisMap() {
        return "license_trial_map";
    }

    /**
     * 该类型的全部缓存项，没有时为空
     */
    public static Map<String, String> getCache(String type) {
        return new HashMap<>(CACHE.getOrDefault(type, new HashMap<>()));
    }

    public static void clearCache(String type) {
        CACHE.remove(type);
    }
}
