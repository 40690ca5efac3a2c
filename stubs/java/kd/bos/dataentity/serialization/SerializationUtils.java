// Stand-in for the host platform: JSON (de)serialization, handed on to fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** A data object becomes a flat map of string values (a reference gives its id); maps and collections are walked. */
    private static Object plain(Object o) {
        if (o instanceof kd.bos.dataentity.entity.DynamicObject) {
            java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
            ((kd.bos.dataentity.entity.DynamicObject) o).values().forEach((k, v) -> map.put(k, v == null ? null
                    : String.valueOf(v instanceof kd.bos.dataentity.entity.DynamicObject
                            ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v)));
            return map;
        }
        if (o instanceof java.util.Map) {
            java.util.Map<Object, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) o).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (o instanceof java.util.Collection) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.Collection<?>) o).forEach(v -> list.add(plain(v)));
            return list;
        }
        return o;
    }
}
