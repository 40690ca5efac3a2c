// Stand-in for the host platform: the workflow service, counting enabled processes in t_wf_procdef.
package kd.bos.workflow.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.api.IWorkflowService;

public class WorkflowServiceImpl implements IWorkflowService {
    @Override
    public long getEnabledProcessCount() {
        return DB.query(DBRoute.base, "select count(*) from t_wf_procdef where fenable = ?", new Object[] {"1"},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
