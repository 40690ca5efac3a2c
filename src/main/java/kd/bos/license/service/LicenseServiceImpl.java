/*
 * Implements the license service by forwarding user-group sync to the license server and by
 * batch-writing license assignment logs into t_lic_assignlog. Sync failures do not propagate: they
 * are logged and reported as a result map.
 */
package kd.bos.license.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可服务实现
 */
public class LicenseServiceImpl implements ILicenseService {
    private static final Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

    /**
     * 向许可服务器同步注册用户并下载许可；服务器拒绝时返回失败结果并立即结束
     */
    public Map<String, Object> syncUserGroup(boolean isTest) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("isTest", isTest);
        try {
            // The server's reply is copied into a new mutable HashMap before it is returned.
            return new HashMap<>(LicenseServer.call("syncUserGroup", params));
        } catch (Exception e) {
            LOG.error("LicenseServiceImpl.syncUserGroup", e);
            // Failure result: success=false as a boolean, the exception message as errorMsg, and
            // endNow as the string "true", not a boolean.
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", false);
            result.put("errorMsg", e.getMessage());
            result.put("endNow", "true");
            return result;
        }
    }

    public void addAssignLogs(List<LicenseAssignLog> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        // One id is generated per log, so ids[i] pairs with logs.get(i).
        long[] ids = DB.genLongIds("t_lic_assignlog", logs.size());
        List<Object[]> rows = new ArrayList<>(logs.size());
        for (int i = 0; i < logs.size(); i++) {
            LicenseAssignLog log = logs.get(i);
            // operate is stored in its text form and the boolean status as "1" or "0"; the element
            // order matches the column list of the insert below.
            rows.add(new Object[] {ids[i], log.getAssignUserId(), log.getGroupId(), String.valueOf(log.getOperate()),
                    log.isStatus() ? "1" : "0", log.getDescription(), log.getOpTime(), log.getOperatorId(), log.getType()});
        }
        DB.executeBatch(DBRoute.base, "insert into t_lic_assignlog (fid,fassignuserid,fgroupid,foperate,fstatus,fdescription,"
                + "foptime,foperatorid,ftype) values (?,?,?,?,?,?,?,?,?)", rows);
    }
}
