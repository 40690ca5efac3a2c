package kd.bos.license.engine;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可快照：备份与恢复
 */
public class LicenseSnapshotEngine {

    private static final Log LOG = LogFactory.getLog(LicenseSnapshotEngine.class);

    private static final String[][] TRIAL_TO_LIVE = {
        {"t_lic_license_trial", "t_lic_license"},
        {"t_lic_licdetail_trial", "t_lic_licensedetail"},
        {"t_lic_userlicgroup_trial", "t_lic_userlicensegroup"}};

    /**
     * 试算许可写入正式表，并按可用的分配重算分组已分配数与剩余数；试算表为空时不做任何事并返回 false
     */
    public static boolean restoreTrial() {
        try {
            if (!DB.query(DBRoute.base, "select fid from t_lic_license_trial", ResultSet::next)) {
                return false;
            }
            for (String[] tables : TRIAL_TO_LIVE) {
                DB.execute(DBRoute.base, "delete from " + tables[1]);
                DB.execute(DBRoute.base, "insert into " + tables[1] + " select * from " + tables[0]);
            }
            DB.execute(DBRoute.base, "update t_lic_licensedetail d set fassignedcount = (select count(1) from t_lic_userlicensegroup u"
                + " where u.fgroupid = d.fgroupid and u.fstatus = ?)", new Object[]{"1"});
            DB.execute(DBRoute.base, "update t_lic_licensedetail set fremaincount = ftotalcount - fassignedcount");
            return true;
        } catch (Exception e) {
            LOG.error("LicenseSnapshotEngine.restoreTrial", e);
            return false;
        }
    }

    /**
     * 备份正式许可（许可、明细、用户分配）为系统快照（类型 '0'），覆盖原有备份
     */
    public static void backUp() {
        Map<String, Object> data = new LinkedHashMap<>(4);
        for (String table : new String[]{"t_lic_license", "t_lic_licensedetail", "t_lic_userlicensegroup"}) {
            data.put(table, DB.query(DBRoute.base, "select * from " + table, rs -> {
                List<Map<String, Object>> rows = new ArrayList<>(16);
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>(16);
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }));
        }
        DB.execute(DBRoute.base, "delete from t_lic_snapshot where fsnapshottype = ?", new Object[]{"0"});
        DB.execute(DBRoute.base, "insert into t_lic_snapshot (fid, fdata, fsnapshottype) values (?, ?, ?)",
            new Object[]{DB.genLongId("t_lic_snapshot"), SerializationUtils.toJsonString(data), "0"});
    }
}
