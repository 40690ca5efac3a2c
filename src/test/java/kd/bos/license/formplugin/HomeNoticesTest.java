/*
 * Opens the home page and its notice forms through ConsoleHost scripts, prepending sql fragments
 * that seed administrators, licences, gray features and handshake notices. Each case is then
 * checked against the printed transcript. tick advances the form timer, close closes the top form,
 * and login starts a new login. Assertions look for opened, closed, value and entry lines.
 * Properties set for a case are cleared in finally so later runs see defaults.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static kd.bos.license.formplugin.Printed.hasNot;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;

/** The notices the home page opens, the expiry reminder, the initialization progress and the gray notice. */
class HomeNoticesTest {
    private static final String ADMIN = "sql insert into t_perm_admin values (1, '10')\n";
    /**
     * A licence L1 ending 10 days from now, close enough to trigger the expiry reminder.
     */
    private static final String NEAR_END = "sql insert into t_lic_license (fid, fname, fexpdate) values (1, 'L1', dateadd('DAY', 10, now()))\n";
    /**
     * The reminder switch row, read back later as fopennotice.
     */
    private static final String REMINDER_ON = "sql insert into t_lic_expirenotice values (1, 1)\n";
    /**
     * Features 21 and 22 both belong to scheme 11 with reminder sign 1 and status 0. Feature 23 of
     * scheme 12 has status 10.
     */
    private static final String GRAY = "sql insert into t_lic_grayfeaturescheme (fid, fnumber, fname, fintroduction) values (11, 'G1', 'F1', 'I1')\n"
            + "sql insert into t_lic_grayfeaturescheme (fid, fnumber, fname, fintroduction) values (12, 'G2', 'F2', 'I2')\n"
            + "sql insert into t_lic_grayfeature values (21, 11, '1', '0')\nsql insert into t_lic_grayfeature values (22, 11, '1', '0')\n"
            + "sql insert into t_lic_grayfeature values (23, 12, '1', '10')\n";
    private static final String GRAY_ON = "sql insert into t_bas_appparam values ('83bfebc8000037ac', 'enable_gray_license', 'true')\n";
    /**
     * One notice of type handshake with text H1 and one of type verifytime with text V1.
     */
    private static final String HANDSHAKE = "sql insert into t_lic_handshakenotice values (1, 'handshake', 'H1')\n"
            + "sql insert into t_lic_handshakenotice values (2, 'verifytime', 'V1')\n";

    @Test
    void brokenSignsOpenTheErrorFormAndTheRefusedInitializationIsLogged() {
        // With no licence data, two ticks are enough for initialization to be refused, the
        // progress to reach 100 and the error form to close.
        String out = ConsoleHost.run("open home\ntick\ntick\nsql select fcontent from t_lic_log");
        has(out, "[lic_sys_error] opened (Modal)", "progress progressbarap = 100", "[lic_sys_error] closed",
                "{fcontent=许可初始化失败：The licence server refused the request.}");
    }

    @Test
    void expiryNoticeOpensForTheAdministratorWithALicenceNearItsEnd() {
        // All three are needed: an administrator, a licence near its end and the switch on;
        // dropping the licence or logging in as user 2 suppresses the notice.
        has(ConsoleHost.run(ADMIN + NEAR_END + REMINDER_ON + "open home"), "[license_expire_notice] opened");
        hasNot(ConsoleHost.run(ADMIN + REMINDER_ON + "open home"), "[license_expire_notice]");
        hasNot(ConsoleHost.run(ADMIN + NEAR_END + REMINDER_ON + "login 2\nopen home"), "[license_expire_notice]");
    }

    @Test
    void updateNoticeOpensWhenTheTrialLicenceDiffers() {
        // A trial licence row with product P2 is enough to open the update notice for an
        // administrator.
        String trial = "sql insert into t_lic_license_trial (fid, fproductno) values (1, 'P2')\n";
        has(ConsoleHost.run(ADMIN + trial + "open home"), "[lic_license_upnotice] opened");
        hasNot(ConsoleHost.run(ADMIN + "open home"), "[lic_license_upnotice]");
        // The pubTenantType property suppresses the update notice even with the trial row present.
        System.setProperty("license.pubTenantType", "true");
        try {
            hasNot(ConsoleHost.run(ADMIN + trial + "open home"), "[lic_license_upnotice]");
        } finally {
            System.clearProperty("license.pubTenantType");
        }
    }

    @Test
    void grayNoticeOpensWhenFeaturesAreFlaggedAndGrayLicensingIsOn() {
        // Needs both the flagged features and GRAY_ON; without either one, or for user 2, no
        // notice opens.
        has(ConsoleHost.run(ADMIN + GRAY + GRAY_ON + "open home"), "[lic_grayfeaturenotice] opened \"灰度特性\" (Modal)");
        hasNot(ConsoleHost.run(ADMIN + GRAY + "open home"), "[lic_grayfeaturenotice]");
        hasNot(ConsoleHost.run(GRAY + GRAY_ON + "login 2\nopen home"), "[lic_grayfeaturenotice]");
    }

    @Test
    void handshakeRemindersAreShownOneAfterAnotherOncePerLogin() {
        // The two closes dismiss H1 and then V1 in turn; the second open in the same login shows
        // no reminder, while login 1 starts a new login that shows H1 again.
        String out = ConsoleHost.run(ADMIN + HANDSHAKE + "open home\nclose\nclose\nopen home\nlogin 1\nopen home");
        has(out, "curInfo={\"text\":\"H1\"", "curInfo={\"text\":\"V1\",\"title\":\"许可正版验证提醒\"}");
        String afterLogin = out.substring(out.lastIndexOf("> open home"));
        // Slice from the first open home after the first close up to the login command, covering
        // only the repeated open.
        String secondOpen = out.substring(out.indexOf("> open home", out.indexOf("> close")), out.indexOf("> login"));
        hasNot(secondOpen, "[license_except_notice]");
        has(afterLogin, "text\":\"H1\"");
        // Without the ADMIN row no handshake reminder opens.
        hasNot(ConsoleHost.run(HANDSHAKE + "open home"), "[license_except_notice]");
    }

    @Test
    void expiryReminderShowsTheFirstLicenceAndListsAllInTheTooltip() {
        String out = ConsoleHost.run(NEAR_END
                + "sql insert into t_lic_license (fid, fname, fexpdate) values (2, 'L2', dateadd('DAY', 20, now()))\n"
                + "open license_expire_notice");
        // The first licence, 10 days left, fills the coloured day count, while the tooltip lists
        // L1 with 10 days and L2 with 20.
        has(out, "value title = 许可到期提醒", "<font style=\"color:rgb(255,153,51)\">还剩10天</font>",
                "L1许可截止日期为", "还有10天到期。", "L2许可截止日期为", "还有20天到期。");
        // With the switch on but no licence near its end, the form closes itself and the switch is
        // stored as 0.
        has(ConsoleHost.run(REMINDER_ON + "open license_expire_notice\nsql select fopennotice from t_lic_expirenotice"),
                "[license_expire_notice] closed", "{fopennotice=0}");
    }

    @Test
    void stopRemindingTurnsTheSwitchOffAndKeepsTheFormOpen() {
        String out = ConsoleHost.run(NEAR_END + REMINDER_ON + "open license_expire_notice\nclick bar_remind\n"
                + "sql select fopennotice from t_lic_expirenotice");
        has(out, "{fopennotice=0}");
        // Unlike the empty case, stop-remind turns the switch off without closing the form.
        hasNot(out, "closed");
    }

    @Test
    void progressFormClosesAfterItsTimeoutWhileNothingProgresses() {
        // Nine ticks keep the form open at 0 percent; the tenth closes it.
        String out = ConsoleHost.run("open lic_sys_error\n" + "tick\n".repeat(9) + "show");
        has(out, "client progressbarap.percent = 0", "progress progressbarap = 0");
        hasNot(out, "closed");
        has(ConsoleHost.run("open lic_sys_error\n" + "tick\n".repeat(10)), "[lic_sys_error] closed");
    }

    @Test
    void helpLabelOpensTheArticleUnderTheConfiguredBase() {
        // The article link is built under this base; clearing it in finally restores the default
        // for other cases.
        System.setProperty("license.url.ClubUrl", "http://localhost:8081");
        try {
            has(ConsoleHost.run("open lic_sys_error\nclick labelap4"),
                    "opens url http://localhost:8081/knowledge/653981330899841536?productLineId=29&isKnowledge=2");
        } finally {
            System.clearProperty("license.url.ClubUrl");
        }
    }

    @Test
    void grayNoticeListsOneRowPerSchemeOfTheFlaggedFeatures() {
        // Features 21 and 22 share scheme 11 yet yield a single row, and the count text reports 1;
        // scheme 12 with status 10 gives no row.
        String out = ConsoleHost.run(GRAY + "open lic_grayfeaturenotice");
        has(out, "grayfeature[0].feature_name = F1", "grayfeature[0].feature_introduce = I1", "grayfeature[0].color_mark = 0",
                "value introduce = 现有1个新增的灰度特性");
        hasNot(out, "feature_name = F2");
        hasNot(ConsoleHost.run("open lic_grayfeaturenotice"), "value introduce");
    }

    @Test
    void showDetailOpensTheGrayFeatureMenuInTheMainViewAndCloses() {
        has(ConsoleHost.run(ADMIN + GRAY + "open home\nopen lic_grayfeaturenotice\nclick showdetail"),
                "[lic_grayfeature] opened \"灰度特性\" (MainNewTabPage", "[lic_grayfeaturenotice] closed");
        // With the menu runtime rows deleted the feature list cannot open, but the notice still
        // closes.
        String out = ConsoleHost.run(GRAY + "sql delete from t_meta_menuruntime\nopen home\nopen lic_grayfeaturenotice\nclick showdetail");
        has(out, "[lic_grayfeaturenotice] closed");
        hasNot(out, "[lic_grayfeature] opened");
    }

    @Test
    void noShowMarksTheListedFeaturesOnClose() {
        String sql = "\nsql select fid, fremindersign from t_lic_grayfeature order by fid";
        // With no_show set, closing raises the reminder sign of the listed features 21 and 22 to 2
        // and leaves feature 23 at 1; closing without it leaves 21 at 1.
        has(ConsoleHost.run(GRAY + "open lic_grayfeaturenotice\nset no_show true\nclose" + sql),
                "{fid=21, fremindersign=2}", "{fid=22, fremindersign=2}", "{fid=23, fremindersign=1}");
        has(ConsoleHost.run(GRAY + "open lic_grayfeaturenotice\nclose" + sql), "{fid=21, fremindersign=1}");
    }
}
