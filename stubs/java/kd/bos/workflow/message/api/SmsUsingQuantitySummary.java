// Stand-in for the host platform: how many text messages were sent.
package kd.bos.workflow.message.api;

public class SmsUsingQuantitySummary {
    private final Long successSum;

    public SmsUsingQuantitySummary(Long successSum) {
        this.successSum = successSum;
    }

    public Long getSuccessSum() {
        return successSum;
    }
}
