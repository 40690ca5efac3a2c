// Stand-in for the host platform: app parameters, read from the stand-in's table t_bas_appparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /** key → value of the app's parameters. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return DB.query(DBRoute.base, "select fkey, fvalue from t_bas_appparam where fappid = ?",
                new Object[] {param.getAppId()}, rs -> {
                    Map<String, Object> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }
}
