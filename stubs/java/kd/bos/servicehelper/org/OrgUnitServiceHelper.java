// Stand-in for the host platform: organizations, read from t_org_org.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {
    /** The corporate organizations (fiscorporate '1') as maps with id (Long), number and name. */
    public static List<Map<String, Object>> getCorporateOrg(boolean includeDisabled) {
        return DB.query(DBRoute.base, "select fid, fnumber, fname from t_org_org where fiscorporate = ? order by fnumber",
                new Object[] {"1"}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> m = new HashMap<>();
                        m.put("id", rs.getLong(1));
                        m.put("number", rs.getString(2));
                        m.put("name", rs.getString(3));
                        list.add(m);
                    }
                    return list;
                });
    }
}
