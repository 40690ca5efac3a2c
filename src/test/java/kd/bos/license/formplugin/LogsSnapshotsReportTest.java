/*
 * Drives the console host with scripts that seed tables through SQL and then issue form commands.
 * It covers the licence snapshot list and restore, the sync log list with its detail form, the log
 * retention setting and the licence usage report. The string constants are building blocks placed
 * at the front of a script, so their rows exist before any form opens. Each test builds one
 * script, takes the text that run returns and checks fragments of it with Printed.has or
 * assertFalse.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;

/** Snapshots, sync logs with their details, and the licence usage report. */
class LogsSnapshotsReportTest {

    /**
     * Makes user 1 an administrator; scripts put it first wherever a form refuses
     * non-administrators.
     */
    private static final String ADMIN = "sql insert into t_perm_admin values (1, '10')\n";
    /**
     * Snapshot 11 holds JSON rows for the licence, licence detail and user group tables with type
     * '0'; snapshot 12 holds the non-JSON text 'x' with type '1'. The list test expects one row,
     * id 11 with snapshottype=0, so the type '1' row is left out.
     */
    private static final String SNAPSHOT = "sql insert into t_lic_snapshot values (11, '{\"t_lic_license\":[{\"fid\":7,\"fname\":\"L\","
            + "\"fexpdate\":1767225600000}],\"t_lic_licensedetail\":[{\"fentryid\":8,\"fid\":7,\"fgroupid\":252,\"ftotalcount\":5}],"
            + "\"t_lic_userlicensegroup\":[{\"fid\":9,\"fuserid\":2,\"fgroupid\":252}]}', '0'), (12, 'x', '1')\n";
    /**
     * Administrator plus a permission row on lic_snapshot; the restore tests start from this.
     */
    private static final String RESTORER = ADMIN + "sql insert into t_perm_userperm values (1, 'lic_snapshot', '47150e89000000ac')\n";
    /**
     * Logs for tasks 5 to 8: task 5 by user 2, task 6 by operator 0, task 7 by operator -10000,
     * and task 8 of type syncChange. Task 5 has two detail rows of type '1', one of type '2' and
     * one of type '3'. Row 55 belongs to task 6, so it must not show on task 5's detail.
     */
    private static final String SYNC_LOGS = "sql insert into t_sec_user (fid, fnumber, ftruename) values (2, 'u2', '王五')\n"
            + "sql insert into t_lic_licsynclog values (5, 2, timestamp '2024-01-01 10:00:00', 'sync'), "
            + "(6, 0, timestamp '2024-01-02 10:00:00', 'sync'), (7, -10000, timestamp '2024-01-03 10:00:00', 'sync'), "
            + "(8, 2, timestamp '2024-01-04 10:00:00', 'syncChange')\n"
            + "sql insert into t_lic_licsyncdetail (fid, ftaskid, flogtype, fuser, fphone, fsuccess, fdescription, freason) values "
            + "(51, 5, '1', '张三', '138', true, 'ok', ''), (52, 5, '1', '李四', '139', false, 'fail', 'no seat'), "
            + "(53, 5, '2', null, null, true, 'downloaded', null), (54, 5, '3', '张三', '138', true, 'updated', null), "
            + "(55, 6, '1', 'X', null, true, 'other task', null)\n";
    /**
     * Opens the detail form with the same three parameters the sync log hyperlink passes: taskid,
     * operator and opdate.
     */
    private static final String DETAIL = "open lic_licensesyncdetaillist taskid=5 operator=U opdate=\"2024-01-01 10:00:00\"\n";
    /**
     * User 2 has two uses of group 252 inside the date range. User 3 has one use inside it and one
     * before its start. User 4 has one use of group 253. Users 2 and 3 have zh_CN names and user 4
     * has none. Org 70 has a zh_CN name, while org 71 only has its base name. User 3 has a main
     * position in 71 and a part-time one ('1') in 70.
     */
    private static final String USAGE = ADMIN
            + "sql insert into t_sec_user (fid, fnumber, ftruename) values (2, 'u2', 'Wang'), (3, 'u3', 'Li'), (4, 'u4', 'Zhao')\n"
            + "sql insert into t_sec_user_l values (2, 'zh_CN', '王五'), (3, 'zh_CN', '李四')\n"
            + "sql insert into t_sec_user_u (fid, flastlogintime) values (2, timestamp '2024-03-01 09:00:00')\n"
            + "sql insert into t_org_structure values (70, 'Corp/Sales'), (71, 'Corp/IT')\n"
            + "sql insert into t_org_structure_l values (70, 'zh_CN', '公司/销售部')\n"
            + "sql insert into t_sec_userposition (fentryid, fid, fispartjob, forgstructureid) values (1, 2, '0', 70), (2, 3, '0', 71), (3, 3, '1', 70)\n"
            + "sql insert into t_lic_group (fid, fnumber, ftype) values (252, 'G1', '1'), (253, 'G2', '2'), (254, 'G3', '1')\n"
            + "sql insert into t_lic_group_l values (252, 'zh_CN', '标准用户'), (253, 'zh_CN', '轻量用户'), (254, 'zh_CN', '开发用户')\n"
            + "sql insert into t_lic_userlicensegroup (fid, fuserid, fgroupid) values (1, 2, 252), (2, 3, 252), (3, 4, 253)\n"
            + "sql insert into t_lic_licuselog values (2, 252, timestamp '2024-02-01 10:00:00'), (2, 252, timestamp '2024-02-03 10:00:00'), "
            + "(3, 252, timestamp '2024-02-02 10:00:00'), (3, 252, timestamp '2023-06-01 10:00:00'), (4, 253, timestamp '2024-02-05 10:00:00')\n"
            + "open lic_licensereport\nset datefilter_startdate 2024-01-01\nset datefilter_enddate 2024-03-01\n";

    @Test
    void snapshotListIsOnlyForAdministratorsAndShowsSystemSnapshots() {
        // Without the admin row the form does not open and prints the non-administrator refusal.
        has(ConsoleHost.run(SNAPSHOT + "open lic_snapshot"), "[lic_snapshot] not opened: 非管理员，无快照管理权限。");
        String out = ConsoleHost.run(ADMIN + SNAPSHOT + "open lic_snapshot\nlist");
        has(out, "[lic_snapshot] list: 1 rows", "id=11, snapshottype=0}");
    }

    @Test
    void restoreNeedsOneSelectedRowThenReplacesTheLicenceTables() {
        // With no snapshots the list is empty, so restore only tips to select a row and
        // t_lic_license stays empty.
        String none = ConsoleHost.run(RESTORER + "open lic_snapshot\nlist\nitem snaprestore\nsql select count(*) n from t_lic_license");
        has(none, "list: 0 rows", "tip: 请选中一行数据。", "{n=0}");
        // Snapshot 13 (type '0') makes two listable rows, and row 0 turns out to be 11. Answering
        // "no" leaves the licence count at 0. The second restore answered "yes" writes snapshot
        // 11's three tables: licence L, total 5 and user 2's assignment.
        String out = ConsoleHost.run(RESTORER + SNAPSHOT + "sql insert into t_lic_snapshot values (13, "
                + "'{\"t_lic_license\":[{\"fid\":8,\"fname\":\"N\"}]}', '0')\nopen lic_snapshot\nlist\nselect 0\nitem snaprestore\nconfirm no\n"
                + "sql select count(*) n from t_lic_license\nitem snaprestore\nconfirm yes\n"
                + "sql select l.fname, d.ftotalcount, u.fuserid from t_lic_license l, t_lic_licensedetail d, t_lic_userlicensegroup u");
        has(out, "confirm (OKCancel): 确认恢复为选中时间点的许可吗？", "{n=0}", "success: 恢复成功。",
                "{fname=L, ftotalcount=5, fuserid=2}");
    }

    @Test
    void detailFormShowsTheSyncRowsOfItsTask() {
        // Only task 5's type '1' rows reach the sync grid. That is rows 51 (success) and 52
        // (failure, reason "no seat"), so there is no sync[2].
        String out = ConsoleHost.run(SYNC_LOGS + DETAIL);
        has(out, "label operatorlabel = 操作人：U", "label opdatelabel = 操作时间：2024-01-01 10:00:00",
                "sync[0].username = 张三", "sync[0].syncstatus = 成功", "sync[1].syncstatus = 失败", "sync[1].syncreason = no seat");
        assertFalse(out.contains("sync[2]"), out);
        // With no log rows seeded, the operator label still comes from the open parameter.
        has(ConsoleHost.run(DETAIL + "show"), "label operatorlabel = 操作人：U", "shows");
    }

    @Test
    void downloadAndUpdateTabsLoadOncePerPage() {
        // Switching to the download tab a second time must not load it again. The final dump still
        // holds one download row and no download[1].
        String out = ConsoleHost.run(SYNC_LOGS + DETAIL + "tab tabap tabpage_download\ntab tabap tabpage_update\n"
                + "tab tabap tabpage_download\nshow");
        has(out, "download[0].opdescription = downloaded", "download[0].downloadstatus = 成功",
                "update[0].username2 = 张三", "update[0].updatedescription = updated",
                "download = [{downloadstatus=成功, opdescription=downloaded}]");
        assertFalse(out.contains("download[1]"), out);
    }

    @Test
    void syncLogListHidesSyncChangesAndNamesMissingOperators() {
        // Three rows remain once the syncChange log is dropped. Operators 0 and -10000 have no
        // user row, so each is shown under a fixed trigger name.
        String out = ConsoleHost.run(SYNC_LOGS + "open lic_licensesynclog\nlist");
        has(out, "list: 3 rows", "name=王五", "operator={name=api接口触发}, operator_id=0",
                "operator={name=重建缓存触发}, operator_id=-10000");
        assertFalse(out.contains("row 3") || out.contains("{id=8,"), out);
    }

    @Test
    void hyperlinkOpensTheTaskDetailsOnceThenActivatesThem() {
        // The first click on row 0 opens the detail in a new tab with task 5's parameters. The
        // second click only activates that tab. Row 2 opens the detail of the operator -10000 log.
        String out = ConsoleHost.run(SYNC_LOGS + "open lic_licensesynclog\nlist\nhyperlink 0 operatedate\n"
                + "hyperlink 0 operatedate\nhyperlink 2 operatedate");
        has(out, "[lic_licensesyncdetaillist] opened (MainNewTabPage) {opdate=2024-01-01 10:00:00, taskid=5, operator=王五}",
                "sync[1].username = 李四", "[lic_licensesyncdetaillist] activated", "label operatorlabel = 操作人：重建缓存触发");
        assertFalse(out.contains("opens the row"), out);
    }

    @Test
    void cleanItemOpensTheSyncLogRetentionSetting() {
        // The retention form opens modal with 90 days. Saving 120 writes t_lic_assignlogsetting
        // and shows success on the log list.
        has(ConsoleHost.run("open lic_licensesynclog\nitem logautoclean\nset retaindays 120\nclick btnsave\n"
                + "sql select fretaindays from t_lic_assignlogsetting"), "[lic_licsynclogclean] opened \"日志清理配置\" (Modal)",
                "[lic_licsynclogclean] value retaindays = 90", "[lic_licensesynclog] success: 保存成功。", "{fretaindays=120}");
    }

    @Test
    void usageReportCountsUsesInTheRangePerGroupAndUser() {
        // Traced: user 2 in group 252 has two uses in range, giving usefreq 2 with the later use
        // as lastusedate. User 3's earlier use falls outside the range, so usefreq is 1. User 3
        // has no login row, so lastlogintime is null, and the department comes from the main
        // position (Corp/IT, with no zh_CN name). User 4 gives row 2 with no department.
        String out = ConsoleHost.run(USAGE + "query");
        has(out, "date range datefilter min = ", "report: 3 rows",
                "row 0: {deptname=公司/销售部, groupid=252, groupname=标准用户, lastlogintime=2024-03-01 09:00:00.0, "
                        + "lastusedate=2024-02-03 10:00:00.0, usefreq=2, username=王五, userno=u2}",
                "row 1: {deptname=Corp/IT, groupid=252, groupname=标准用户, lastlogintime=null, lastusedate=2024-02-02 10:00:00.0, "
                        + "usefreq=1, username=李四, userno=u3}",
                "row 2: {deptname=null, groupid=253, groupname=轻量用户");
        // Clearing the end date makes the query fail with the empty-range error.
        has(ConsoleHost.run(USAGE + "set datefilter_enddate\nquery"), "error: 时间范围不能为空。");
        // After logging in as user 5, who has no admin row, the report refuses to open.
        has(ConsoleHost.run(USAGE + "login 5\nopen lic_licensereport"), "[lic_licensereport] not opened: 非管理员，无查看权限。");
    }

    @Test
    void pickersNarrowTheReportAndExportKeepsGroupNames() {
        // The licence detail row makes 252 the only bought group, so the group picker is narrowed
        // to type '1' and id 252. Only 252 is kept from the returned 252, 253 and 254. Combined
        // with users 2 and 4, only user 2's group 252 row remains, and export writes that same
        // row.
        String out = ConsoleHost.run(USAGE + "sql insert into t_lic_licensedetail (fentryid, fid, fgroupid) values (1, 1, 252)\n"
                + "f7 userfilter\nreturn [2,4]\nf7 groupfilter\nreturn [252,253,254]\nquery\nexport");
        has(out, "f7 userfilter lists bos_user (multiple)", "{externalUserType=all, isOrgBaseAdmin=true}",
                "f7 groupfilter lists lic_group where type = '1' and id in (252)", "value groupfilter = [{groupdes=null, id=252",
                "report: 1 rows", "export: 1 rows", "row 0: {deptname=公司/销售部, groupid=252, groupname=标准用户");
        // With no licence detail rows the group picker filters on type alone and adds no id
        // clause.
        has(ConsoleHost.run(USAGE + "f7 groupfilter"), "f7 groupfilter lists lic_group where type = '1'\n");
    }

    @Test
    void restoreRefusesBadSnapshotsWarnsOfSharedAccountsAndLogsEveryRun() {
        // Restore runs three times. The first uses snapshot 11 with its data set to '{}'. The
        // second runs after every snapshot row is deleted. The third runs with two account rows
        // sharing 't1', which raises the shared-licence confirm. The licence table stays empty.
        // The sync log gains one restoreSnapshot row whose update tab records the failure.
        String out = ConsoleHost.run(RESTORER + SNAPSHOT + "sql update t_lic_snapshot set fdata = '{}' where fid = 11\n"
                + "open lic_snapshot\nlist\nselect 0\nitem snaprestore\nconfirm yes\n"
                + "sql delete from t_lic_snapshot\nitem snaprestore\nconfirm yes\n"
                + "sql insert into t_dc_account values ('1', 't1'), ('2', 't1')\nitem snaprestore\n"
                + "sql select count(*) n from t_lic_license\nopen lic_licensesynclog\nlist\nhyperlink 0 operatedate\n"
                + "tab tabap tabpage_update");
        has(out, "error: 许可快照信息有误，无法进行恢复操作，请联系管理员。", "error: 恢复失败，详情请查看同步许可日志。",
                "confirm (OKCancel): 由于多个数据中心共用一套许可文件", "{n=0}", "[lic_licensesynclog] list: 1 rows",
                "operation=restoreSnapshot", "update[0].updatestatus = 失败", "update[0].updatedescription = 快照信息有误");
    }

    @Test
    void reportRulesUseCountFilterHeaderFilterAndAtMostAThousandUsers() {
        // A use count filter of 2 leaves only user 2, the one user with two uses in range.
        has(ConsoleHost.run(USAGE + "set usefreqfilter 2\nquery"), "report: 1 rows", "username=王五");
        // The query's header condition on username keeps only user 3.
        has(ConsoleHost.run(USAGE + "query username = 李四"), "report: 1 rows", "userno=u3");
        // Adds 1001 users whose ids are computed as 101 to 1101, then picks all of them. One over
        // the limit of 1000 is enough for the error.
        String many = ConsoleHost.run(USAGE + "sql insert into t_sec_user (fid) select \"X\" + 100 from system_range(1, 1001)\n"
                + "f7 userfilter\nreturn [" + ids(101, 1101) + "]\nquery");
        has(many, "error: 用户选择不能超过1000个。");
    }

    /**
     * Joins the inclusive range with commas and no leading comma; for example, ids(101, 103) gives
     * "101,102,103".
     */
    private static String ids(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(i == from ? "" : ",").append(i);
        }
        return sb.toString();
    }
}
