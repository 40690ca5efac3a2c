// Stand-in for the host platform: application parameters, read from the platform table t_bas_appparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /** The parameters of the app (key → value); null when it has none. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = DB.query(DBRoute.base, "select fkey, fvalue from t_bas_appparam where fappid = ?",
                new Object[]{param.getAppId()}, rs -> {
                    Map<String, Object> m = new HashMap<>();
                    while (rs.next()) {
                        m.put(rs.getString("fkey"), rs.getString("fvalue"));
                    }
                    return m;
                });
        return values.isEmpty() ? null : values;
    }
}
