/*
 * Carries only the operator id for a license sync log entry.
 */
package kd.bos.license.bean;

/**
 * 许可同步日志（t_lic_licsynclog 的一行：操作人）
 */
public class LicenseSyncLog {
    private Long operator;

    public void setOperator(Long operatorId) {
        this.operator = operatorId;
    }
}
