// Stand-in for the host platform: the entry to the platform caches.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private final java.util.Map<String, LocalMemoryCache> localCaches = new java.util.concurrent.ConcurrentHashMap<>();

    /** The local memory cache of a region for one account, made on first use. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String accountId, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + accountId, k -> new LocalMemoryCache(config));
    }
}
