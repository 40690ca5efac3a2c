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

    /**
     * 公有云租户类型："true"公有云，"false"私有部署，空为未知（配置项）
     */
    public static String getPubTenantType() {
        return System.getProperty("license.pubtenanttype", "");
    }
}
