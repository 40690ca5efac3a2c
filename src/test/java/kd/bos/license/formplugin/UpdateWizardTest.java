/*
 * Covers the update notice, the health check, the sync progress dialog, the update wizard and the
 * LicenseCache locks. Most tests use ConsoleHost.run on one script. The progress, lock and
 * update-window tests instead keep a Host from host() and feed it through run. Calls to
 * LicenseServiceHelper.updateUploadRegUserProgress between ticks then set the state that the next
 * tick reads. DATA seeds a live licence against a different trial, and COUNTS is appended to read
 * back the trial count, group 11's total and the snapshot data.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static kd.bos.license.formplugin.Printed.hasNot;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/** The update wizard, the update notice, the health check and the sync progress. */
class UpdateWizardTest {

    @Test
    void noticeShowsItsText() {
        has(ConsoleHost.run("open lic_license_upnotice"), "value message = 系统检测到新的许可，请查看新旧许可的差异");
    }

    @Test
    void dismissingTheNoticeEmptiesTheTrialTables() {
        // Dismissing the notice empties both trial tables, so the combined count is 0.
        String out = ConsoleHost.run("sql insert into t_lic_license_trial (fid, fname) values (1, 'A')\n"
                + "sql insert into t_lic_userlicgroup_trial (fid, fuserid, fgroupid) values (1, 5, 10)\n"
                + "open lic_license_upnotice\nclick bar_remind\n"
                + "sql select (select count(*) from t_lic_license_trial) + (select count(*) from t_lic_userlicgroup_trial) n");
        has(out, "{n=0}");
        hasNot(out, "cancelled");
        // With one trial table dropped, each dismiss prints the database error and the click is
        // still not cancelled.
        String failed = ConsoleHost.run("sql drop table t_lic_userlicgroup_trial\nopen lic_license_upnotice\nclick bar_remind\nclick bar_remind");
        has(failed, "error: Table \"t_lic_userlicgroup_trial\" not found");
        hasNot(failed, "cancelled");
    }

    /**
     * Missing items per product: P has group G missing modules M1 and M2, and Q has group H with
     * no module list. showJDKFlex=false keeps the second panel hidden.
     */
    private static final String HEALTH = "open lic_healthcheck showGroupFlex=true showJDKFlex=false "
            + "noExistGroupAndModule={\"P\":{\"G\":[\"M1\",\"M2\"]},\"Q\":{\"H\":[]}}";

    @Test
    void healthCheckListsMissingGroupsAndModules() {
        String out = ConsoleHost.run(HEALTH);
        // Grid rows are G/M1, G/M2 and then H at index 2.
        has(out, "tree treeviewap1 node rootnode 产品服务", "value entryentity[1].licmodule = M2",
                "value entryentity[2].licgroup = H", "shown flexpanelap1", "hidden flexpanelap2", "title = 更新许可事前检查");
        // With the flag set but no missing-group data, the first panel stays hidden.
        has(ConsoleHost.run("open lic_healthcheck showGroupFlex=true"), "hidden flexpanelap1");
    }

    @Test
    void healthCheckFiltersByTheClickedProduct() {
        String opened = ConsoleHost.run(HEALTH);
        // Tree node ids are generated, so the regex reads Q's node id from the printed tree before
        // clicking it.
        Matcher m = Pattern.compile("node {3}(\\d+) Q").matcher(opened);
        assertTrue(m.find());
        String out = ConsoleHost.run(HEALTH + "\nnode treeviewap1 " + m.group(1));
        // After the focus only Q's group is left, so H moves to row 0 and M1 is gone. Clicking the
        // root brings all three rows back.
        String after = out.substring(out.indexOf("focus"));
        has(after, "value entryentity[0].licgroup = H");
        hasNot(after, "licmodule = M1");
        has(ConsoleHost.run(HEALTH + "\nnode treeviewap1 rootnode\nshow"), "focus rootnode", "entryentity[2].licgroup = H");
    }

    @Test
    void onlyAnAdminMayUpdateAnyway() {
        // The first update is cancelled for a non-administrator. After the admin row is inserted,
        // the form returns updateLic and closes.
        String out = ConsoleHost.run(HEALTH + "\nop updatelic\nsql insert into t_perm_admin values (1, '10')\nop updatelic");
        has(out, "error: 非管理员，无更新许可权限。", "operation updatelic cancelled", "returns updateLic",
                "[lic_healthcheck] closed");
    }

    private static Host host() {
        // The nanoTime suffix gives each call its own host name.
        return new Host("sp" + System.nanoTime(), null);
    }

    /**
     * Runs the lines one at a time on a host that stays alive, so later calls continue the same
     * session and open forms.
     */
    private static String run(Host h, String script) {
        StringBuilder out = new StringBuilder();
        for (String line : script.split("\n")) {
            out.append(h.exec(line));
        }
        return out.toString();
    }

    @Test
    void progressFollowsTheSyncPhases() {
        Host h = host();
        has(run(h, "open lic_syncprogress\ntick"), "hidden uploadsuccess", "progress progressbarap started");
        // 30 of 120 uploaded shows as 25% for the step, while overall progress and the bar show
        // 20.
        LicenseServiceHelper.updateUploadRegUserProgress(true, 30, 120, false, false, false, false);
        has(run(h, "tick"), "value percent = 25%", "value syncpercent = 20%", "progress progressbarap = 20");
        // This state shows upload success, moves the bar to 80 and relabels the close button.
        LicenseServiceHelper.updateUploadRegUserProgress(false, 120, 120, false, false, true, false);
        has(run(h, "tick"), "metadata btnclose.text = 关闭", "shown uploadsuccess", "progress progressbarap = 80");
        LicenseServiceHelper.updateUploadRegUserProgress(false, 120, 120, false, true, false, true);
        has(run(h, "tick"), "shown downloadsuccess", "progress progressbarap = 90");
        // This state shows update success at 100% and stops the bar. The second tick prints
        // nothing, so the output ends with its prompt.
        LicenseServiceHelper.updateUploadRegUserProgress(false, 120, 120, true, true, false, false);
        String out = run(h, "tick\ntick");
        has(out, "shown updatesuccess", "hidden error3", "progress progressbarap stopped", "value syncpercent = 100%");
        assertTrue(out.endsWith("> tick\n"), out);
    }

    @Test
    void aStuckRecordRevealsRetryAfterFortyPolls() {
        Host h = host();
        run(h, "open lic_syncprogress");
        // The record stays at 1 of 100 for forty ticks with no retry button, which appears on the
        // forty-first.
        LicenseServiceHelper.updateUploadRegUserProgress(true, 1, 100, false, false, false, false);
        hasNot(run(h, "tick\n".repeat(40)), "shown btnretry");
        has(run(h, "tick"), "shown btnretry");
    }

    @Test
    void retryEndsOnTheServersRefusal() {
        // With no progress record, retry ends with upload, download and update all failed and the
        // server's refusal shown.
        String out = ConsoleHost.run("open lic_syncprogress\ntick\nclick btnretry\ntick\ntick");
        has(out, "shown uploadfail", "shown downloadfail", "value error2 = The licence server refused the request.",
                "shown updatefail", "value error3 = 任务失败，请查看日志。", "progress progressbarap stopped");
    }

    @Test
    void closeBeforeTheEndClosesTheDialog() {
        has(ConsoleHost.run("open lic_syncprogress\nclick btnclose"), "[lic_syncprogress] closed");
        // Once a retry is running, the close button no longer closes the dialog.
        hasNot(ConsoleHost.run("open lic_syncprogress\nclick btnretry\ntick\nclick btnclose"), "closed");
    }

    @Test
    void legalQuotaWarningAfterASuccessfulUpdate() {
        Host h = host();
        // Group 5 has a total of 10, while 12 seats are assigned to org 7.
        String legal = "sql insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount) values (1, 1, 5, 10)\n"
                + "sql insert into t_lic_legalassign (fid, fgroupid, forgid, fassignednum) values (1, 5, 7, 12)\n"
                + "open lic_syncprogress";
        run(h, legal);
        LicenseServiceHelper.updateUploadRegUserProgress(false, 3, 3, true, true, false, false);
        // Without the legal-person parameter no quota message is shown; the second host sets it
        // and the message appears.
        hasNot(run(h, "tick"), "shown message");
        Host legalMode = host();
        run(legalMode, "sql insert into t_bas_appparam values ('83bfebc8000037ac', 'legal_person_assign', 'true')\n" + legal);
        LicenseServiceHelper.updateUploadRegUserProgress(false, 3, 3, true, true, false, false);
        has(run(legalMode, "tick"), "shown message");
    }

    /** A live licence (groups 10 and 11) and a trial one that drops seats in 11 and adds 12; 王五 loses his seat. */
    private static final String DATA = String.join("\n",
            "sql insert into t_lic_group values (10, 'G10', '1', ''), (11, 'G11', '1', ''), (12, 'G12', '1', '')",
            "sql insert into t_lic_group_l values (10, 'zh_CN', '员工'), (11, 'zh_CN', '经理'), (12, 'zh_CN', '新增')",
            "sql insert into t_lic_license (fid, fname, fproductversion, factivedate, fexpdate) values (1, 'ERP', '4.0', date '2024-01-01', date '2099-12-31')",
            "sql insert into t_lic_licensedetail values (1, 1, 10, 5, 2, 3, date '2024-01-01', date '2099-12-31'), (2, 1, 11, 3, 1, 2, date '2024-01-01', date '2099-12-31')",
            "sql insert into t_lic_license_trial (fid, fname, fproductversion, factivedate, fexpdate) values (1, 'ERP', '4.0', date '2024-01-01', date '2026-12-31')",
            "sql insert into t_lic_licdetail_trial values (1, 1, 10, 5, 2, 3, date '2024-01-01', date '2026-12-31'), (2, 1, 11, 1, 1, 0, date '2024-01-01', date '2026-12-31'), (3, 1, 12, 4, 0, 4, null, date '2026-12-31')",
            "sql insert into t_sec_user (fid, ftruename, fphone) values (5, '张三', '138'), (6, '李四', '139'), (7, '王五', '137')",
            "sql insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fstatus) values (1, 5, 10, '1'), (2, 6, 10, '1'), (3, 7, 11, '1')",
            "sql insert into t_lic_userlicgroup_trial (fid, fuserid, fgroupid, fstatus) values (1, 5, 10, '1'), (2, 6, 10, '1'), (3, 7, 11, '0')",
            "");

    /**
     * Administrator plus a permission row on lic_userlicensegroup, needed for the backup path.
     */
    private static final String ADMIN = "sql insert into t_perm_admin values (1, '10')\n"
            + "sql insert into t_perm_userperm values (1, 'lic_userlicensegroup', '3FI6562GTYVY')\n";

    /**
     * Reads back the trial licence count, group 11's live total and the snapshot data as text.
     */
    private static final String COUNTS = "\nsql select (select count(*) from t_lic_license_trial) trial, "
            + "(select ftotalcount from t_lic_licensedetail where fgroupid = 11) total, (select cast(fdata as varchar(9999)) from t_lic_snapshot) snap";

    @Test
    void wizardRefusesToOpenDuringATrialCalculation() {
        Host h = host();
        // While the write lock is held the wizard refuses to open; after release it opens.
        assertTrue(LicenseCache.requireWriteLock());
        has(h.exec("open lic_updatelicense"), "[lic_updatelicense] not opened: 新许可正在试算，请稍后再尝试。");
        LicenseCache.releaseWriteLock();
        has(h.exec("open lic_updatelicense"), "[lic_updatelicense] opened");
    }

    @Test
    void firstStepShowsLiveAndTrialCards() {
        // Live group 11 shows 3 and the far-off expiry prints as unlimited. The trial card shows
        // group 11 with 1 and the new group 12 with 4.
        has(ConsoleHost.run(DATA + "open lic_updatelicense"), "update_beforediv: label license_up1 = ERP V4.0",
                "update_beforediv:   label license_up2_date = 2024-01-01 至 不限", "update_beforediv: label license_up5 = 经理(3)",
                "update_afterdiv:   label license_up2_date = 2024-01-01 至 2026-12-31", "update_afterdiv: label license_up5 = 经理(1)",
                "update_afterdiv: label license_up7 = 新增(4)", "value updatesuccess = 更新成功");
        hasNot(ConsoleHost.run("open lic_updatelicense"), "added to");
    }

    @Test
    void nextAndPreviousWalkTheTabs() {
        // Two clicks on btnok walk to the user status tab, which shows confirm_update and hides
        // btnok. lastpage steps back one tab and prints nothing on the first tab.
        String out = ConsoleHost.run("open lic_updatelicense\nclick btnok\nclick btnok\nclick lastpage\ntab tabap lic_groupdif\nclick lastpage");
        has(out, "> click btnok\n[lic_updatelicense] tab tabap active = lic_assigndif\n[lic_updatelicense] shown btnok",
                "tab tabap active = lic_userstatusdif", "shown confirm_update", "hidden btnok",
                "> click lastpage\n[lic_updatelicense] tab tabap active = lic_assigndif");
        assertTrue(out.endsWith("> click lastpage\n"), out);
    }

    @Test
    void secondStepComparesAssignedAndTotalPerGroup() {
        // All three groups list first. The difference switch drops group 10, which is unchanged,
        // and keeps 11 (fewer seats) and 12 (new group), with the remark drawn in red.
        String out = ConsoleHost.run(DATA + "open lic_updatelicense\ntab tabap lic_assigndif\nlist billlistap_assign\nset showassigndif true");
        has(out, "list billlistap_assign page 1: 3 rows of 3", "list billlistap_assign page 1: 2 rows of 2",
                "group_name=经理, licenseassign_new=1/1, licenseassign_now=1/3, licenseassign_remark=减站",
                "group_name=新增, licenseassign_new=0/4, licenseassign_now=0, licenseassign_remark=加模",
                "cell billlistap_assign row 0 licenseassign_remark color red");
    }

    @Test
    void thirdStepComparesEachUsersStatus() {
        String open = DATA + "open lic_updatelicense\ntab tabap lic_userstatusdif\nlist billlistap_userstatus\n";
        // Searching "李" narrows the three users to 李四.
        has(ConsoleHost.run(open + "search 李"), "page 1: 3 rows of 3",
                "search filtercontainerap 李\n[lic_updatelicense] list billlistap_userstatus page 1: 1 rows of 1\n"
                + "[lic_updatelicense] row 0: {group_name_new=员工, group_name_now=员工, serial_number=1, user_email=null, user_name=李四");
        // The difference switch keeps only 王五, whose trial status '0' shows as unavailable.
        String out = ConsoleHost.run(open + "set showstatusdif true");
        has(out.substring(out.indexOf("> set showstatusdif")), "1 rows of 1",
                "user_name=王五, user_phone=137, user_synstatus_new=不可用, user_synstatus_now=可用");
    }

    // Large data: nothing is listed until a group is chosen
    @Test
    void manyAssignmentsWaitForAGroup() {
        // The 500001 extra assignments trigger the large-data tip and an empty list. Choosing
        // group 11 lists its single user. The combo offers the live groups 10 and 11.
        String out = ConsoleHost.run(DATA + "sql insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fstatus) "
                + "select \"X\", \"X\", 10, '1' from system_range(100, 500100)\nopen lic_updatelicense\nclick btnok\nclick btnok\n"
                + "list billlistap_userstatus\nset before_group 11");
        has(out, "combo before_group items: 10=员工, 11=经理", "tip: 检测出用户状态对比数据量较大", "page 1: 0 rows of 0",
                "page 1: 1 rows of 1", "user_name=王五");
    }

    @Test
    void applyingCopiesTheTrialAndBacksUpTheLiveLicence() {
        // Without an existing snapshot no backup dialog opens. Applying empties the trial, sets
        // group 11's total to 1 and stores the live licence as snapshot JSON.
        String out = ConsoleHost.run(DATA + "open lic_updatelicense\nclick confirm_update" + COUNTS
                + "\nsql select fassignedcount from t_lic_licensedetail where fgroupid = 11");
        has(out, "hidden vectoraperror", "tab tabap active = lic_updateresult", "{trial=0, total=1, snap={\"t_lic_license\"");
        hasNot(out, "lic_license_backup");
        has(out, "{fassignedcount=0}");
    }

    // With a backup: the dialog chooses between direct update (btncancel) and backup first (btnok)
    @Test
    void applyingWithABackupAsksHowToUpdate() {
        // An existing snapshot 'old' makes applying ask how to update. A direct update leaves the
        // snapshot as 'old', while backing up first replaces it.
        String snap = DATA + ADMIN + "sql insert into t_lic_snapshot values (9, 'old', '0')\nopen lic_updatelicense\nclick confirm_update\n";
        String direct = ConsoleHost.run(snap + "click btncancel" + COUNTS);
        has(direct, "[lic_license_backup] opened \"确认更新\" (Modal)", "returns dierctUpdate", "{trial=0, total=1, snap=old}");
        has(ConsoleHost.run(snap + "click btnok" + COUNTS), "returns backUpAndUpdate", "{trial=0, total=1, snap={\"t_lic_license\"");
        // Without ADMIN the backup path is refused and nothing changes: trial 1, total 3, snapshot
        // 'old'.
        String refused = ConsoleHost.run(snap.replace(ADMIN, "") + "click btnok" + COUNTS);
        has(refused, "error: 无更新许可权限，请联系管理员。", "{trial=1, total=3, snap=old}");
    }

    // With empty trial tables: the live licence stays
    @Test
    void applyingWithoutATrialFailsAndKeepsTheLiveLicence() {
        // With the trial licence row deleted, applying reports the error and group 11 keeps its
        // total of 3.
        String out = ConsoleHost.run(DATA + "sql delete from t_lic_license_trial\nopen lic_updatelicense\nclick confirm_update" + COUNTS);
        has(out, "hidden vectorap", "value updatesuccess = 更新许可发生异常，请稍后重试。", "{trial=0, total=3");
    }

    @Test
    void closingTheWizardClosesTheNoticeAndReleasesTheLock() {
        // Opening details from the notice opens the wizard modal, and closing it closes the notice
        // as well. The later dismiss then empties the trial without being cancelled.
        String out = ConsoleHost.run(DATA + "open lic_license_upnotice\nclick bar_detail\nclose\n"
                + "open lic_license_upnotice\nclick bar_remind" + COUNTS);
        has(out, "[lic_updatelicense] opened (Modal)", "[lic_license_upnotice] closed\n[lic_updatelicense] closed", "{trial=0");
        hasNot(out, "cancelled");
    }

    @Test
    void dismissIsRefusedWhileTheWizardIsOpen() {
        // While the wizard is open, dismiss is refused and the trial row stays.
        String out = ConsoleHost.run(DATA + "open lic_updatelicense\nopen lic_license_upnotice\nclick bar_remind" + COUNTS);
        has(out, "tip: 当前有管理员正在浏览试算界面，请稍后再试。", "click bar_remind cancelled", "{trial=1");
    }

    @Test
    void readAndWriteLocksExcludeEachOther() {
        host();
        // Two read holders block the write lock. Releasing p1 twice still leaves p2 holding it, so
        // the write lock is only granted once p2 releases. While the write lock is held, a second
        // write and any read are refused, and releasing it twice still lets a read through.
        assertTrue(LicenseCache.requireReadLock("p1"));
        assertTrue(LicenseCache.requireReadLock("p2"));
        assertFalse(LicenseCache.requireWriteLock());
        LicenseCache.releaseReadLock("p1");
        LicenseCache.releaseReadLock("p1");
        assertFalse(LicenseCache.requireWriteLock());
        LicenseCache.releaseReadLock("p2");
        assertTrue(LicenseCache.requireWriteLock());
        assertFalse(LicenseCache.requireWriteLock());
        assertFalse(LicenseCache.requireReadLock("p3"));
        LicenseCache.releaseWriteLock();
        LicenseCache.releaseWriteLock();
        assertTrue(LicenseCache.requireReadLock("p3"));
    }

    @Test
    void updateWindowIsNeededOnlyForADifferentTrial() {
        Host h = host();
        // There is no trial on a fresh host, so no window. DATA adds a differing trial. Copying
        // the live detail rows into the trial and setting every trial status to '1' makes the
        // window unneeded again.
        assertFalse(LicenseUpdateUtil.isNeedShowUpdateWindows());
        run(h, DATA);
        assertTrue(LicenseUpdateUtil.isNeedShowUpdateWindows());
        run(h, "sql delete from t_lic_licdetail_trial\nsql insert into t_lic_licdetail_trial select * from t_lic_licensedetail\n"
                + "sql update t_lic_userlicgroup_trial set fstatus = '1'");
        assertFalse(LicenseUpdateUtil.isNeedShowUpdateWindows());
    }
}
