// Stand-in for the host platform: application and menu metadata, read from t_meta_bizapp and t_meta_menuruntime.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return DB.query(DBRoute.meta, "select fname, fhomenum from t_meta_bizapp where fid = ?", new Object[]{appId},
                rs -> rs.next() ? new AppInfo(new LocaleString(rs.getString("fname")), rs.getString("fhomenum")) : null);
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return DB.query(DBRoute.meta, "select fname, fformid, fparamtype, fparams from t_meta_menuruntime where fappid = ? and fid = ?",
                new Object[]{appId, menuId}, rs -> rs.next() ? new AppMenuInfo(new LocaleString(rs.getString("fname")),
                        rs.getString("fformid"), rs.getString("fparamtype"), rs.getString("fparams")) : null);
    }
}
