/*
 * Holds one license assignment log entry. The short constructor sets the fields every entry has;
 * the long one adds the assigned user, operation and group. Time, operator, type and status are
 * final, and operate is the only field with a setter.
 */
package kd.bos.license.api;

import java.util.Date;

/**
 * 许可分配日志（t_lic_assignlog 的一行）
 */
public class LicenseAssignLog {
    private final Date opTime;
    private final Long operatorId;
    private Long assignUserId;
    private String description;
    private final int type;
    private int operate;
    private Long groupId;
    private final boolean status;

    /**
     * Leaves assignUserId and groupId null and operate at 0.
     */
    public LicenseAssignLog(Date opTime, Long operatorId, int type, String description, boolean status) {
        this.opTime = opTime;
        this.operatorId = operatorId;
        this.type = type;
        this.description = description;
        this.status = status;
    }

    /**
     * Argument order differs from the short constructor: description comes before type here, type
     * before description there.
     */
    public LicenseAssignLog(Date opTime, Long operatorId, Long assignUserId, String description, int type, int operate,
            Long groupId, boolean status) {
        // Chains to the short constructor so the common fields are assigned in one place.
        this(opTime, operatorId, type, description, status);
        this.assignUserId = assignUserId;
        this.operate = operate;
        this.groupId = groupId;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public Date getOpTime() {
        return opTime;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public Long getAssignUserId() {
        return assignUserId;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getOperate() {
        return operate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public boolean isStatus() {
        return status;
    }
}
