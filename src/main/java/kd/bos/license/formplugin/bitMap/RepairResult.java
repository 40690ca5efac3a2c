/*
 * Holds the outcome of repairing one user: the user id, a message and a success flag. The
 * no-argument constructor leaves the fields unset, with success false, for callers to fill in
 * through the setters.
 */
package kd.bos.license.formplugin.bitMap;

 class RepairResult {

    private Long userId;
    private String resultMessage;

    private boolean success = false;

    public RepairResult(Long userId, String resultMessage, boolean success) {
        this.userId = userId;
        this.resultMessage = resultMessage;
        this.success = success;
    }

    public RepairResult() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
