/*
 * Recomputes the status of every gray feature from the stored gray licenses, linking a feature's
 * scheme to licenses by scheme number.
 */
package kd.bos.license.util;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.constant.GrayLicApplyStatusEnum;

/**
 * 灰度特性状态：按已保存的灰度许可重算
 */
public class LicenseGrayUpdateStatusUtil {

    /**
     * Subquery prefix selecting ids of schemes whose number has a stored gray license; callers
     * append their own where clause.
     */
    private static final String SCHEMES_OF_LICENSE = "select s.fid from t_lic_grayfeaturescheme s join t_lic_graylicense g on g.fnumber = s.fnumber ";

    /**
     * 重算每个灰度特性的状态：有有效灰度许可为Success，许可已到期为Expired，否则NotApplied
     */
    public static void updateGrayLicenseStatus() {
        Date now = new Date();
        try (TXHandle tx = TX.required()) {
            try {
                // Three updates in one transaction, in this order: reset all, mark expired, then
                // mark current. Because Success is written last, a scheme with both an expired and
                // a current license ends as Success.
                DB.execute(DBRoute.base, "update t_lic_grayfeature set fstatus = ?", new Object[]{GrayLicApplyStatusEnum.NotApplied.toString()});
                DB.execute(DBRoute.base, "update t_lic_grayfeature set fstatus = ? where fschemeid in (" + SCHEMES_OF_LICENSE + "where g.fenddate < ?)",
                        new Object[]{GrayLicApplyStatusEnum.Expired.toString(), now});
                DB.execute(DBRoute.base, "update t_lic_grayfeature set fstatus = ? where fschemeid in (" + SCHEMES_OF_LICENSE
                        + "where g.fbegindate <= ? and g.fenddate >= ?)", new Object[]{GrayLicApplyStatusEnum.Success.toString(), now, now});
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
