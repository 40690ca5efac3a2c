/*
 * Maps each license module number to its name, read from lic_module.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 许可模块
 */
public class LicenseModuleUtil {

    /**
     * 所有许可模块：模块编码 -> 当前语言的模块名称
     */
    public static Map<String, String> getAllLicenseModuleName() {
        Map<String, String> names = new HashMap<>(64);
        for (DynamicObject module : QueryServiceHelper.query("lic_module", "number,name", null)) {
            // A duplicate number keeps the name of the last row read.
            names.put(module.getString("number"), module.getString("name"));
        }
        return names;
    }
}
