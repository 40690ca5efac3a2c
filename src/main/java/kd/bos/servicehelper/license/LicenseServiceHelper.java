package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可服务
 */
public class LicenseServiceHelper {

    private static final Log LOG = LogFactory.getLog(LicenseServiceHelper.class);

    /**
     * 正版验证：由许可服务器判定，服务器不可达或拒绝时视为非正版
     */
    public static boolean productValidate() {
        try {
            return Boolean.TRUE.equals(LicenseServer.call("productValidate", Collections.emptyMap()).get("genuine"));
        } catch (Exception e) {
            LOG.error("LicenseServiceHelper.productValidate", e);
            return false;
        }
    }

    /**
     * 记录许可日志
     */
    public static void addLog(String opName, String content) {
        DB.execute(DBRoute.base, "insert into t_lic_log (fid,fopname,fcontent,fuserid,foptime) values (?,?,?,?,?)",
                new Object[]{DB.genLongId("t_lic_log"), opName, content, RequestContext.get().getCurrUserId(), new Date()});
    }

    /** 公有云租户类型的配置项："true" 公有云、"false" 私有云 */
    public static final String PUB_TENANT_TYPE = "license.pubTenantType";

    /**
     * 已安装许可的产品版本（正式许可优先），没有许可时为空串
     */
    public static String getProductVersion() {
        return DB.query(DBRoute.base, "select fproductversion from t_lic_license where fproductversion is not null order by ftype, fid",
                rs -> rs.next() ? rs.getString(1) : "");
    }

    /**
     * 已安装许可的商业模式（正式许可优先），没有许可时为 0
     */
    public static int getModeType() {
        return DB.query(DBRoute.base, "select fmodetype from t_lic_license order by ftype, fid", rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 公有云租户类型："true"、"false"，未配置时为空串
     */
    public static String getPubTenantType() {
        return System.getProperty(PUB_TENANT_TYPE, "");
    }

    /**
     * 分组的许可总数，直接读库
     */
    public static int getTotalNumberNoUpdateCache(Object groupId) {
        return DB.query(DBRoute.base, "select sum(ftotalcount) from t_lic_licensedetail where fgroupid = ?",
                new Object[]{Long.valueOf(String.valueOf(groupId))}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 分组的剩余许可数：总数减已分配数，没有许可明细时为 0
     */
    public static int getRemainNumber(Object groupId) {
        return DB.query(DBRoute.base, "select sum(ftotalcount) - sum(fassignedcount) from t_lic_licensedetail where fgroupid = ?",
                new Object[]{Long.valueOf(String.valueOf(groupId))}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 分组的许可总数：许可明细中该分组 ftotalcount 之和，没有许可明细时为 0
     */
    public static int getTotalNumber(Long groupId) {
        return getTotalNumberNoUpdateCache(groupId);
    }
}
