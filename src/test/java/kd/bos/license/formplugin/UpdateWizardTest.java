package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/** Jobs 6.A–6.D: the update wizard, the update notice, the health check and the sync progress. */
class UpdateWizardTest {

    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing <" + line + "> in\n" + out);
        }
    }

    private static void hasNot(String out, String... lines) {
        for (String line : lines) {
            assertFalse(out.contains(line), () -> "unexpected <" + line + "> in\n" + out);
        }
    }

    // 6.B.1
    @Test
    void noticeShowsItsText() {
        has(ConsoleHost.run("open lic_license_upnotice"), "value message = 系统检测到新的许可，请查看新旧许可的差异");
    }

    // 6.B.3
    @Test
    void dismissingTheNoticeEmptiesTheTrialTables() {
        String out = ConsoleHost.run("sql insert into t_lic_license_trial (fid, fname) values (1, 'A')\n"
                + "sql insert into t_lic_userlicgroup_trial (fid, fuserid, fgroupid) values (1, 5, 10)\n"
                + "open lic_license_upnotice\nclick bar_remind\n"
                + "sql select (select count(*) from t_lic_license_trial) + (select count(*) from t_lic_userlicgroup_trial) n");
        has(out, "{n=0}");
        hasNot(out, "cancelled");
    }

    private static final String HEALTH = "open lic_healthcheck showGroupFlex=true showJDKFlex=false "
            + "noExistGroupAndModule={\"P\":{\"G\":[\"M1\",\"M2\"]},\"Q\":{\"H\":[]}}";

    // 6.C.1
    @Test
    void healthCheckListsMissingGroupsAndModules() {
        String out = ConsoleHost.run(HEALTH);
        has(out, "tree treeviewap1 node rootnode 产品服务", "value entryentity[1].licmodule = M2",
                "value entryentity[2].licgroup = H", "shown flexpanelap1", "hidden flexpanelap2", "title = 更新许可事前检查");
        has(ConsoleHost.run("open lic_healthcheck showGroupFlex=true"), "hidden flexpanelap1");
    }

    // 6.C.2
    @Test
    void healthCheckFiltersByTheClickedProduct() {
        String opened = ConsoleHost.run(HEALTH);
        Matcher m = Pattern.compile("node {3}(\\d+) Q").matcher(opened);
        assertTrue(m.find());
        String out = ConsoleHost.run(HEALTH + "\nnode treeviewap1 " + m.group(1));
        String after = out.substring(out.indexOf("focus"));
        has(after, "value entryentity[0].licgroup = H");
        hasNot(after, "licmodule = M1");
        has(ConsoleHost.run(HEALTH + "\nnode treeviewap1 rootnode\nshow"), "focus rootnode", "entryentity[2].licgroup = H");
    }

    // 6.C.3
    @Test
    void onlyAnAdminMayUpdateAnyway() {
        String out = ConsoleHost.run(HEALTH + "\nop updatelic\nsql insert into t_perm_admin values (1, '10')\nop updatelic");
        has(out, "error: 非管理员，无更新许可权限。", "operation updatelic cancelled", "returns updateLic",
                "[lic_healthcheck] closed");
    }

    private static Host host() {
        return new Host("sp" + System.nanoTime(), null);
    }

    private static String run(Host h, String script) {
        StringBuilder out = new StringBuilder();
        for (String line : script.split("\n")) {
            out.append(h.exec(line));
        }
        return out.toString();
    }

    // 6.D.1
    @Test
    void progressFollowsTheSyncPhases() {
        Host h = host();
        has(run(h, "open lic_syncprogress\ntick"), "hidden uploadsuccess", "progress progressbarap started");
        LicenseServiceHelper.updateUploadRegUserProgress(true, 30, 120, false, false, false, false);
        has(run(h, "tick"), "value percent = 25%", "value syncpercent = 20%", "progress progressbarap = 20");
        LicenseServiceHelper.updateUploadRegUserProgress(false, 120, 120, false, false, true, false);
        has(run(h, "tick"), "metadata btnclose.text = 关闭", "shown uploadsuccess", "progress progressbarap = 80");
        LicenseServiceHelper.updateUploadRegUserProgress(false, 120, 120, false, true, false, true);
        has(run(h, "tick"), "shown downloadsuccess", "progress progressbarap = 90");
        LicenseServiceHelper.updateUploadRegUserProgress(false, 120, 120, true, true, false, false);
        String out = run(h, "tick\ntick");
        has(out, "shown updatesuccess", "hidden error3", "progress progressbarap stopped", "value syncpercent = 100%");
        assertTrue(out.endsWith("> tick\n"), out);
    }

    // 6.D.3
    @Test
    void aStuckRecordRevealsRetryAfterFortyPolls() {
        Host h = host();
        run(h, "open lic_syncprogress");
        LicenseServiceHelper.updateUploadRegUserProgress(true, 1, 100, false, false, false, false);
        hasNot(run(h, "tick\n".repeat(40)), "shown btnretry");
        has(run(h, "tick"), "shown btnretry");
    }

    // 6.D.4
    @Test
    void retryEndsOnTheServersRefusal() {
        String out = ConsoleHost.run("open lic_syncprogress\ntick\nclick btnretry\ntick\ntick");
        has(out, "shown uploadfail", "shown downloadfail", "value error2 = The licence server refused the request.",
                "shown updatefail", "value error3 = 任务失败，请查看日志。", "progress progressbarap stopped");
    }

    // 6.D.5
    @Test
    void closeBeforeTheEndClosesTheDialog() {
        has(ConsoleHost.run("open lic_syncprogress\nclick btnclose"), "[lic_syncprogress] closed");
        hasNot(ConsoleHost.run("open lic_syncprogress\nclick btnretry\ntick\nclick btnclose"), "closed");
    }

    // 6.D.6
    @Test
    void legalQuotaWarningAfterASuccessfulUpdate() {
        Host h = host();
        String legal = "sql insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount) values (1, 1, 5, 10)\n"
                + "sql insert into t_lic_legalassign (fid, fgroupid, forgid, fassignednum) values (1, 5, 7, 12)\n"
                + "open lic_syncprogress";
        run(h, legal);
        LicenseServiceHelper.updateUploadRegUserProgress(false, 3, 3, true, true, false, false);
        hasNot(run(h, "tick"), "shown message");
        Host legalMode = host();
        run(legalMode, "sql insert into t_bas_appparam values ('83bfebc8000037ac', 'legal_person_assign', 'true')\n" + legal);
        LicenseServiceHelper.updateUploadRegUserProgress(false, 3, 3, true, true, false, false);
        has(run(legalMode, "tick"), "shown message");
    }
}
