// Stand-in for the host platform: the message centre (only the SMS usage it reports).
package kd.bos.workflow.message.api;

public interface IMessageCenterService {
    SmsSummary getSmsUsingQuantitySummary();

    /** SMS usage: the number of messages sent successfully. */
    class SmsSummary {
        private final Long successSum;

        public SmsSummary(Long successSum) {
            this.successSum = successSum;
        }

        public Long getSuccessSum() {
            return successSum;
        }
    }
}
