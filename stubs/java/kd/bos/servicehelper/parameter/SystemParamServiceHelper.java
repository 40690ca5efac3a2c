// Stand-in for the host platform: app parameters, read from t_sys_appparam (app id, key, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /** The app's parameters by key; null when it has none. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return DB.query(DBRoute.base, "select fkey, fvalue from t_sys_appparam where fappid = ?", new Object[] {param.getAppId()}, rs -> {
            Map<String, Object> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map.isEmpty() ? null : map;
        });
    }

    /** Replaces the given parameters of the app (a null value removes one). */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DB.execute(DBRoute.base, "delete from t_sys_appparam where fappid = ? and fkey = ?", new Object[] {param.getAppId(), e.getKey()});
            if (e.getValue() != null) {
                DB.execute(DBRoute.base, "insert into t_sys_appparam (fappid, fkey, fvalue) values (?, ?, ?)",
                        new Object[] {param.getAppId(), e.getKey(), e.getValue().toString()});
            }
        }
    }
}
