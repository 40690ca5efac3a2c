// Stand-in for the host platform: the message centre, counting the sent text messages in t_msg_sms.
package kd.bos.workflow.message.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.SmsUsingQuantitySummary;

public class MessageCenterServiceImpl implements IMessageCenterService {
    @Override
    public SmsUsingQuantitySummary getSmsUsingQuantitySummary() {
        return new SmsUsingQuantitySummary(DB.query(DBRoute.base, "select count(*) from t_msg_sms where fsuccess = ?",
                new Object[] {"1"}, rs -> rs.next() ? rs.getLong(1) : 0L));
    }
}
