package kd.bos.license.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可到期提醒
 */
public class LicenseExpireUtil {

    /**
     * 许可变化后重新打开到期提醒（t_lic_expirenotice 第 1 行）
     */
    public static void updateExpireNoticeStatus() {
        DB.execute(DBRoute.base, "delete from t_lic_expirenotice where fid = ?", new Object[]{1L});
        DB.execute(DBRoute.base, "insert into t_lic_expirenotice (fid, fopennotice) values (?, ?)", new Object[]{1L, 1});
    }
}
