package kd.bos.license.engine;

import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 许可快照：备份与恢复
 */
public class LicenseSnapshotEngine {
    private static final String LICENSE = "t_lic_license";
    private static final String DETAIL = "t_lic_licensedetail";
    private static final String ASSIGN = "t_lic_userlicensegroup";

    /** 表的全部行（日期转为文本） */
    private static List<Map<String, Object>> rows(String table) {
        return DB.query(DBRoute.base, "select * from " + table, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof java.util.Date) {
                        v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
                    }
                    row.put(md.getColumnLabel(i).toLowerCase(), v);
                }
                list.add(row);
            }
            return list;
        });
    }

    private static void insert(String table, List<?> rows) {
        for (Object o : rows) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) o;
            String cols = String.join(",", row.keySet());
            String marks = String.join(",", java.util.Collections.nCopies(row.size(), "?"));
            DB.execute(DBRoute.base, "insert into " + table + " (" + cols + ") values (" + marks + ")", row.values().toArray());
        }
    }

    /** 按分配行重算许可明细的已分配数与剩余数 */
    private static void recount() {
        DB.execute(DBRoute.base, "update t_lic_licensedetail d set fassignedcount = (select count(1) from t_lic_userlicensegroup u"
                + " where u.fgroupid = d.fgroupid), fremaincount = ftotalcount - (select count(1) from t_lic_userlicensegroup u"
                + " where u.fgroupid = d.fgroupid)");
    }

    /**
     * 把当前许可、许可明细与用户分配备份为系统快照（类型 0），覆盖旧的系统快照
     */
    public static void backUp() {
        JSONObject data = new JSONObject();
        data.put("license", rows(LICENSE));
        data.put("detail", rows(DETAIL));
        data.put("assign", rows(ASSIGN));
        DB.execute(DBRoute.base, "delete from t_lic_snapshot where fsnapshottype = '0'");
        DB.execute(DBRoute.base, "insert into t_lic_snapshot (fid, fdata, fsnapshottype) values (?, ?, '0')",
                new Object[] {DB.genLongId("t_lic_snapshot"), data.toJSONString()});
    }

    public static boolean restoreTrial() {
        return restoreTrial(null, true);
    }

    /**
     * 试算数据转为正式数据（跳过出错的分配行）；没有试算数据时不做任何修改并返回否
     */
    public static boolean restoreTrial(List<Map<String, Object>> errData, boolean recount) {
        if (rows("t_lic_license_trial").isEmpty()) {
            return false;
        }
        try (TXHandle tx = TX.requiresNew("restoreTrial")) {
            try {
                DB.execute(DBRoute.base, "delete from " + LICENSE);
                DB.execute(DBRoute.base, "delete from " + DETAIL);
                DB.execute(DBRoute.base, "insert into " + LICENSE + " select * from t_lic_license_trial");
                DB.execute(DBRoute.base, "insert into " + DETAIL + " select * from t_lic_licdetail_trial");
                List<Map<String, Object>> assigns = rows("t_lic_userlicgroup_trial");
                if (errData != null) {
                    for (Map<String, Object> err : errData) {
                        assigns.removeIf(a -> String.valueOf(a.get("fuserid")).equals(String.valueOf(err.get("userId")))
                                && String.valueOf(a.get("fgroupid")).equals(String.valueOf(err.get("groupId"))));
                    }
                }
                DB.execute(DBRoute.base, "delete from " + ASSIGN);
                insert(ASSIGN, assigns);
                if (recount) {
                    recount();
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * 按快照数据恢复用户分配与分组计数；数据为空时不做任何修改
     */
    public static void restoreSnap(String data, boolean recount) {
        if (StringUtils.isBlank(data)) {
            return;
        }
        JSONObject json = JSON.parseObject(data);
        if (json.getJSONArray("assign") == null) {
            return;
        }
        DB.execute(DBRoute.base, "delete from " + ASSIGN);
        insert(ASSIGN, json.getJSONArray("assign"));
        if (recount) {
            recount();
        }
    }
}
