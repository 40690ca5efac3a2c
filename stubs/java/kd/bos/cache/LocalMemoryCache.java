// Stand-in for the host platform: an in-memory cache of one region and account; entries expire after the timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object[]> items = new ConcurrentHashMap<>();
    private final CacheConfigInfo config;

    public LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    /** The value, or null when absent or older than the timeout. */
    public Object get(String key) {
        Object[] item = items.get(key);
        if (item == null || config.getTimeout() > 0 && System.currentTimeMillis() - (long) item[1] > config.getTimeout() * 1000L) {
            items.remove(key);
            return null;
        }
        return item[0];
    }

    public void put(String key, Object value) {
        if (config.getMaxItemSize() <= 0 || items.size() < config.getMaxItemSize() || items.containsKey(key)) {
            items.put(key, new Object[] {value, System.currentTimeMillis()});
        }
    }
}
