// Stand-in for the host platform: writes operation-log rows into the platform table t_log_operation.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {
    public static void addLog(OpLogAppInfo info) {
        DB.execute(DBRoute.base, "insert into t_log_operation (fuserid,fappid,fobjid,fopname,fopdesc,foptime) values (?,?,?,?,?,?)",
                new Object[]{RequestContext.get().getCurrUserId(), info.getBizAppID(), info.getBizObjID(), info.getOpName(),
                        info.getOpDesc(), new Date()});
    }
}
