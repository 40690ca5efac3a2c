/*
 * Exercises the user–licence relation list page and the lic_userlicensegroup import by feeding
 * ConsoleHost newline-separated command scripts and checking the printed transcript with
 * Printed.has and hasNot. Each test starts from the BASE fixture and adds LICENCE when it needs
 * seats. It then appends SQL selects such as GROUPS and COUNTS so the resulting database rows
 * appear in the same output. Import tests read JSON row files that rows writes into the JUnit temp
 * directory. The last test instead drives a Host line by line and reads the engine's group bitmaps
 * directly, under a system property that is cleared afterwards.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static kd.bos.license.formplugin.Printed.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.license.engine.LicenseUserRelEngine;

/** The user–licence relation list and the two user-group imports. */
class UserLicRelImportTest {
    /**
     * Top admin 1 (phone), sub-admin 2 in charge of org 7 (users 101–103); users u1–u4 (u3 disabled);
     * groups G1 (11), G2 (12); u1 holds G1.
     */
    private static final String BASE = "sql insert into t_perm_admin values (1, '10')\n"
            + "sql insert into t_sec_user (fid, fnumber, ftruename, fphone, fenable) values (1, 'admin', 'A', '1300', '1'),"
            + " (2, 'sub', 'S', null, '1'), (101, 'u1', 'U1', null, '1'), (102, 'u2', 'U2', null, '1'),"
            + " (103, 'u3', 'U3', null, '0'), (104, 'u4', 'U4', null, '1')\n"
            + "sql insert into t_org_org (fid, fnumber, fname) values (7, 'O7', 'Branch')\n"
            + "sql insert into t_perm_admincharge values (2, 7)\n"
            + "sql insert into t_sec_userposition (fentryid, fid, fdptid) values (1, 101, 7), (2, 102, 7), (3, 103, 7)\n"
            + "sql insert into t_lic_group values (11, 'G1', '1', 'd1'), (12, 'G2', '1', 'd2')\n"
            + "sql insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) values (500, 101, 11, '1')\n";
    /** An installed licence: G1 with 5 seats (1 used), G2 with 1. */
    private static final String LICENCE = "sql insert into t_lic_license (fid, fname, fproductno) values (1, 'lic', 'P1')\n"
            + "sql insert into t_lic_licensedetail values (11, 1, 11, 5, 1, 4, '2020-01-01', '2099-12-31'),"
            + " (12, 1, 12, 1, 0, 1, '2020-01-01', '2099-12-31')\n";
    /**
     * Listing straight after opening puts the page's rows into the transcript, and the row and
     * hyperlink commands that follow rely on them.
     */
    private static final String OPEN = "open lic_userlicrel\nlist\n";
    /**
     * Ordered by fid, so the fixture's row 500 (u1 in G1) always prints before any row a test
     * adds.
     */
    private static final String GROUPS = "sql select fuserid, fgroupid from t_lic_userlicensegroup order by fid\n";
    /**
     * Ordered by group, so G1's seat counts print before G2's; tests match on the whole
     * assigned/remaining pair.
     */
    private static final String COUNTS = "sql select fgroupid, fassignedcount, fremaincount from t_lic_licensedetail order by fgroupid\n";

    /**
     * JUnit creates a fresh directory for each test, so row files from one test never reach
     * another.
     */
    @TempDir
    Path dir;

    /** A rows file for the import command; each row "group user [org]" by number, "-" for none. */
    private String rows(String... rows) throws IOException {
        // Builds a JSON array of row objects. For example, "G2 u2 O7" becomes
        // {"group":{"number":"G2"},"user":{"number":"u2"},"org":{"number":"O7"}}, and "- u2"
        // becomes {"user":{"number":"u2"}}.
        StringBuilder json = new StringBuilder("[");
        for (String row : rows) {
            String[] v = row.split(" ");
            // The buffer holds only "[" before the first row, so the comma goes only between rows.
            json.append(json.length() > 1 ? "," : "").append('{');
            String[] keys = {"group", "user", "org"};
            String sep = "";
            // A token's position picks its key: first group, then user, then org; a "-" leaves
            // that key out altogether.
            for (int i = 0; i < v.length; i++) {
                if (!"-".equals(v[i])) {
                    json.append(sep).append('"').append(keys[i]).append("\":{\"number\":\"").append(v[i]).append("\"}");
                    sep = ",";
                }
            }
            json.append('}');
        }
        Path file = Files.createTempFile(dir, "rows", ".json");
        Files.writeString(file, json.append(']').toString());
        // The trailing space lets callers finish the command either with "\n" or with "override"
        // (the import type), as in rowPreCheck and rowImport.
        return "import lic_userlicensegroup " + file + " ";
    }

    @Test
    void listShowsOnlyUsersWithGroupRecords() {
        String out = ConsoleHost.run(BASE + OPEN);
        // Only user 101 has a row in t_lic_userlicensegroup, so the list holds exactly that user.
        has(out, "[lic_userlicrel] list: 1 rows", "row 0: {id=101");
    }

    @Test
    void rowClickFillsTheUsersGroups() {
        // Clicking u1's row clears the entry grid and refills it with u1's single G1 record and
        // its sync status.
        has(ConsoleHost.run(BASE + OPEN + "row billlistap 0"), "entry entryentity cleared",
                "value entryentity[0].licgroup = {groupdes=d1, id=11", "value entryentity[0].syncstatus = 1");
    }

    @Test
    void pickedUsersJoinTheListWithinTheAdminsCharge() {
        // The top admin's user picker lists 5 of the 6 users; disabled u3 (103) is left out.
        String admin = ConsoleHost.run(BASE + OPEN + "item btn_new\nlist");
        has(admin, "[bos_user] list: 5 rows");
        hasNot(admin, "id=103");
        // Sub-admin 2 only sees the enabled users of org 7, which are u1 and u2. Returning u2 adds
        // it to the relation list as row 1, but no group record is written yet.
        String sub = ConsoleHost.run(BASE + "login 2\n" + OPEN + "item btn_new\nlist\nreturn [102]\n" + GROUPS);
        has(sub, "[bos_user] list: 2 rows", "[lic_userlicrel] list: 2 rows", "row 1: {id=102");
        hasNot(sub, "fuserid=102");
    }

    @Test
    void assigningGroupsToTheCurrentUserNeedsSeats() {
        // Picks u1's row, adds an entry row and returns group 12 (G2) from the group picker.
        String assign = "row billlistap 0\nitem addrow\nreturn [12]\n";
        // Without a licence, G2 has no seats, so the save fails.
        has(ConsoleHost.run(BASE + OPEN + assign + GROUPS), "[lic_group] opened", "tip: 保存失败");
        // With the licence, G2's single seat goes to u1, and its counts move from 0 used/1 left to
        // 1/0.
        has(ConsoleHost.run(BASE + LICENCE + OPEN + assign + GROUPS + COUNTS), "tip: 保存成功", "{fuserid=101, fgroupid=12}",
                "{fgroupid=12, fassignedcount=1, fremaincount=0}");
    }

    @Test
    void deletingUsersGroupsGivesTheSeatsBack() {
        // Deleting with nothing selected gives a tip, and answering no leaves G1 at 1/4. Answering
        // yes removes all of u1's groups, which returns the seat so G1 reads 0/5.
        String out = ConsoleHost.run(BASE + LICENCE + OPEN + "item btn_del\nselect 0\nitem btn_del\nconfirm no\n" + COUNTS
                + "item btn_del\nconfirm yes\n" + GROUPS + COUNTS);
        has(out, "tip: 请选择用户", "confirm (OKCancel): 是否删除该用户所有许可分组？", "{fgroupid=11, fassignedcount=1, fremaincount=4}",
                "{fgroupid=11, fassignedcount=0, fremaincount=5}");
        hasNot(out, "fuserid=101");
    }

    @Test
    void syncIsRefusedAndTheTextMessageSaysSo() {
        // Without the permission row the sync is refused at once.
        has(ConsoleHost.run(BASE + OPEN + "item btn_sync"), "error: 没有操作权限");
        // With the permission row, the sync opens a progress dialog; tick advances it to a failure
        // that is logged and texted to the top admin's phone, 1300.
        String out = ConsoleHost.run(BASE + "sql insert into t_perm_userperm values (1, 'lic_userlicensegroup', '/=HRYOD/F55R')\n"
                + OPEN + "item btn_sync\ntick\nsql select fopname from t_lic_log\nsql select fphone, fmessage from t_msg_shortmessage");
        has(out, "[lic_syncprogress] opened (Modal)", "value error1 = 任务失败，请查看日志。", "{fopname=同步注册用户}",
                "{fphone=1300, fmessage=同步失败，请查阅日志。}");
    }

    @Test
    void refreshReloadsTheList() {
        // The row inserted after opening shows up only because btn_refresh reloads the list.
        has(ConsoleHost.run(BASE + OPEN + "sql insert into t_lic_userlicensegroup (fid, fuserid, fgroupid) values (501, 104, 12)\n"
                + "item btn_refresh"), "[lic_userlicrel] list: 2 rows", "row 1: {id=104");
    }

    @Test
    void batchDropsBadRowsWithReasonsAndSavesTheRest() throws IOException {
        // Traced as sub-admin 2: row 1 (u2) is saved; row 2 names an unknown user; row 3 is
        // disabled u3; row 4 is u4, who is outside org 7; row 5 names an unknown group; row 6 has
        // no group.
        String file = rows("G1 u2", "G1 nobody", "G1 u3", "G1 u4", "G9 u2", "- u2");
        String out = ConsoleHost.run(BASE + LICENCE + "login 2\n" + file + "\n" + GROUPS);
        has(out, "6 rows, type overridenew", "row 6 failed: 分组为空，引入失败。", "row 2 failed: 人员信息不存在，引入失败。",
                "row 3 failed: 用户u3已禁用，导入失败。", "row 4 failed: 无u4用户管理权，导入失败。", "row 5 failed: 分组不存在，引入失败。",
                "row 1 saved", "1 saved", "{fuserid=102, fgroupid=11}");
        // The top admin is in charge of u4, so the same file now saves row 4 as well.
        has(ConsoleHost.run(BASE + LICENCE + file + "\n" + GROUPS), "row 4 saved", "{fuserid=104, fgroupid=11}");
    }

    @Test
    void batchMixingIdsAndNumbersKeepsNumberRowsAndRowsWithoutNumbersAreRejected() throws IOException {
        // Rows 1 and 3 give the user or group by id instead of number, and both are rejected as
        // having an empty group or user. Only row 2, addressed wholly by number, is saved, and
        // nothing is reported as an unknown user or an exception.
        Path file = Files.createTempFile(dir, "rows", ".json");
        Files.writeString(file, "[{\"group\":{\"number\":\"G1\"},\"user\":{\"id\":102}},"
                + "{\"group\":{\"number\":\"G1\"},\"user\":{\"number\":\"u4\"}},{\"group\":{\"id\":12},\"user\":{\"number\":\"u2\"}}]");
        String out = ConsoleHost.run(BASE + LICENCE + "import lic_userlicensegroup " + file + "\n" + GROUPS);
        has(out, "row 2 saved", "row 1: 分组或用户为空", "row 3: 分组或用户为空", "row 3 failed: not imported", "{fuserid=104, fgroupid=11}");
        hasNot(out, "人员信息不存在", "Exception");
    }

    @Test
    void rowPreCheckRejectsNoSeatsAndUsersDisabledSinceTheLastBatch() throws IOException {
        // Without a licence, G2 has no seats, and the row is refused before it is imported.
        has(ConsoleHost.run(BASE + rows("G2 u2") + "\n" + GROUPS), "row 1: G2许可分组个数不足", "row 1 failed: not imported");
        // u2 is imported into G1 and then disabled. G2 u2 is then imported twice, first with the
        // default type and then with override.
        String out = ConsoleHost.run(BASE + LICENCE + rows("G1 u2") + "\nsql update t_sec_user set fisforbidden = '1' where fid = 102\n"
                + rows("G2 u2") + "\n" + rows("G2 u2") + "override");
        // Splitting on the echoed "> import" gives the text before the first import, then one
        // piece per import, so pieces 2 and 3 are the two imports made after u2 was disabled.
        String[] imports = out.split("> import");
        has(imports[2], "row 1: 用户u2已禁用，导入失败", "0 saved");
        has(imports[3], "row 1: 用户u2已禁用，导入失败", "row 1 skipped");
    }

    @Test
    void rowImportSkipsDuplicatesAndRowsWithoutOrgInLegalMode() throws IOException {
        String dup = rows("G1 u1");
        // u1 already holds G1 as row 500. A plain import skips the duplicate, while override saves
        // it over the existing id 500.
        has(ConsoleHost.run(BASE + LICENCE + dup + "\n" + dup + "override"), "row 1 skipped", "row 1 saved [500]");
        // Turns on the legal_person_assign app parameter, which makes each imported row need an
        // org.
        String legal = "sql insert into t_bas_appparam values ('83bfebc8000037ac', 'legal_person_assign', 'true')\n";
        // The row without an org fails, and the row with O7 is saved with forgid 7.
        String out = ConsoleHost.run(BASE + LICENCE + legal + rows("G1 u2", "G2 u2 O7") + "\n"
                + "sql select fuserid, fgroupid, forgid from t_lic_userlicensegroup where fuserid = 102");
        has(out, "row 1 failed: 法人组织为空。", "row 2 saved", "{fuserid=102, fgroupid=12, forgid=7}");
    }

    @Test
    void savedRowBringsCountsInLine() throws IOException {
        // G1 starts at 1 used of 5. Two more users make it 3/2, and both new rows get a sync
        // status and an assign time.
        has(ConsoleHost.run(BASE + LICENCE + rows("G1 u2", "G1 u4") + "\n" + COUNTS
                + "sql select count(*) n from t_lic_userlicensegroup where fuserid > 101 and fsyncstatus is not null and fassigntime is not null"),
                "{fgroupid=11, fassignedcount=3, fremaincount=2}", "{n=2}");
    }

    @Test
    void groupBitmapsFollowImportsAndDeletionsInHighAvailabilityMode() throws IOException {
        // The property has to be set before the Host is built, and the finally block clears it so
        // later tests run in the normal mode.
        System.setProperty("license.highAvailabilityMode", "true");
        try {
            // A nanoTime suffix gives each run its own tenant, so state left by other tests is not
            // seen.
            Host h = new Host("t" + System.nanoTime(), null);
            for (String line : (BASE + LICENCE + rows("G1 u2", "G2 u2")).split("\n")) {
                h.exec(line);
            }
            // After importing u2 into G1 and G2, each group's bitmap holds one user.
            assertEquals(1, LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(11L).getCardinality());
            assertEquals(1, LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(12L).getCardinality());
            h.exec("open lic_userlicrel");
            h.exec("list");
            // Row 1 is u2, because u1 (row 0) already held G1. Deleting it removes all of u2's
            // groups, so both bitmaps become empty.
            h.exec("select 1");
            h.exec("item btn_del");
            // Confirming prints only its own echo, with no error or tip.
            assertEquals("> confirm yes\n", h.exec("confirm yes"));
            assertEquals(0, LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(11L).getCardinality());
            assertEquals(0, LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(12L).getCardinality());
        } finally {
            System.clearProperty("license.highAvailabilityMode");
        }
    }
}
