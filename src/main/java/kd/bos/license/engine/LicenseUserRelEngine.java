package kd.bos.license.engine;

/**
 * 用户与许可分组的位图关系
 */
public class LicenseUserRelEngine {
}
