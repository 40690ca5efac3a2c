/*
 * Tests the user licence group page, first through ConsoleHost scripts whose printed output is
 * matched, and then, below "Rules the page rests on", by calling UserLicGroupUtil,
 * UserLicenseGroupUtil, LicenseSnapshotEngine and the bitmap engine directly. Those static calls
 * act on whatever database a Host set up by host has just built, so each such test creates the
 * Host first. BASE gives admin 1 the page's permission items, two groups named 财务 (101) and 人力
 * (102), and users 2–4. LICENCE buys 2 and 5 seats, and assign adds assignment rows with a chosen
 * sync status. Tests that set system properties clear them in finally blocks.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static kd.bos.license.formplugin.Printed.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;

/** The user licence group page, run through the console host. */
class UserLicenseGroupPageTest {
    /** Admin user 1 with the page's permission items; groups 财务 (101) and 人力 (102); users 2–4. */
    private static final String BASE = "sql insert into t_perm_admin values (1, '10')\n"
            + "sql insert into t_perm_userperm values (1, 'lic_userlicensegroup', '3FI4Z1YAOUCB'),"
            + " (1, 'lic_userlicensegroup', '3FI508KD4J99'), (1, 'lic_userlicensegroup', '4730fc9f000004ae'),"
            + " (1, 'lic_userlicensegroup', '/=HRYOD/F55R')\n"
            + "sql insert into t_lic_group values (101, 'G1', '1', 'd1'), (102, 'G2', '1', 'd2')\n"
            + "sql insert into t_lic_group_l values (101, 'zh_CN', '财务'), (102, 'zh_CN', '人力')\n"
            + "sql insert into t_sec_user (fid, fnumber, ftruename, fphone) values (1, 'U1', 'Admin', '1300'),"
            + " (2, 'U2', 'Zhang', '1301'), (3, 'U3', 'Li', '1302'), (4, 'U4', 'Wang', '1303')\n";
    /** An installed licence: 财务 with 2 seats, 人力 with 5. */
    private static final String LICENCE = "sql insert into t_lic_license (fid, fname, fproductno) values (1, 'lic', 'P1')\n"
            + "sql insert into t_lic_licensedetail values (11, 1, 101, 2, 0, 2, '2020-01-01', '2099-12-31'),"
            + " (12, 1, 102, 5, 0, 5, '2020-01-01', '2099-12-31')\n";
    private static final String OPEN = "open lic_userlicensegroup\n";

    /**
     * For example, assign(201, 2, 101, "1") inserts row 201, which gives user 2 group 101 with
     * fsyncstatus '1'; the status is quoted as text.
     */
    private static String assign(long id, long user, long group, String status) {
        return "sql insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) values (" + id + ", " + user + ", "
                + group + ", '" + status + "')\n";
    }

    private static String run(String script) {
        return ConsoleHost.run(script);
    }

    @Test
    void pageSetupShowsModeControlsAndChecksEveryDataCentre() {
        // In the normal mode the admin sees the sync button and export, while update-licence, the
        // legal-person combo and the org column stay hidden; the non-admin user 2 loses export.
        has(run(BASE + LICENCE + OPEN), "shown btnreguser", "hidden updatelicense", "shown exportuserlicense",
                "hidden legalperson", "hidden org.name");
        has(run(BASE + "login 2\n" + OPEN), "hidden exportuserlicense");
        // nanoTime makes both data-centre names unique to this run.
        String a = "dcA" + System.nanoTime();
        String b = "dcB" + System.nanoTime();
        // Both data centres share tenant t1. Emptying t_open_3rdapps in b makes opening the page
        // in a report b as not upgraded, while a itself is not named.
        String out = run("login 1 " + a + "\nsql insert into t_dc_account values ('" + a + "', 't1'), ('" + b + "', 't1')\n"
                + "login 1 " + b + "\nsql delete from t_open_3rdapps\nlogin 1 " + a + "\n" + BASE + LICENCE + OPEN);
        has(out, "error: 数据中心" + b + "未升级");
        hasNot(out, "数据中心" + a + "/");
    }

    @Test
    void groupListShowsSeatsMarksLateGroupsAndIsEmptyWithoutLicence() {
        // Moving 人力's start date into 2098 marks it 未生效 and greys it. Of 财务's two rows, status 1
        // counts as used and status 3 as abnormal, and the tab titles carry both counts.
        String out = run(BASE + LICENCE + "sql update t_lic_licensedetail set fbegindate = '2098-01-01' where fgroupid = 102\n"
                + assign(201, 2, 101, "1") + assign(202, 3, 101, "3") + OPEN);
        has(out, "groupinfolist row 0: {id=101, group_name=财务, group_total=2, group_used=1, group_warn=1}",
                "group_name=人力（未生效）", "cell groupinfolist row 1 group_name color grey", "tab page used_unused text = 已使用（1）",
                "tab page warn text = 异常（1）");
        // Without a licence, the group list is empty.
        has(run(BASE + OPEN), "groupinfolist: 0 rows");
    }

    @Test
    void userListFollowsPickedGroupTabAndSearch() {
        // Clicking group row 0 limits the user list to 财务, where Zhang's row shows the main org
        // and its full structure name. On the warn tab no 财务 row is abnormal, so it lists 0 rows.
        String out = run(BASE + LICENCE + assign(201, 2, 101, "1") + assign(202, 3, 102, "3") + assign(203, 4, 102, "4")
                + "sql insert into t_org_org values (501, 'O1', '法人甲', '1')\nsql insert into t_org_structure values (701, '集团/法人甲')\n"
                + "sql insert into t_sec_userposition values (1, 2, '0', 701, 501), (2, 3, '0', 701, 501), (3, 3, '1', 701, 501)\n"
                + OPEN
                + "listrow groupinfolist 0\ntab tabap warn\nsearch Li\n");
        has(out, "list: 1 rows\n[lic_userlicensegroup] row 0: {group.id=101, group.name=财务",
                "mainorg=法人甲, mainorgfullname=集团/法人甲",
                "> tab tabap warn\n[lic_userlicensegroup] tab tabap active = warn\n[lic_userlicensegroup] list: 0 rows");
        // Everything after the search echo belongs to the search alone. It finds Li's status-3 row
        // but not Wang's. In this mode the syncstatus column appears and the org and status
        // columns do not.
        String search = out.substring(out.indexOf("> search Li"));
        has(search, "list: 1 rows", "user.name=Li", "syncstatus=3");
        hasNot(search, "user.name=Wang", "org.name=", ", status=");
        // Filtering on a main-org range keeps only Zhang, the one user with a position in 法人甲,
        // even though that position has no structure row.
        String org = run(BASE + LICENCE + assign(201, 2, 101, "1") + assign(202, 3, 101, "1")
                + "sql insert into t_org_org values (501, 'O1', '法人甲', '1')\nsql insert into t_sec_userposition values (1, 2, '0', null, 501)\n"
                + OPEN + "list mainorg 法人甲..法人甲");
        has(org.substring(org.indexOf("> list mainorg")), "list: 1 rows", "mainorg=法人甲", "user.name=Zhang");
    }

    /**
     * Turns on legal-person mode with two legal orgs, and gives org 501 a quota on group 101 that
     * the page shows as a total of 1.
     */
    private static final String LEGAL = "sql insert into t_bas_appparam values ('83bfebc8000037ac', 'legal_person_assign', 'true')\n"
            + "sql insert into t_org_org values (501, 'O1', '法人甲', '1'), (502, 'O2', '法人乙', '1')\n"
            + "sql insert into t_lic_legalassign values (1, 101, 501, 1, 0)\n";

    @Test
    void legalPersonSetsQuotasOfTheGroupList() {
        // The combo starts at 0 (全部). Choosing 501 shows 财务 with its quota of 1 and nothing used;
        // choosing 502, which has no quota, empties the list.
        String out = run(BASE + LICENCE + LEGAL + OPEN + "set legalperson \"501\"\nset legalperson \"502\"\n");
        has(out, "combo legalperson items: 0=全部, 502=法人乙, 501=法人甲", "value legalperson = 0",
                "> set legalperson \"501\"", "groupinfolist row 0: {id=101, group_name=财务, group_total=1, group_used=0");
        assertTrue(out.substring(out.indexOf("> set legalperson \"502\"")).contains("groupinfolist: 0 rows"), out);
    }

    @Test
    void legalQuotasAboveTheTotalAreReported() {
        // A second quota of 2 for 502 makes the quotas for 财务 add up to 3, which is more than its
        // 2 bought seats, so the page warns.
        has(run(BASE + LICENCE + LEGAL + "sql insert into t_lic_legalassign values (2, 101, 502, 2, 0)\n" + OPEN),
                "message: 存在各法人公司许可分配总和>购买许可数的情况");
    }

    @Test
    void assignAddsUsersWithinTheSeats() {
        // One user at a time: an unsynced user is counted once, so the second still finds a seat.
        String pick = "listrow groupinfolist 0\nop addusergroup\n";
        // The third pick goes past 财务's 2 seats, gives a tip and cancels the operation. The two
        // saved rows carry flicensesource 2, and the detail reads 2 assigned/0 left.
        String out = run(BASE + LICENCE + OPEN + pick + "return [2]\n" + pick + "return [3]\n" + pick
                + "sql select count(*) n, max(flicensesource) s from t_lic_userlicensegroup\n"
                + "sql select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = 101");
        has(out, "[bos_user] opened \"用户\"", "success: 保存成功。", "group_total=2, group_used=0",
                "tip: 已经超过财务的最大许可数量。", "operation addusergroup cancelled", "{n=2, s=2}",
                "{fassignedcount=2, fremaincount=0}");
        // Running the operation without first picking a group row only gives a tip.
        has(run(BASE + LICENCE + OPEN + "op addusergroup"), "tip: 请选择许可分组。");
        // A group that has not started yet asks for confirmation before the user picker opens.
        has(run(BASE + LICENCE + "sql update t_lic_licensedetail set fbegindate = '2098-01-01' where fgroupid = 102\n" + OPEN
                + "listrow groupinfolist 1\nop addusergroup\nconfirm yes"),
                "confirm (OKCancel): 人力（未生效）开始日期为2098-01-01，其中分配的用户需租赁开始后才生效。", "[bos_user] opened");
    }

    @Test
    void assignActivatesUsersUnderAmountControlWhenSwitchedOn() {
        // Turns on amount control and auto-activation; user 2 starts inactive. Assigning 人力
        // activates and registers the user and writes the row as synced.
        String script = BASE + LICENCE + "sql update t_lic_license set fctrlamount = '1'\n"
                + "sql insert into t_sec_user_u (fid, fusername, fisactived) values (2, 'zhang', '0')\n"
                + "sql insert into t_bas_appparam values ('83bfebc8000037ac', 'assign_lic_auto_active_user', 'true')\n"
                + OPEN + "listrow groupinfolist 1\nop addusergroup\nreturn [2]\nsql select fisactived, fisregisted from t_sec_user_u\n"
                + "sql select fsyncstatus from t_lic_userlicensegroup";
        has(run(script), "success: 保存成功。", "{fisactived=1, fisregisted=1}", "{fsyncstatus=1}");
        // An expired amount-controlled licence still marks the rows synced, but is no longer in force.
        has(run(script.replace("'1'\n", "'1', fexpdate = '2021-01-01'\n")), "{fisactived=0, fisregisted=null}", "{fsyncstatus=1}");
    }

    @Test
    void deleteNeedsASelectionAndGivesSeatsBack() {
        // Two 财务 rows, for users 2 and 1, with the detail set to full (2/0).
        String rows = assign(201, 2, 101, "1") + assign(202, 1, 101, "1")
                + "sql update t_lic_licensedetail set fassignedcount = 2, fremaincount = 0 where fgroupid = 101\n";
        // The first delete has no selection. After the confirmed delete of row 0 (user 2) the
        // counts are 1/1 and an assign-log row is written. The only row left is admin 1's own, and
        // deleting it is refused.
        String out = run(BASE + LICENCE + rows + OPEN + "list\nop deleteusergroup\nselect 0\nop deleteusergroup\nconfirm yes\n"
                + "sql select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = 101\n"
                + "sql select foperate, fstatus, fassignuserid from t_lic_assignlog\nselect 0\nop deleteusergroup\nconfirm yes");
        has(out, "tip: 请选择要删除的用户。", "confirm (OKCancel): 删除后用户将无法使用相关功能，确定删除吗？", "success: 删除成功。",
                "{fassignedcount=1, fremaincount=1}", "{foperate=1, fstatus=1, fassignuserid=2}",
                "error: 不能删除分配给自己的许可。");
        // Under amount control only synced rows hold a seat: a reassigned row takes one, and deleting all gives them back.
        String ctrl = run(BASE + LICENCE + "sql update t_lic_license set fctrlamount = '1'\n" + assign(201, 2, 101, "3") + OPEN
                + "list\nselect 0\ntoolbar tabap reassign\nlistrow groupinfolist 0\nop addusergroup\nreturn [3]\nlist\nselectall\n"
                + "op deleteusergroup\nconfirm yes\nsql select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = 101");
        has(ctrl, "成功1条，失败0条。\n[lic_userlicensegroup] groupinfolist: 2 rows\n[lic_userlicensegroup] groupinfolist row 0: {id=101,"
                + " group_name=财务, group_total=2, group_used=1", "group_used=2", "{fassignedcount=0, fremaincount=2}");
    }

    @Test
    void reassignStampsTheRowsThatFail() {
        // User 3 (Li) is disabled. Reassigning row 0 alone succeeds. Reassigning both rows opens a
        // result dialog with one failure, and the rows then read status 2 for 201 and status 3 for
        // 202, both with source 6.
        String out = run(BASE + LICENCE + "sql update t_sec_user set fenable = '0' where fid = 3\n" + assign(201, 2, 101, "3")
                + assign(202, 3, 102, "3") + OPEN + "list\nselect 0\ntoolbar tabap reassign\nselect 0,1\ntoolbar tabap reassign\n"
                + "sql select fid, fsyncstatus, flicensesource from t_lic_userlicensegroup order by fid");
        has(out, "success: 本次共操作1条记录，其中成功1条，失败0条。成功的，需点击“同步许可”按钮同步许可后生效。",
                "[bos_operationresult] opened (Modal, placeholder)", "errorMsg=[Li：用户已禁用。]",
                "title=本次共操作2条记录，其中成功1条，失败1条。", "{fid=201, fsyncstatus=2, flicensesource=6}",
                "{fid=202, fsyncstatus=3, flicensesource=6}");
    }

    @Test
    void syncShowsTheLicenceServersRefusal() {
        // Syncing reaches the licence server, which refuses; its text is shown and two log rows
        // are written. A non-admin is refused before any of this.
        String out = run(BASE + LICENCE + OPEN + "item btnreguser\nop synclicuser\nsql select count(*) n from t_lic_log where fopname = '更新许可异常'");
        has(out, "confirm (OK): 更新许可异常：" + kd.bos.licenseserver.LicenseServer.REFUSAL, "{n=2}");
        has(run(BASE + "login 2\n" + OPEN + "op synclicuser"), "error: 非管理员，无更新许可权限。");
    }

    @Test
    void exportWritesTheUsersLicencesAsXlsx() throws Exception {
        String out = run(BASE + LICENCE + assign(201, 2, 101, "1") + assign(202, 2, 102, "1") + OPEN + "item exportuserlicense");
        // The group captures the temp-cache key from the download action: everything up to "&a=t",
        // ending in a file name with four digits before .xlsx.
        Matcher m = Pattern.compile("client action download: (\\S*name=导出列表_用户许可分组_\\d{4}\\.xlsx)&a=t").matcher(out);
        assertTrue(m.find(), out);
        byte[] bytes = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().get(m.group(1));
        // Row 0 is the header, so a last row index of 1 means one data row. Zhang's two groups
        // share one cell, joined with "；".
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Sheet sheet = wb.getSheetAt(0);
            StringBuilder cells = new StringBuilder();
            sheet.getRow(1).forEach(cell -> cells.append(cell.getStringCellValue()).append('|'));
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("U2|Zhang||1301||财务；人力|", cells.toString());
        }
        // Without the page's permission item, user 2 gets a permission error instead of a file.
        has(run(BASE + "login 2\n" + OPEN + "item exportuserlicense"), "error: 无\"许可分配用户\"的\"\"权限");
    }

    @Test
    void hyperlinkDiagnosesAbnormalRows() {
        // Setting 财务's assigned count to 2 leaves it with no free seat, and Li is disabled.
        // Clicking the names explains each abnormal row, while the first row prints nothing after
        // its echo.
        String out = run(BASE + LICENCE + "sql update t_sec_user set fenable = '0' where fid = 3\n"
                + "sql update t_lic_licensedetail set fassignedcount = 2 where fgroupid = 101\n"
                + assign(201, 2, 102, "1") + assign(202, 3, 101, "3") + assign(203, 4, 101, "4") + OPEN
                + "list\nhyperlink 0 user.name\nhyperlink 1 user.name\nhyperlink 2 user.name");
        has(out, "message: 人员的状态为“禁用”。", "message: 财务（G1）站点数不足。");
        hasNot(out, "> hyperlink 0 user.name\n[");
    }

    @Test
    void clearCacheRunsWithoutAGate() {
        // User 3 is not an admin, yet clearcache runs, printing only its echo, and empties the
        // user index cache.
        Host h = host(BASE + LICENCE + "login 3\n" + OPEN);
        UserIndexLocalCache.getCache().put(2L, 7);
        assertEquals("> item clearcache\n", h.exec("item clearcache"));
        assertTrue(UserIndexLocalCache.getCache().isEmpty());
    }

    @Test
    void refreshReloadsBothListsAndTitles() {
        // The row is inserted after opening, so only the refresh can bring it into the counts, the
        // list and the tab title.
        String out = run(BASE + LICENCE + OPEN + assign(201, 2, 101, "1") + "item btnfresh");
        has(out.substring(out.indexOf("> item btnfresh")), "group_used=1", "list: 1 rows", "已使用（1）");
    }

    @Test
    void logsSnapshotsAndAssignLogOpenAsTabs() {
        has(run(BASE + OPEN + "item btnreguserlog\nclose\nitem licsnapshot\nclose\nop btnlicassignlog"),
                "[lic_licensesynclog] opened (MainNewTabPage)", "[lic_snapshot] opened (MainNewTabPage)",
                "[lic_assignlog] opened (MainNewTabPage)");
    }

    @Test
    void usageReportOpensForAdministratorsOnly() {
        has(run(BASE + OPEN + "item licensereport"), "[lic_licensereport] opened (MainNewTabPage)");
        has(run(BASE + "login 2\n" + OPEN + "item licensereport"), "error: 非管理员，无许可报表权限。");
    }

    @Test
    void importAndExportOfTheListNeedAnAdministrator() {
        String out = run(BASE + "login 2\n" + OPEN + "op importdata\nop exportlist");
        has(out, "error: 非管理员，无导入用户许可权限。", "operation importdata cancelled", "error: 非管理员，无导出用户许可权限。");
        hasNot(run(BASE + OPEN + "op importdata"), "cancelled");
    }

    @Test
    void overConsumptionIsRepairedFromTheSnapshotOrRefused() {
        // Three synced rows against 2 seats fail the page's consumption check when it opens.
        String rows = assign(201, 2, 101, "1") + assign(202, 3, 101, "1") + assign(203, 4, 101, "1");
        has(run(BASE + LICENCE + rows + OPEN), "error: 更新许可异常");
        // A type-1 snapshot holding only row 201 lets the page restore from it on open, leaving
        // one row and 1 assigned.
        String snap = "{\"t_lic_license\":[{\"fid\":1}],\"t_lic_licensedetail\":[],"
                + "\"t_lic_userlicensegroup\":[{\"fid\":201,\"fuserid\":2,\"fgroupid\":101,\"fsyncstatus\":\"1\"}]}";
        String out = run(BASE + LICENCE + rows + "sql insert into t_lic_snapshot values (9, '" + snap + "', '1')\n" + OPEN
                + "sql select count(*) n from t_lic_userlicensegroup\nsql select fassignedcount from t_lic_licensedetail where fgroupid = 101");
        has(out, "{n=1}", "{fassignedcount=1}");
    }

    @Test
    void selectAllTakesPrimaryKeysOnlyWhenSet() {
        // By default, select-all carries whole rows; the property switches it to primary keys
        // only.
        has(run(BASE + LICENCE + assign(201, 2, 101, "1") + OPEN + "list\nselectall"), "select all by whole rows");
        System.setProperty("license.onlyPK4SelectedAllRows", "true");
        try {
            has(run(BASE + OPEN + "list\nselectall"), "select all by primary keys only");
        } finally {
            System.clearProperty("license.onlyPK4SelectedAllRows");
        }
    }

    @Test
    void treeShowsGroupsWithCountsAndRemembersTheNode() {
        // 人力 has expired, so it is greyed. G3 is in no licence, so it is not shown. Each node
        // reads used/total, the root applies the type filter, and a group node has no children.
        // btnnew and btndel print nothing.
        String out = run(BASE + LICENCE + "sql update t_lic_licensedetail set fenddate = '2021-01-01' where fgroupid = 102\n"
                + assign(201, 2, 101, "1") + "sql update t_lic_licensedetail set fassignedcount = 1 where fgroupid = 101\n"
                + "sql insert into t_lic_group values (103, 'G3', '1', 'not bought')\n"
                + OPEN + "node treeview root\nnode treeview 101\nclick btnnew\nclick btndel");
        has(out, "tree treeview node root children = [财务(1/2), 人力(0/5) #cccccc]",
                "tree treeview current node = root, filter = [type != '2']", "tree treeview node 101 children = null");
        assertTrue(out.endsWith("> click btnnew\n> click btndel\n"), out);
    }

    // Rules the page rests on.

    private static Host host(String script) {
        // A nanoTime tenant keeps each Host apart. The Host is returned so the test can run more
        // commands against the same state.
        Host h = new Host("rule" + System.nanoTime(), null);
        for (String line : script.split("\n")) {
            h.exec(line);
        }
        return h;
    }

    @Test
    void seatsAreCheckedPerGroupAndHeldPairsAreAccepted() {
        Host h = host(BASE + LICENCE);
        // Three users into both groups: 人力's 5 seats are enough, but 财务's 2 are not, giving
        // exactly one GROUP error that names 财务.
        List<LicenseError> errors = UserLicGroupUtil.addUserGroupsById(Set.of(2L, 3L, 4L), Set.of(101L, 102L), null, 2, true);
        assertEquals(1, errors.size());
        assertEquals(LicenseError.LicenseErrorType.GROUP, errors.get(0).getErrorType());
        assertEquals("财务", errors.get(0).getName());
        // Users 2 and 3 take 财务's two seats. After that, user 2 is accepted again, while user 4 is
        // refused even with an existing status-4 row.
        assertTrue(UserLicGroupUtil.addUserGroupsById(Set.of(2L, 3L), Set.of(101L), 0L, 6, true).isEmpty());
        assertTrue(UserLicGroupUtil.addUserGroupsById(Set.of(2L), Set.of(101L), null, 6, true).isEmpty());
        h.exec(assign(203, 4, 101, "4"));
        assertEquals("财务", UserLicGroupUtil.addUserGroupsById(Set.of(4L), Set.of(101L), null, 6, true).get(0).getName());
        // A map keyed groupId fails the number check; number G2 passes; an unknown number fails.
        assertFalse(UserLicenseGroupUtil.checkLicenseNumber(Map.of("groupId", "101")));
        assertTrue(UserLicenseGroupUtil.checkLicenseNumber(Map.of("number", "G2")));
        assertFalse(UserLicenseGroupUtil.checkLicenseNumber(Map.of("number", "none")));
    }

    @Test
    void legalQuotasCountOnlyActiveRowsOfThatLegalPerson() {
        host(BASE + LICENCE + LEGAL + assign(201, 2, 101, "1") + "sql update t_lic_userlicensegroup set forgid = 501");
        // Org 501's single quota seat on 财务 is taken by row 201, so 0 remain. 人力 has no quota for
        // 501 and is absent from the map.
        assertEquals(Map.of(101L, 0), UserLicGroupUtil.getGroupReCount(Set.of(101L, 102L), 501L));
        List<LicenseError> errors = UserLicGroupUtil.addUserGroupsById(Set.of(3L), Set.of(101L), 501L, 2, true);
        assertEquals(LicenseError.LicenseErrorType.GROUP, errors.get(0).getErrorType());
    }

    @Test
    void systemSnapshotRoundTripsTheAssignments() {
        // backUp writes a type-0 snapshot. The rows are then deleted and restored from that
        // snapshot's data, bringing back both the assignment and its count of 1.
        Host h = host(BASE + LICENCE + assign(201, 2, 101, "1"));
        LicenseSnapshotEngine.backUp();
        h.exec("sql delete from t_lic_userlicensegroup");
        String data = kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select fdata from t_lic_snapshot where fsnapshottype = '0'",
                rs -> rs.next() ? rs.getString(1) : null);
        LicenseSnapshotEngine.restoreSnap(data, true);
        LicenseSnapshotEngine.restoreSnap("", true);
        has(h.exec("sql select fuserid, fgroupid from t_lic_userlicensegroup"), "{fuserid=2, fgroupid=101}");
        has(h.exec("sql select fassignedcount from t_lic_licensedetail where fgroupid = 101"), "{fassignedcount=1}");
    }

    @Test
    void highAvailabilityKeepsGroupBitmapsInStep() {
        // The property is set before the Host is built. In this mode the two users go into 101's
        // bitmap, and the page shows update-licence and a status column instead of sync and
        // syncstatus. Deleting one row leaves one user in the bitmap.
        System.setProperty("license.highAvailabilityMode", "true");
        try {
            Host h = host(BASE + LICENCE);
            assertTrue(UserLicGroupUtil.addUserGroupsById(Set.of(2L, 3L), Set.of(101L), null, 2, true).isEmpty());
            assertEquals(2, kd.bos.license.engine.LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(101L).getCardinality());
            has(h.exec(OPEN), "shown updatelicense", "hidden btnreguser");
            String list = h.exec("list");
            has(list, ", status=");
            hasNot(list, "syncstatus=");
            h.exec("select 0");
            h.exec("op deleteusergroup");
            has(h.exec("confirm yes"), "success: 删除成功。");
            assertEquals(1, kd.bos.license.engine.LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(101L).getCardinality());
        } finally {
            System.clearProperty("license.highAvailabilityMode");
        }
    }
}
