// Stand-in for the host platform: the message centre.
package kd.bos.workflow.message.api;

public interface IMessageCenterService {
    SmsUsingQuantitySummary getSmsUsingQuantitySummary();
}
