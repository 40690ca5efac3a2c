package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;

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
}
