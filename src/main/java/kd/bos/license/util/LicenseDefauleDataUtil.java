/*
 * Holds licensing preset constants: the gray control preset script name and a live map of the
 * vendor's own ISV ids read from a system property.
 */
package kd.bos.license.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 许可预置数据
 */
public class LicenseDefauleDataUtil {

    /**
     * 灰度控制预置信息文件，与LicenseGrayServiceHelper同包
     */
    public static final List<String> grayControlFileList = new ArrayList<>(Arrays.asList("graycontrol_preset.sql"));

    /** 本厂商ISV标识的配置项（多个以逗号分隔） */
    public static final String OWN_ISV = "license.ownIsv";

    /**
     * 本厂商的ISV：ISV标识 -> ISV标识，每次读取时取配置项
     */
    public static final Map<String, String> ownIsvMap = new AbstractMap<String, String>() {
        @Override
        public Set<Entry<String, String>> entrySet() {
            // Rebuilt on every entrySet call, so get, size and iteration see the current property
            // value; e.g. " a, ,b " yields a→a and b→b, with blank parts skipped and spaces
            // trimmed.
            Map<String, String> isvs = new LinkedHashMap<>(4);
            for (String isv : System.getProperty(OWN_ISV, "").split(",")) {
                if (!isv.isBlank()) {
                    isvs.put(isv.trim(), isv.trim());
                }
            }
            return isvs.entrySet();
        }
    };
}
