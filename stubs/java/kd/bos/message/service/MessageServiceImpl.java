// Stand-in for the host platform: the message service; a text message is recorded in t_msg_shortmessage, one row a phone.
package kd.bos.message.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;

public class MessageServiceImpl implements IMessageService {
    @Override
    public void sendShortMessage(ShortMessageInfo info) {
        for (String phone : info.getPhone()) {
            DB.execute(DBRoute.base, "insert into t_msg_shortmessage (fcountrycode, fphone, fsignature, fmessage) values (?, ?, ?, ?)",
                    new Object[] {info.getCountryCode(), phone, info.getSignature(), info.getMessage()});
        }
    }
}
