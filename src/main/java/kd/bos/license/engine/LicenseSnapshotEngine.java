package kd.bos.license.engine;

/**
 * 许可快照：备份与恢复
 */
public class LicenseSnapshotEngine {

    /** 系统快照（T_LIC_Snapshot.fsnapshottype = '0'）中记录停用许可产品序列号的键 */
    public static final String STOPED_LICENSE = "stopedLicense";

    /**
     * 系统快照中标记为停用的许可的产品序列号（t_lic_license.fproductno），没有时为空集合
     */
    public static java.util.Set<String> getStopedLicenseFromSysSnap() {
        java.util.Set<String> stoped = new java.util.HashSet<>(8);
        String data = kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select fdata from t_lic_snapshot where fsnapshottype = ?",
                new Object[]{"0"}, rs -> rs.next() ? rs.getString(1) : null);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(data)) {
            return stoped;
        }
        try {
            com.alibaba.fastjson.JSONObject snapshot = com.alibaba.fastjson.JSON.parseObject(data);
            com.alibaba.fastjson.JSONArray productNos = snapshot == null ? null : snapshot.getJSONArray(STOPED_LICENSE);
            if (productNos != null) {
                for (int i = 0; i < productNos.size(); i++) {
                    stoped.add(productNos.getString(i));
                }
            }
        } catch (Exception e) {
            kd.bos.logging.LogFactory.getLog(LicenseSnapshotEngine.class).error("LicenseSnapshotEngine.getStopedLicenseFromSysSnap", e);
        }
        return stoped;
    }
}
