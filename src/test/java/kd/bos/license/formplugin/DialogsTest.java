/*
 * JUnit tests that drive the license dialogs and small forms through ConsoleHost scripts and look
 * for expected lines in the printed output. They cover notices with numbered messages and
 * defaults, the countdown before a notice can be closed, the log retention setting and its save
 * path, the three-month limit on log queries, validation when the server refuses, the admin and
 * permission checks on the backup dialog, and the gray apply URL taken from a system property.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;

/** The dialogs and small forms, run through the console host. */
class DialogsTest {

    @Test
    void checkNoticeNumbersMessagesOrHidesThem() {
        // Messages are numbered with "1、" and "2、" in separate paragraphs, and cancelmessage
        // becomes the title.
        has(ConsoleHost.run("open lic_checknotice cancelmessage=X messages=[\"a\",\"b\"]"),
                "value title = X", "html message = <p>1、a</p><p>2、b</p>");
        // With no parameters the default title shows and the label and message are hidden.
        has(ConsoleHost.run("open lic_checknotice"), "value title = 没有许可，请联系管理员。", "hidden labelap", "hidden message");
    }

    @Test
    void jdkWarningShowsTextAndTitle() {
        has(ConsoleHost.run("open lic_jdkhealthcheck"), "value message = 当前数据中心JDK不满足AES-256加密要求",
                "title = 更新许可事前检查");
    }

    @Test
    void exceptNoticeOnlyClosableAfterCountdown() {
        // The "iknow" button stays hidden until a tick of the countdown shows it; only then can it
        // close the form.
        String out = ConsoleHost.run("open license_except_notice curInfo={\"title\":\"T\",\"text\":\"X\"}\n"
                + "show\ntick\nclick iknow");
        has(out, "label title = T", "html message = X", "iknow hidden", "shown iknow", "[license_except_notice] closed");
        // Without curInfo the notice closes at once.
        has(ConsoleHost.run("open license_except_notice"), "[license_except_notice] closed");
    }

    @Test
    void retentionSettingIsCreatedThenReadBack() {
        // The first open creates a row with 90 days; after the update the second open reads 30,
        // and the count proves no second row was made.
        String out = ConsoleHost.run("open lic_assignlogsetting\nsql update t_lic_assignlogsetting set fretaindays = 30\n"
                + "close\nopen lic_assignlogsetting\nsql select count(*) n from t_lic_assignlogsetting");
        has(out, "value retaindays = 90", "value retaindays = 30", "{n=1}");
    }

    @Test
    void savingClampsDaysAndReportsToTheList() {
        // Saving reports success to the list and closes the dialog; after a save with the days
        // left blank, the stored value is 1.
        String out = ConsoleHost.run("open lic_assignlog\nitem clean\nset retaindays 200\nclick btnsave\n"
                + "item clean\nset retaindays\nclick btnsave\nsql select fretaindays from t_lic_assignlogsetting");
        has(out, "[lic_assignlogsetting] opened \"日志清理配置\" (Modal)", "[lic_assignlog] success: 保存成功。",
                "[lic_assignlogsetting] closed", "{fretaindays=1}");
    }

    @Test
    void statusFilterItemsAreLocalised() {
        has(ConsoleHost.run("open lic_assignlog"), "filter items status: 成功, 失败");
    }

    @Test
    void logQueriesLongerThanThreeMonthsAreRejected() {
        // A one-month range returns the single logged row, while a range of over three months is
        // rejected with an error.
        String out = ConsoleHost.run("sql insert into t_lic_log values (1, 'sync', 'x', 1, timestamp '2024-01-10 00:00:00')\n"
                + "open lic_log\nlist optime 2024-01-01 00:00:00..2024-01-31 00:00:00\n"
                + "list optime 2024-01-01 00:00:00..2024-04-10 00:00:00");
        has(out, "list: 1 rows", "error: 操作时间查询范围不能超过3个月。");
        // Unparsable bounds give an empty list and no error.
        has(ConsoleHost.run("open lic_log\nlist optime x..y"), "list: 0 rows");
    }

    @Test
    void validationShowsTextsAndTheNongenuineTabWhenTheServerRefuses() {
        // The console has no reachable license server, so validation fails and the nongenuine tab
        // becomes active.
        String out = ConsoleHost.run("open lic_validate\nitem btn_validate");
        has(out, "label labelap = 为保障你的合法权益，请定期进行正版验证", "value textfield21 = 购买正版产品，享受原厂服务。",
                "tab tabap active = nongenuine");
    }

    @Test
    void backupDialogReturnsTheChosenModeOnlyToAnAdminWithThePermission() {
        String grant = "sql insert into t_perm_userperm values (1, 'lic_userlicensegroup', '3FI6562GTYVY')\n";
        // Without the permission row the dialog refuses with a permission error.
        has(ConsoleHost.run("open lic_license_backup\nclick btnok"), "error: 无更新许可权限，请联系管理员。");
        String out = ConsoleHost.run(grant + "open lic_license_backup\nclick btncancel");
        // The permission without admin rights is refused too, and the dialog stays open.
        has(out, "error: 非管理员，无更新许可权限。");
        assertFalse(out.contains("closed"));
        String admin = grant + "sql insert into t_perm_admin values (1, '10')\nopen lic_license_backup\n";
        // Return values are matched as the form writes them, including "dierctUpdate".
        has(ConsoleHost.run(admin + "show\nclick btncancel"),
                "message = 可备份当前系统中的许可", "returns dierctUpdate", "[lic_license_backup] closed");
        has(ConsoleHost.run(admin + "click btnok"), "returns backUpAndUpdate");
    }

    @Test
    void grayApplyOpensTheConfiguredUrl() {
        // The opened address is this property's value followed by the gray apply path; the
        // property is cleared afterwards.
        System.setProperty("license.po.url", "http://localhost:8080");
        try {
            has(ConsoleHost.run("open lic_grayapplyconfirm\nclick continueapply"), "opens url http://localhost:8080/graylicense/apply");
        } finally {
            System.clearProperty("license.po.url");
        }
    }
}
