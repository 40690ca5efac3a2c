/*
 * Drives the gray-feature forms through ConsoleHost.run, which takes a newline-separated script
 * and returns the printed transcript. In the script, sql lines seed or query the database and the
 * other lines are form commands. The shared fragments below seed an administrator, two schemes
 * with their child rows and features, and the gray-licensing switch. They are prepended so the
 * data exists before any form opens. Assertions check substrings of the transcript with
 * has/hasNot, or compare exact slices cut out by from. System properties and additions to the
 * static grayControlFileList are undone in finally blocks so they cannot leak into later tests.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static kd.bos.license.formplugin.Printed.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseUtil;

/** Gray-feature schemes (export, blacklist), preset files, the feature list (update, apply, refresh). */
class GrayFeaturesTest {
    /**
     * Marks user 1 as administrator; tests that omit this fragment, or switch with login 2, reach
     * the non-administrator refusals.
     */
    private static final String ADMIN = "sql insert into t_perm_admin values (1, '10')\n";
    /**
     * Scheme 11 (G1, version 5.0.1, with a detail URL) owns one cloud row and one app row. Scheme
     * 12 (G2, version 9.0.0, no URL) owns one entity row, and its doubled quote stores the
     * introduction I'2. Features 21 and 22 point at schemes 11 and 12, both starting with status
     * 0.
     */
    private static final String SCHEMES = "sql insert into t_lic_grayfeaturescheme values (11, 'G1', '5.0.1', 'F1', 'I1', 'http://localhost/d1')\n"
            + "sql insert into t_lic_grayfeaturescheme values (12, 'G2', '9.0.0', 'F2', 'I''2', null)\n"
            + "sql insert into t_lic_grayfeatschecld values (11, 111, 1, 'c1', 'p', 'c1', '0')\n"
            + "sql insert into t_lic_grayfeatscheapp values (11, 112, 1, 'a1', 'p', 'a1', '0')\n"
            + "sql insert into t_lic_grayfeatscheobj values (12, 121, 1, 'e1', 'p', 'a2', 'e1', 'a2', '0')\n"
            + "sql insert into t_lic_grayfeature values (21, 11, '1', '0')\nsql insert into t_lic_grayfeature values (22, 12, '1', '0')\n";
    /**
     * Turns the enable_gray_license app parameter on; without this row the feature list disables
     * its gray actions.
     */
    private static final String GRAY_ON = "sql insert into t_bas_appparam values ('83bfebc8000037ac', 'enable_gray_license', 'true')\n";
    /**
     * Dumps the four scheme tables in a fixed order; its first 20 characters, "sql select * from
     * t_", serve as the from marker, and the lowercase marker cannot match the uppercase INSERT
     * INTO lines of a replay.
     */
    private static final String ROWS = "sql select * from t_lic_grayfeaturescheme order by fid\nsql select * from t_lic_grayfeatschecld\n"
            + "sql select * from t_lic_grayfeatscheapp\nsql select * from t_lic_grayfeatscheobj";

    /** The printed lines from the given command on, without the command lines. */
    private static String from(String out, String command) {
        // indexOf finds the first echoed command starting with the given prefix, and the multiline
        // regex then drops every echoed "> " line so only output remains; an absent command gives
        // -1 and substring throws, failing the test.
        return out.substring(out.indexOf("> " + command)).replaceAll("(?m)^> .*\n", "");
    }

    @Test
    void exportedScriptRecreatesTheSelectedSchemesInAnEmptyDatabase() {
        // With no row selected the export is cancelled before any file is written.
        has(ConsoleHost.run(SCHEMES + "open lic_grayfeaturescheme\nop export_sql"), "operation export_sql cancelled: 请选中需要导出的特性。");
        String out = ConsoleHost.run(SCHEMES + "open lic_grayfeaturescheme\nlist\nselect 0,1\nop export_sql");
        // The export announces a temp-file URL whose name ends in grayFeature_, 14 digits and
        // .sql; group 1 captures the path for the download command.
        Matcher m = Pattern.compile("opens url (tempfile\\S+grayFeature_\\d{14}\\.sql)").matcher(out);
        assertTrue(m.find(), out);
        StringBuilder replay = new StringBuilder();
        // Only the INSERT INTO lines of the downloaded script are kept, each prefixed with sql, so
        // they replay against a fresh empty database.
        for (String line : ConsoleHost.run("download " + m.group(1)).split("\n")) {
            if (line.startsWith("INSERT INTO")) {
                replay.append("sql ").append(line).append('\n');
            }
        }
        // The replayed database must dump exactly like one seeded directly with SCHEMES, so every
        // row and column of both selected schemes survives the round trip.
        String copy = from(ConsoleHost.run(replay + ROWS), ROWS.substring(0, 20));
        assertEquals(from(ConsoleHost.run(SCHEMES + ROWS), ROWS.substring(0, 20)), copy);
        has(copy, "fintroduction=I'2", "fentityid=e1");
    }

    @Test
    void blacklistMarksTheRowsOfThePickedSchemes() {
        has(ConsoleHost.run(SCHEMES + "open lic_grayfeaturescheme\nitem createblacklist"), "tip: 请选择灰度特性。", "item createblacklist cancelled");
        // Only list row 0 is picked before the blacklist item runs.
        String out = ConsoleHost.run(SCHEMES + "open lic_grayfeaturescheme\nlist\nselect 0\nitem createblacklist\n"
                + "sql select fisblack from t_lic_grayfeatschecld\nsql select fisblack from t_lic_grayfeatscheapp\n"
                + "sql select fisblack from t_lic_grayfeatscheobj");
        has(out, "success: 加入黑名单成功。");
        // The cloud and app rows belong to the picked scheme and flip to 1; the entity row of the
        // other scheme stays 0.
        assertEquals("{fisblack=1}\n{fisblack=1}\n{fisblack=0}\n", from(out, "sql select fisblack"));
    }

    @Test
    void presetFileNamesAreOffered() {
        has(ConsoleHost.run("open lic_grayfile"), "combo combofield items: graycontrol_preset.sql");
    }

    @Test
    void presetFileParsesIntoTheSchemeTablesForAnAdmin() {
        String parse = "open lic_grayfile\nset combofield graycontrol_preset.sql\nop parsefile\n";
        // Without the ADMIN row the parse is refused and cancelled.
        has(ConsoleHost.run(parse), "error: 非管理员，无权解析灰度预置信息文件。", "operation parsefile cancelled");
        // A name not in the offered list is rejected before any file is read.
        has(ConsoleHost.run(ADMIN + "open lic_grayfile\nset combofield x.sql\nop parsefile"), "error: 请输入正确的灰度预置信息文件名称。");
        // The parse script already ends with op parsefile, so parsefile runs twice here before the
        // scheme numbers and the app-row count are read.
        String out = ConsoleHost.run(ADMIN + parse + "op parsefile\nsql select fnumber from t_lic_grayfeaturescheme order by fid\n"
                + "sql select count(*) n from t_lic_grayfeatscheapp");
        has(out, "success: 解析成功。", "{fnumber=GF001}\n{fnumber=GF002}", "{n=2}");
        // Adding a name to the static list gets it past the name check, but no file backs it, so
        // the file-missing error is reached; the finally restores the list.
        LicenseDefauleDataUtil.grayControlFileList.add("missing.sql");
        try {
            has(ConsoleHost.run(ADMIN + "open lic_grayfile\nset combofield missing.sql\nop parsefile"), "error: 文件不存在。");
        } finally {
            LicenseDefauleDataUtil.grayControlFileList.remove("missing.sql");
        }
    }

    @Test
    void featureListOpensOnlyForAdminsAndRefreshesStatusesFromTheGrayLicence() {
        // Opening is refused for user 2, who has no administrator row.
        has(ConsoleHost.run("login 2\nopen lic_grayfeature"), "[lic_grayfeature] not opened: 当前用户不是管理员");
        // Gray licence for G1, active from yesterday to 30 days ahead.
        String licence = "sql insert into t_lic_graylicense values (1, 'G1', dateadd('DAY', -1, now()), dateadd('DAY', 30, now()))\n";
        // Opening the list sets feature 21 (scheme G1) to status 10 and leaves feature 22 at 0;
        // without the licence both stay 0.
        has(ConsoleHost.run(ADMIN + SCHEMES + licence + "open lic_grayfeature\nsql select fstatus from t_lic_grayfeature order by fid"),
                "{fstatus=10}\n{fstatus=0}");
        has(ConsoleHost.run(ADMIN + SCHEMES + "open lic_grayfeature\nsql select fstatus from t_lic_grayfeature order by fid"),
                "{fstatus=0}\n{fstatus=0}");
    }

    @Test
    void grayActionsAreDisabledWhileGrayLicensingIsOff() {
        has(ConsoleHost.run(ADMIN + "open lic_grayfeature\nshow"), "updatelicense disabled", "appgraylic disabled", "refresh disabled");
        // With GRAY_ON seeded, no action is reported disabled at all.
        hasNot(ConsoleHost.run(ADMIN + GRAY_ON + "open lic_grayfeature\nshow"), "disabled");
    }

    @Test
    void showDetailOpensTheSchemeUrlOfTheFirstSelectedFeature() {
        has(ConsoleHost.run(ADMIN + SCHEMES + "open lic_grayfeature\nlist\nselect 0\nop showdetail"), "opens url http://localhost/d1");
        // Row 1 is scheme G2, whose URL is null, so no URL opens.
        hasNot(ConsoleHost.run(ADMIN + SCHEMES + "open lic_grayfeature\nlist\nselect 1\nop showdetail"), "opens url");
    }

    @Test
    void updateShowsTheRefusalOfTheLicenceServer() {
        // The user switches to 2 after the form is open, so the right is checked when the
        // operation runs, not only on open.
        has(ConsoleHost.run(ADMIN + SCHEMES + "open lic_grayfeature\nlogin 2\nop updatelicense"),
                "error: 非管理员，无更新灰度许可权限。");
        // With no scheme data the update stops at a confirmation about missing preset information.
        has(ConsoleHost.run(ADMIN + "open lic_grayfeature\nop updatelicense"), "confirm (OK): 检测到灰度许可的预置信息存在缺失或不完整");
        has(ConsoleHost.run(ADMIN + SCHEMES + "open lic_grayfeature\nop updatelicense"),
                "error: 更新灰度许可失败：The licence server refused the request.", "list: 2 rows");
    }

    @Test
    void applyOpensTheConfirmFormForATooNewFeatureAndTheUrlOtherwise() {
        System.setProperty("license.po.url", "http://localhost:8080");
        System.setProperty("license.platform.version", "5.0.3.1");
        try {
            has(ConsoleHost.run(ADMIN + SCHEMES + "open lic_grayfeature\nop appgraylic"),
                    "[lic_grayapplyconfirm] opened (Modal)", "errorMsg=[G2、F2，依赖版本9.0.0。]");
            String out = ConsoleHost.run(ADMIN + SCHEMES + "sql delete from t_lic_grayfeature where fid = 22\nopen lic_grayfeature\nop appgraylic");
            has(out, "opens url http://localhost:8080/graylicense/apply");
            hasNot(out, "lic_grayapplyconfirm");
            has(ConsoleHost.run(ADMIN + "open lic_grayfeature\nlogin 2\nop appgraylic"),
                    "error: 非管理员，无申请灰度许可权限。");
        } finally {
            System.clearProperty("license.platform.version");
            System.clearProperty("license.po.url");
        }
    }

    @Test
    void refreshMarksFeaturesOfAnEndedGrayLicenceExpired() {
        // The G2 licence ended yesterday and is inserted after the form opens, so only the refresh
        // can see it.
        String out = ConsoleHost.run(ADMIN + SCHEMES + "open lic_grayfeature\n"
                + "sql insert into t_lic_graylicense values (1, 'G2', dateadd('DAY', -30, now()), dateadd('DAY', -1, now()))\n"
                + "op refresh\nsql select fstatus from t_lic_grayfeature order by fid");
        // Slicing from op refresh ignores earlier output; feature 22 becomes 11 while feature 21
        // stays 0.
        has(from(out, "op refresh"), "{fstatus=0}\n{fstatus=11}");
    }

    @Test
    void versionsCompareByDottedNumbers() {
        // True only when the first version is strictly greater, comparing each dotted part as a
        // number: 10 beats 9, and 5.1 beats 5.0.3 at its second part.
        assertTrue(LicenseUtil.compareVersion("5.0.10", "5.0.9"));
        assertTrue(LicenseUtil.compareVersion("5.1", "5.0.3"));
        assertFalse(LicenseUtil.compareVersion("5.0.3", "5.0.3"));
        // A shorter equal prefix is not greater, and empty or null input yields false rather than
        // an exception.
        assertFalse(LicenseUtil.compareVersion("5.0", "5.0.1"));
        assertFalse(LicenseUtil.compareVersion("", "5.0.1"));
        assertFalse(LicenseUtil.compareVersion(null, "5.0.1"));
    }

    @Test
    void aPresetFileWithAStatementOutsideTheGrayTablesIsRefusedWhole() {
        LicenseDefauleDataUtil.grayControlFileList.add("bad_preset.sql");
        try {
            String out = ConsoleHost.run(ADMIN + "open lic_grayfile\nset combofield bad_preset.sql\nop parsefile\n"
                    + "sql select count(*) n from t_lic_grayfeaturescheme");
            // The error names statement 2, and the scheme count of 0 shows nothing from the file
            // is kept.
            has(out, "error: 灰度预置信息文件bad_preset.sql第2条语句有误。", "{n=0}");
        } finally {
            LicenseDefauleDataUtil.grayControlFileList.remove("bad_preset.sql");
        }
    }
}
