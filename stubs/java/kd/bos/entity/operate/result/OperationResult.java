// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;

    /**
     * Always true in this stub, even when allErrorInfo holds errors, unlike the platform's result,
     * which reports false for a failed operation.
     */
    public boolean isSuccess() {
        return success;
    }

    private java.util.List<Object> successPkIds = new java.util.ArrayList<>();
    private java.util.List<OperateErrorInfo> allErrorInfo = new java.util.ArrayList<>();
    private final java.util.Map<Object, String> billNos = new java.util.HashMap<>();
    private int billCount;
    private String message;
    private int messageType;

    public java.util.List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(java.util.List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public java.util.List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(java.util.List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    /** The errors and validation messages (this stand-in has only errors). */
    public java.util.List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new java.util.ArrayList<>(allErrorInfo);
    }

    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }
}
