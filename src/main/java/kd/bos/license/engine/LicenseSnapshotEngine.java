package kd.bos.license.engine;

/**
 * 许可快照：备份与恢复
 */
public class LicenseSnapshotEngine {
}
