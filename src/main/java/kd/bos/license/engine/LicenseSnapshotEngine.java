/*
 * Backs up and restores the three license tables as a JSON snapshot, and promotes the trial
 * license tables to the live ones. backUp collects every row with rows and stores them as the
 * single system snapshot. restore runs parse, which checks columns against live table metadata
 * from columnTypes, then replace deletes and re-inserts each table in one transaction, and
 * addSyncLog records the outcome. restoreTrial copies trial data, drops failed assignments and can
 * recompute group counts, while restoreSnap replaces only user assignments.
 */
package kd.bos.license.engine;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 许可快照：备份与恢复
 * <p>
 * 快照数据（T_LIC_Snapshot.fdata）为 JSON 对象：表名 → 行数组，每行为 列名 → 值，
 * 表为 t_lic_license、t_lic_licensedetail、t_lic_userlicensegroup。
 */
public class LicenseSnapshotEngine {

    private static final Log LOG = LogFactory.getLog(LicenseSnapshotEngine.class);

    /** 快照中保存的许可表，按恢复顺序 */
    private static final String[] SNAPSHOT_TABLES = {"t_lic_license", "t_lic_licensedetail", "t_lic_userlicensegroup"};

    /** 系统快照类型 */
    private static final String SYSTEM_SNAPSHOT_TYPE = "0";

    /** 系统快照（T_LIC_Snapshot.fsnapshottype = '0'）中记录停用许可产品序列号的键 */
    public static final String STOPED_LICENSE = "stopedLicense";

    /**
     * 以所选快照的数据恢复当前许可表，并记入同步许可日志。
     *
     * @param data 快照数据（T_LIC_Snapshot.fdata）
     * @return 快照无效（无数据、无法解析、无许可或含未知列）时为 false
     */
    public static boolean restore(String data) {
        // Both start as failure so the finally block logs a failure when parsing rejects the data
        // or anything throws.
        boolean success = false;
        String description = ResManager.loadKDString("快照信息有误", "LicenseSnapshotEngine_0", "bos-license-formplugin");
        try {
            Map<String, List<Object[]>> rows = new HashMap<>();
            Map<String, List<String>> columns = new HashMap<>();
            // An invalid snapshot returns before any table is touched, yet the finally block still
            // writes a log with the snapshot-error description.
            if (!parse(data, rows, columns)) {
                return false;
            }
            // All three tables are replaced in one transaction; an error in any of them marks it
            // for rollback, so the tables are not left half restored.
            try (TXHandle tx = TX.required("restoreSnapshot")) {
                try {
                    for (String table : SNAPSHOT_TABLES) {
                        replace(table, columns.get(table), rows.get(table));
                    }
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            success = true;
            description = ResManager.loadKDString("快照恢复成功", "LicenseSnapshotEngine_1", "bos-license-formplugin");
            return true;
        } catch (RuntimeException e) {
            LOG.error("LicenseSnapshotEngine.restore", e);
            // The log records the exception message as its description, and the exception is
            // rethrown to the caller.
            description = e.getMessage();
            throw e;
        } finally {
            // Runs on every path (success, invalid snapshot, exception) after the restore
            // transaction block has closed.
            addSyncLog(success, description);
        }
    }

    /**
     * 解析快照：每张表的列（须为该表已有的列）与按列排好的值。
     */
    private static boolean parse(String data, Map<String, List<Object[]>> rows, Map<String, List<String>> columns) {
        JSONObject snapshot;
        try {
            // Null data gives a null snapshot and malformed JSON is logged; both end in false.
            snapshot = data == null ? null : JSON.parseObject(data);
        } catch (RuntimeException e) {
            LOG.error("LicenseSnapshotEngine.parse", e);
            return false;
        }
        // Only t_lic_license must be a non-empty array; a missing or empty entry for another table
        // parses to no rows, and restore then leaves that table empty.
        if (snapshot == null || !(snapshot.get(SNAPSHOT_TABLES[0]) instanceof JSONArray)
                || snapshot.getJSONArray(SNAPSHOT_TABLES[0]).isEmpty()) {
            return false;
        }
        for (String table : SNAPSHOT_TABLES) {
            // Live column names, lowercased, mapped to JDBC type codes; used both to reject
            // unknown columns and to convert timestamps.
            Map<String, Integer> types = columnTypes(table);
            Object value = snapshot.get(table);
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
            List<String> cols = new ArrayList<>();
            for (Object row : array) {
                // A single row that is not a JSON object rejects the whole snapshot.
                if (!(row instanceof JSONObject)) {
                    return false;
                }
                for (String col : ((JSONObject) row).keySet()) {
                    // Names are compared in lower case, and cols is the union of keys over all
                    // rows in first-seen order: rows {FID, FNAME} and {fid, fnumber} give [fid,
                    // fname, fnumber].
                    if (!types.containsKey(col.toLowerCase())) {
                        return false;
                    }
                    if (!cols.contains(col.toLowerCase())) {
                        cols.add(col.toLowerCase());
                    }
                }
            }
            List<Object[]> values = new ArrayList<>();
            for (Object row : array) {
                // Each row is re-keyed in lower case so lookups by cols ignore case; a column the
                // row lacks becomes null, as fname does for the second row above.
                JSONObject r = new JSONObject();
                ((JSONObject) row).forEach((k, v) -> r.put(k.toLowerCase(), v));
                Object[] vals = new Object[cols.size()];
                for (int i = 0; i < vals.length; i++) {
                    Object v = r.get(cols.get(i));
                    boolean time = types.get(cols.get(i)) == Types.TIMESTAMP;
                    // For TIMESTAMP columns a number is taken as epoch milliseconds and a Date is
                    // converted; every other value is bound unchanged.
                    vals[i] = time && v instanceof Number ? new Timestamp(((Number) v).longValue())
                            : time && v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
                }
                values.add(vals);
            }
            columns.put(table, cols);
            rows.put(table, values);
        }
        return true;
    }

    /** 以解析出的行（按 columns 排好的值）替换表的全部行 */
    private static void replace(String table, List<String> columns, List<Object[]> rows) {
        // Removes all rows first, so an empty rows list leaves the table empty.
        DB.execute(DBRoute.base, "delete from " + table);
        if (!rows.isEmpty()) {
            // One placeholder per column, so three columns give values (?, ?, ?); each Object[]
            // must follow the order of columns.
            DB.executeBatch(DBRoute.base, "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", rows);
        }
    }

    private static Map<String, Integer> columnTypes(String table) {
        // The condition 1 = 0 returns no rows, only the result set metadata.
        return DB.query(DBRoute.base, "select * from " + table + " where 1 = 0", rs -> {
            Map<String, Integer> types = new HashMap<>();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                types.put(md.getColumnLabel(i).toLowerCase(), md.getColumnType(i));
            }
            return types;
        });
    }

    /**
     * 记一条同步许可日志（操作人为当前用户）及其更新类明细。
     */
    private static void addSyncLog(boolean success, String description) {
        // Writes a header row (current user, time, operation) and a detail row with log type "3",
        // success flag and description, linked through ftaskid = logId.
        long logId = DB.genLongId("t_lic_licsynclog");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(DBRoute.base, "insert into t_lic_licsynclog (fid, fuserid, foptime, foperation) values (?, ?, ?, ?)",
                new Object[] {logId, RequestContext.get().getCurrUserId(), now, "restoreSnapshot"});
        DB.execute(DBRoute.base, "insert into t_lic_licsyncdetail (fid, ftaskid, flogtype, fsuccess, fdescription, foperation)"
                + " values (?, ?, ?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_lic_licsyncdetail"), logId, "3", success, description, "restoreSnapshot"});
    }

    /**
     * 系统快照中标记为停用的许可的产品序列号（t_lic_license.fproductno），没有时为空集合
     */
    public static Set<String> getStopedLicenseFromSysSnap() {
        // An empty set is returned when there is no system snapshot, its data is blank, the key is
        // absent or parsing fails (the error is logged).
        Set<String> stoped = new HashSet<>(8);
        // Only the first matching row is read; backUp keeps a single system row by deleting before
        // it inserts.
        String data = DB.query(DBRoute.base, "select fdata from t_lic_snapshot where fsnapshottype = ?",
                new Object[]{SYSTEM_SNAPSHOT_TYPE}, rs -> rs.next() ? rs.getString(1) : null);
        if (StringUtils.isBlank(data)) {
            return stoped;
        }
        try {
            JSONObject snapshot = JSON.parseObject(data);
            JSONArray productNos = snapshot == null ? null : snapshot.getJSONArray(STOPED_LICENSE);
            if (productNos != null) {
                for (int i = 0; i < productNos.size(); i++) {
                    // Entries are read with getString, so numeric product numbers come back as
                    // text.
                    stoped.add(productNos.getString(i));
                }
            }
        } catch (Exception e) {
            LOG.error("LicenseSnapshotEngine.getStopedLicenseFromSysSnap", e);
        }
        return stoped;
    }

    /** 表的全部行：列名（小写）→ 值 */
    private static List<Map<String, Object>> rows(String table) {
        // LinkedHashMap keeps the metadata column order, so every row has the same ordered keys;
        // restoreTrial relies on this when it takes column names from the first row.
        return DB.query(DBRoute.base, "select * from " + table, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /** 按可用的分配行重算许可明细的已分配数与剩余数 */
    private static void recount() {
        // Assigned count is the number of assignment rows with fstatus '1' per group; a group with
        // no such rows gets 0.
        DB.execute(DBRoute.base, "update t_lic_licensedetail d set fassignedcount = (select count(1) from t_lic_userlicensegroup u"
                + " where u.fgroupid = d.fgroupid and u.fstatus = '1')");
        // Must run after the first update because it reads the new assigned count: total 10 with 4
        // active rows gives remaining 6.
        DB.execute(DBRoute.base, "update t_lic_licensedetail set fremaincount = ftotalcount - fassignedcount");
    }

    /**
     * 把当前许可、许可明细与用户分配备份为系统快照（类型 0），覆盖旧的系统快照。
     */
    public static void backUp() {
        // Each table's rows are stored under its table name, the same shape that parse reads.
        JSONObject data = new JSONObject();
        for (String table : SNAPSHOT_TABLES) {
            data.put(table, rows(table));
        }
        // Delete then insert keeps at most one system snapshot row, which
        // getStopedLicenseFromSysSnap reads.
        DB.execute(DBRoute.base, "delete from t_lic_snapshot where fsnapshottype = ?", new Object[] {SYSTEM_SNAPSHOT_TYPE});
        DB.execute(DBRoute.base, "insert into t_lic_snapshot (fid, fdata, fsnapshottype) values (?, ?, ?)",
                new Object[] {DB.genLongId("t_lic_snapshot"), data.toJSONString(), SYSTEM_SNAPSHOT_TYPE});
    }

    public static boolean restoreTrial() {
        // Applies every trial assignment and recomputes group counts.
        return restoreTrial(null, true);
    }

    /**
     * 试算数据转为正式数据（跳过出错的 userId/groupId 分配）；没有试算数据时不做任何修改并返回 false。
     */
    public static boolean restoreTrial(List<Map<String, Object>> errData, boolean recount) {
        // Only the trial license table is checked; without rows nothing changes and false is
        // returned.
        if (!DB.query(DBRoute.base, "select 1 from t_lic_license_trial", rs -> rs.next())) {
            return false;
        }
        // All copies below share this transaction; a runtime error marks it for rollback, so the
        // live tables keep their previous contents.
        try (TXHandle tx = TX.requiresNew("restoreTrial")) {
            try {
                DB.execute(DBRoute.base, "delete from t_lic_license");
                DB.execute(DBRoute.base, "delete from t_lic_licensedetail");
                // insert ... select * needs the trial tables to have the same column order as the
                // live ones.
                DB.execute(DBRoute.base, "insert into t_lic_license select * from t_lic_license_trial");
                DB.execute(DBRoute.base, "insert into t_lic_licensedetail select * from t_lic_licdetail_trial");
                List<Map<String, Object>> assigns = rows("t_lic_userlicgroup_trial");
                if (errData != null) {
                    for (Map<String, Object> err : errData) {
                        // Drops a row only when both user and group match, compared as strings so
                        // Long 5 and "5" are equal; error {userId 5, groupId 9} removes the row
                        // for user 5 in group 9 but keeps user 5 in group 10.
                        assigns.removeIf(r -> String.valueOf(r.get("fuserid")).equals(String.valueOf(err.get("userId")))
                                && String.valueOf(r.get("fgroupid")).equals(String.valueOf(err.get("groupId"))));
                    }
                }
                List<Object[]> values = new ArrayList<>(assigns.size());
                assigns.forEach(r -> values.add(r.values().toArray()));
                // Column names come from the first row's keys; with no rows, List.of() is passed
                // and replace only empties the table.
                replace("t_lic_userlicensegroup", assigns.isEmpty() ? List.of() : new ArrayList<>(assigns.get(0).keySet()), values);
                if (recount) {
                    recount();
                }
            } catch (RuntimeException e) {
                LOG.error("LicenseSnapshotEngine.restoreTrial", e);
                tx.markRollback();
                // The error is logged and not rethrown, so the caller sees false, exactly as when
                // there is no trial data.
                return false;
            }
        }
        return true;
    }

    /**
     * 按快照数据恢复用户分配并重算分组计数；数据为空或无效时不做任何修改。
     */
    public static void restoreSnap(String data, boolean recount) {
        Map<String, List<Object[]>> rows = new HashMap<>();
        Map<String, List<String>> columns = new HashMap<>();
        // Null, blank or rejected data returns with no change; parse still requires t_lic_license
        // rows even though only assignments are replaced here.
        if (data == null || data.isBlank() || !parse(data, rows, columns)) {
            return;
        }
        String table = "t_lic_userlicensegroup";
        replace(table, columns.get(table), rows.get(table));
        if (recount) {
            recount();
        }
    }
}
