package kd.bos.license.bean;

import java.util.Date;

/**
 * 许可同步日志（t_lic_licsynclog 的一行）
 */
public class LicenseSyncLog {
    private Long id;
    private Long operator;
    private Date opTime = new Date();
    private String operation;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operatorId) {
        this.operator = operatorId;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
