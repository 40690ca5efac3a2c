// Stand-in for the host platform: a per-thread cache of values.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> dflt) {
        return (T) VALUES.get().computeIfAbsent(key, k -> dflt.get());
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
