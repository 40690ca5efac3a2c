/*
 * Reads license deployment settings from system properties and compares dotted version strings.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 许可通用工具
 */
public class LicenseUtil {

    /** 多数据中心（高可用）部署的配置项 */
    public static final String HIGH_AVAILABILITY_MODE = "license.highAvailabilityMode";

    /** 多数据中心去重合并唯一标识：用户属性 → 表字段 */
    private static final Map<String, String> UNIQUE_FIELDS = Map.of("phone", "fphone", "email", "femail",
            "username", "fusername");

    /**
     * 配置的地址（配置项license.url.KEY）
     */
    public static String getUrl(String key) {
        // A missing key gives an empty string.
        return System.getProperty("license.url." + key, "");
    }

    /**
     * 运行中的平台版本，如"5.0.1.2"（配置项license.platform.version）
     */
    public static String getPlatformVersion() {
        return System.getProperty("license.platform.version", "");
    }

    /**
     * 依赖版本required高于当前版本current时为true（按点分数字比较）；required为空时为false
     */
    public static boolean compareVersion(String required, String current) {
        if (required == null || required.trim().isEmpty()) {
            return false;
        }
        // Parts are compared numerically from left to right, with missing or non-numeric parts
        // counting as 0; e.g. required 5.0.10 against current 5.0.9 gives true, while 5.0 against
        // 5.0.0 gives false because they are equal.
        String[] r = required.trim().split("\\.");
        // An empty or null current counts as all zeros, so any nonzero required part gives true.
        String[] c = current == null || current.trim().isEmpty() ? new String[0] : current.trim().split("\\.");
        for (int i = 0; i < Math.max(r.length, c.length); i++) {
            int diff = Long.compare(versionPart(r, i), versionPart(c, i));
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 是否为高可用模式：读取配置项，未配置时为否
     */
    public static boolean isHighAvailabilityMode() {
        // Only the text "true", in any letter case, turns the mode on.
        return Boolean.parseBoolean(System.getProperty(HIGH_AVAILABILITY_MODE, "false"));
    }

    /**
     * 多数据中心去重合并的唯一标识（部署参数 license.uniqueCharacteristic：phone、email 或 username，默认 phone）：
     * field 为表字段，fieldNum 为用户属性
     */
    public static Map<String, Object> getUniqueCharacteristic() {
        String fieldNum = System.getProperty("license.uniqueCharacteristic", "phone");
        // A value other than phone, email or username falls back to username, not to the phone
        // default; e.g. "mobile" gives fieldNum username and field fusername.
        if (!UNIQUE_FIELDS.containsKey(fieldNum)) {
            fieldNum = "username";
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("fieldNum", fieldNum);
        map.put("field", UNIQUE_FIELDS.get(fieldNum));
        return map;
    }

    /**
     * 用户许可列表全选时只取主键：部署参数 license.onlyPK4SelectedAllRows，默认否
     */
    public static boolean isOnlyPK4SelectedAllRowsByUserGroupList() {
        // No default is passed; an unset property gives null, which parseBoolean reads as false.
        return Boolean.parseBoolean(System.getProperty("license.onlyPK4SelectedAllRows"));
    }
}
