// Stand-in for the host platform: application parameters, read from the stand-in's table t_bas_appparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /** The application's parameters (key → value), or null when it has none. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return DB.query(DBRoute.base, "select fkey, fvalue from t_bas_appparam where fappid = ?", new Object[]{param.getAppId()}, rs -> {
            Map<String, Object> values = new HashMap<>();
            while (rs.next()) {
                values.put(rs.getString("fkey"), rs.getString("fvalue"));
            }
            return values.isEmpty() ? null : values;
        });
    }
}
