// Stand-in for the host platform: the message centre; SMS sent are rows of the platform table t_msg_sms (fstatus '1' = sent).
package kd.bos.workflow.message.api;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MessageCenterService implements IMessageCenterService {
    @Override
    public SmsSummary getSmsUsingQuantitySummary() {
        return new SmsSummary(DB.query(DBRoute.base, "select count(*) n from t_msg_sms where fstatus = ?", new Object[]{"1"},
                rs -> rs.next() ? rs.getLong("n") : 0L));
    }
}
