/*
 * Exercises the licence detail form lic_license, the group list lic_group and the legal-person
 * quota dialog lic_legalpersonassign through ConsoleHost scripts and their printed transcripts.
 * LICENCE seeds two licences with six detail rows. LEGAL turns legal-person mode on and
 * over-assigns group 1001, and ADMIN grants administrator rights. Fragments are combined or
 * trimmed with later sql deletes and updates to reach each layout or refusal. The row, select and
 * cell commands address list rows by index after the list's own sorting. The export test reads the
 * generated workbook with POI and deletes the files it downloads.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static kd.bos.license.formplugin.Printed.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;

/** The licence detail list, the group list and the legal-person quotas. */
class LicenseDetailListTest {

    /** Two licences (a formal one without end, a temporary one), groups of several kinds, a kit, modules, SMS and workflows. */
    private static final String LICENCE = """
            sql insert into t_lic_group values (1001,'G-USER','1','注册用户分组'),(1002,'G-UNL','1',null),(16,'SMS','2',null),(252,'DEV','2',null),(441,'WF','2',null),(2001,'KIT','2','套件')
            sql insert into t_lic_group_l values (1001,'zh_CN','用户许可'),(1002,'zh_CN','无限用户'),(16,'zh_CN','短信'),(252,'zh_CN','融合版'),(441,'zh_CN','流程'),(2001,'zh_CN','套件包')
            sql insert into t_lic_license (fid,fname,fproductno,fproductid,fproductversion,ftype,factivedate,fexpdate,fmodetype) values (1,null,'P-001','prod1','4.0','1','2025-01-01','2099-12-31',1),(2,'外部软件','P-002','prod2','3.5','2','2025-01-01','2027-06-30',1)
            sql insert into t_lic_prod values (1,'prod1')
            sql insert into t_lic_prod_l values (1,'zh_CN','主产品')
            sql insert into t_lic_licensedetail values (11,1,1001,10,3,7,'2025-01-01','2099-12-31'),(12,1,1002,999999,0,999999,'2025-01-01','2099-12-31'),(13,1,16,2,0,2,'2025-01-01','2099-12-31'),(14,1,252,5,0,5,'2025-01-01','2099-12-31'),(21,2,441,100,0,100,'2025-01-01','2027-06-30'),(22,2,2001,1,0,1,'2025-01-01','2027-06-30')
            sql insert into t_lic_module values (5001,'M1'),(5002,'M2'),(5003,'M3')
            sql insert into t_lic_module_l values (5001,'zh_CN','模块一'),(5002,'zh_CN','模块二'),(5003,'zh_CN','模块三')
            sql insert into t_lic_licensegroupapps values (11,'app1','5002','2020-01-01','2021-01-01'),(11,'app1','5001',null,null)
            sql insert into t_lic_kitgroupmodule values (2001,'5003','2025-01-01','2027-06-30')
            sql insert into t_msg_sms values (1,'1'),(2,'1'),(3,'0')
            sql insert into t_wf_procdef values (1,'1'),(2,'1'),(3,'0')
            """;
    /**
     * Marks user 1 as administrator; cases run without it to reach the non-administrator errors
     * and hidden columns.
     */
    private static final String ADMIN = "sql insert into t_perm_admin values (1,'10')\n";
    /** Legal-person mode on, three legal-person companies and a department, group 1001 over-assigned (12 of 10). */
    private static final String LEGAL = """
            sql insert into t_bas_appparam values ('83bfebc8000037ac','legal_person_assign','true')
            sql insert into t_org_org values (100,'C100','公司甲','1'),(101,'C101','公司乙','1'),(102,'C102','公司丙','1'),(103,'D103','部门丁','0')
            sql insert into t_lic_legalassign values (1,1001,100,6,1),(2,1001,101,6,0)
            """;

    @Test
    void listsGroupsWithCounts() {
        String out = ConsoleHost.run(LICENCE + "open lic_license\nlist");
        // Each detail row gives one list row. For SMS the total 20000 less 2 gives remaining
        // 19998. The flow group's assigned count of 2 matches the two process definitions flagged
        // '1'. The 999999 group reads 不限 with assigned shown as -, and the 2099-12-31 end date
        // also reads 不限.
        has(out, "list: 6 rows", "groupname=短信, groupnumber=SMS, id=16", "remaincountlist=19998, totalcountlist=20000",
                "{assignedcountlist=2, begindate_visible=2025-01-01 00:00:00.0, enddate_visible=2027-06-30 23:59:59, groupdes=2, groupname=流程",
                "{assignedcountlist=-, begindate_visible=2025-01-01 00:00:00.0, enddate_visible=不限, groupdes=UDD, groupname=无限用户",
                "remaincountlist=不限, totalcountlist=不限", "groupdes=注册用户分组, groupname=用户许可, groupnumber=G-USER, id=1001");
        // The list is sorted by group name, so the SMS group comes before the registered-user
        // group.
        assertTrue(out.indexOf("groupname=短信") < out.indexOf("groupname=用户许可"), "sorted by name");
        // With no licence data the list is empty.
        has(ConsoleHost.run("open lic_license\nlist"), "list: 0 rows");
    }

    @Test
    void cardsShowEachLicence() {
        // The snapshot names P-002 as stopped, which makes the disabled mark of the second card
        // visible.
        String out = ConsoleHost.run(LICENCE + "sql insert into t_lic_snapshot values (1,'{\"stopedLicense\":[\"P-002\"]}','0')\nopen lic_license");
        // The formal licence has no name, so its card shows the product name from t_lic_prod_l.
        // Versions gain a V prefix, and a formal licence shows 不限 as its period while the
        // temporary one shows its date range.
        has(out, "license[0]: {license_detail=1, license_name=主产品, licensetype=正式许可, licprodsn=P-001, licprodtime=不限, licversion=V4.0}",
                "license[1]: {license_detail=2, license_name=外部软件, licensetype=临时许可, licprodsn=P-002, licprodtime=2025-01-01 至 2027-06-30, licversion=V3.5}",
                "license[0].disabled hidden", "license[1].disabled visible");
        // Without licences no card row is built.
        has(ConsoleHost.run("open lic_license"), "license: 0 rows");
    }

    @Test
    void cardClickNarrowsTheList() {
        // Clicking card 1 (the temporary licence) narrows the list to its two groups and clears
        // the module entry.
        String out = ConsoleHost.run(LICENCE + "open lic_license\nrow license 1");
        has(out, "list: 2 rows", "groupname=流程", "groupname=套件包", "entry modulesentry cleared");
        // Only the output after the card click is checked, since the full list printed earlier
        // contains every group.
        hasNot(out.substring(out.indexOf("> row license")), "groupname=用户许可");
    }

    @Test
    void quickSearchMatchesNameOrNumber() {
        // Search runs by name, then by number in lower case, then empty to reset, then by name
        // again before sorting; splitting on the echoed search lines gives one slice per search.
        String out = ConsoleHost.run(LICENCE + "open lic_license\nsearch 用户\nsearch g-unl\nsearch\nsearch 用户\nlist groupname a..z");
        String[] parts = out.split("> search");
        has(parts[1], "list: 2 rows", "groupname=无限用户", "groupname=用户许可");
        has(parts[2], "list: 1 rows", "groupnumber=G-UNL");
        // An empty search drops the filter and restores all six rows.
        has(parts[3], "list: 6 rows");
        // Sorting after a search keeps the filter, so two rows remain.
        has(out.substring(out.indexOf("> list")), "list: 2 rows");
    }

    @Test
    void refreshDropsFiltersAndRebuildsCards() {
        // A card filter and a row selection are applied first so the refresh has something to
        // clear.
        String out = ConsoleHost.run(LICENCE + LEGAL + "open lic_license\nrow license 1\nrow billlistap 0\nop refresh");
        String after = out.substring(out.indexOf("> op refresh"));
        // Refresh clears the cards, modules and legal entries, rebuilds both cards and lists all
        // six groups again.
        has(after, "entry license cleared", "license: 2 rows", "entry modulesentry cleared", "entry legalpersonentry cleared", "list: 6 rows");
    }

    @Test
    void rowClickShowsModulesAndLegalQuotas() {
        // In the sorted list, row 5 is group 1001 and row 3 the kit group, so one click shows
        // modules 5001 and 5002 plus the legal quotas, the other module 5003.
        String out = ConsoleHost.run(LICENCE + LEGAL + "open lic_license\nrow billlistap 5\nrow billlistap 3");
        // Companies 100 and 101 each hold 6 of group 1001, with 1 used by company 100.
        has(out, "modulesentry[0]: {module={id=5001, name=模块一, number=M1}, module_name=模块一, modulebegindate=2025-01-01 00:00:00.0",
                "modulesentry[1]: {module={id=5002, name=模块二, number=M2}, module_name=模块二",
                "legalpersonentry[0]: {assignedcount=6, legalperson={id=100, iscorporate=1, name=公司甲, number=C100}, usedcount=1}",
                "legalpersonentry[1]: {assignedcount=6, legalperson={id=101",
                "modulesentry[0]: {module={id=5003, name=模块三, number=M3}, module_name=模块三");
    }

    @Test
    void layoutFollowsLicenceModeAndRights() {
        // An administrator in legal mode sees the config button and the legal columns. Group 1001
        // has 12 assigned against 10 bought, so a redistribution message is shown.
        String admin = ConsoleHost.run(LICENCE + LEGAL + ADMIN + "open lic_license");
        has(admin, "shown btnconfig", "hidden prodname", "shown detail_panel",
                "message: 【用户许可】请重新分配各法人公司许可数量，以确保分配的总数不超过购买的许可数。");
        hasNot(admin, "hidden legalassignedcount");
        String user = ConsoleHost.run(LICENCE + LEGAL + "open lic_license");
        // A non-administrator gets every legal-person column, the assign button and its tab
        // hidden.
        has(user, "hidden legalassignedcount", "hidden legalremaincount", "hidden legalpersonassign", "hidden tabpage_assign");
        // Removing the formal licence and the DEV group detail hides the config button and both
        // panels and collapses the right side.
        String old = ConsoleHost.run(LICENCE + "sql delete from t_lic_license where fid = 1\nsql delete from t_lic_licensedetail where fgroupid = 252\nopen lic_license");
        has(old, "hidden btnconfig", "hidden detail_panel", "hidden division_panel", "splitcontainerap right collapsed");
        // Mode type 2 with product version 3.5 still shows the detail panel.
        has(ConsoleHost.run(LICENCE + "sql update t_lic_license set fmodetype = 2, fproductversion = '3.5'\nopen lic_license"),
                "shown detail_panel");
    }

    @Test
    void exportWritesTheListToExcel() throws Exception {
        // Export is refused without the ADMIN row.
        has(ConsoleHost.run(LICENCE + "open lic_license\nop donothing"), "error: 非管理员，无导出权限。");
        String out = ConsoleHost.run(LICENCE + ADMIN + "open lic_license\nop donothing\nop donothing");
        // Each export prints a download action; the path is URL-encoded, so it is decoded before
        // use.
        Matcher m = Pattern.compile("client action download: \\S+path=(\\S+)").matcher(out);
        assertTrue(m.find(), out);
        // The first file is only removed; the second export is the one inspected.
        Files.deleteIfExists(Path.of(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)));
        // A request has fresh plug-in state: the second export starts at the first row too.
        assertTrue(m.find(), out);
        Path file = Path.of(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
        // The file name ends in four digits and .xlsx.
        assertTrue(file.getFileName().toString().matches("导出列表_许可分组_\\d{4}\\.xlsx"), file.toString());
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
            Sheet sheet = book.getSheetAt(0);
            // One header row plus the six groups gives seven physical rows.
            assertEquals(7, sheet.getPhysicalNumberOfRows());
            assertEquals("分组简码", sheet.getRow(0).getCell(0).getStringCellValue());
            StringBuilder rows = new StringBuilder();
            // Columns 0, 4 and 7 hold the group number, the total count and the licence type.
            for (int i = 1; i < 7; i++) {
                rows.append(sheet.getRow(i).getCell(0).getStringCellValue()).append('|')
                        .append(sheet.getRow(i).getCell(4).getStringCellValue()).append('|')
                        .append(sheet.getRow(i).getCell(7).getStringCellValue()).append(';');
            }
            has(rows.toString(), "SMS|20000|正式;", "WF|100|临时;", "G-USER|10|正式;", "G-UNL|999999|正式;");
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void legalQuotaOpensForOneRegisteredUserGroup() {
        // The right is checked before the selection, so a non-administrator is refused even with a
        // row picked.
        has(ConsoleHost.run(LICENCE + "open lic_license\nselect 5\nop legalpersonassign"), "error: 非管理员，无法人公司配置权限。");
        // The script tries no selection, two rows, row 2 and finally row 5 (group 1001), then
        // closes the dialog.
        String out = ConsoleHost.run(LICENCE + LEGAL + ADMIN + "open lic_license\nop legalpersonassign\nselect 4,5\nop legalpersonassign\n"
                + "select 2\nop legalpersonassign\nselect 5\nop legalpersonassign\nclose");
        // Only the single registered-user group opens the dialog, receiving its id as licgroupid;
        // closing it reloads the list.
        has(out, "tip: 请选中一条许可分组数据。", "tip: 只能对一条许可分组数据进行“法人公司配置”。", "tip: 特性许可不支持法人公司配置。",
                "[lic_legalpersonassign] opened (Modal) {licgroupid=1001}", "[lic_legalpersonassign] closed\n[lic_license] list: 6 rows");
    }

    @Test
    void fusedEditionConfigOpensForAdmins() {
        // Administrators get the fused-edition configuration list in a new main tab; others get an
        // error.
        has(ConsoleHost.run(LICENCE + ADMIN + "open lic_license\nop formconfig"), "[lic_stddevcfglist] opened (MainNewTabPage");
        has(ConsoleHost.run(LICENCE + "open lic_license\nop formconfig"), "error: 非管理员，无开发服务融合版表单配置权限。");
    }

    @Test
    void doubleClickOpensNothing() {
        // The double click is cancelled, and nothing opens after it.
        String out = ConsoleHost.run(LICENCE + "open lic_license\ndbl billlistap 0");
        has(out, "double click cancelled");
        hasNot(out.substring(out.indexOf("> dbl")), "opened");
    }

    @Test
    void groupListShowsLocalisedNamesAndHidesDisabledSwitch() {
        // The added group NOL has no localised row, so its name prints as null; the list grows to
        // 7 rows.
        String out = ConsoleHost.run(LICENCE + "sql insert into t_lic_group values (3001,'NOL','2',null)\nopen lic_group\nlist");
        has(out, "hidden isshowdisabled", "list: 7 rows", "id=1001, name=用户许可, number=G-USER", "id=3001, name=null, number=NOL");
    }

    @Test
    void quotaDialogShowsTheGroupsRows() {
        // The dialog loads the quota rows of group 1001 only.
        has(ConsoleHost.run(LICENCE + LEGAL + "open lic_legalpersonassign licgroupid=1001\nshow"),
                "entryentity = [{assignedlicnums=6, legalperson={id=100, iscorporate=1, name=公司甲, number=C100}, usedlicnums=1}, "
                        + "{assignedlicnums=6, legalperson={id=101");
    }

    @Test
    void legalPersonPickerOffersUnusedCompaniesOnly() {
        // Companies 100 and 101 already hold quotas and 103 is a department, so the picker filter
        // keeps only 102.
        String out = ConsoleHost.run(LICENCE + LEGAL + "open lic_legalpersonassign licgroupid=1001\nf7 legalperson\nlist");
        has(out, "f7 legalperson lists bos_org where id in (102)", "[bos_orgf7] opened \"法人公司\" (Modal)",
                "[bos_orgf7] filter filtercontainerap tips hidden", "[bos_orgf7] list: 1 rows", "number=C102");
    }

    @Test
    void savingQuotasChecksRowsAndTotal() {
        // Cell commands use 0-based rows while the messages number rows from 1. Each save fixes
        // the previous error until the quotas 2 + 6 + 2 = 10 fit within group 1001. Group 1002 is
        // then saved with no rows.
        String out = ConsoleHost.run(LICENCE + LEGAL + "open lic_legalpersonassign licgroupid=1001\nitem save\n"
                + "cell assignedlicnums 1 0\nitem save\ncell assignedlicnums 1 6\ncell usedlicnums 1 7\nitem save\n"
                + "cell usedlicnums 1 0\ncell assignedlicnums 0 2\ncell legalperson 2 102\ncell assignedlicnums 2 2\nitem save\n"
                + "sql select forgid, fassignednum, fusednum from t_lic_legalassign order by forgid\nclose\n"
                + "open lic_legalpersonassign licgroupid=1002\nitem save\nsql select count(*) n from t_lic_legalassign where fgroupid = 1002");
        // The checks run in order: total over the group count, a zero assignment, then used above
        // assigned. The last save writes three rows, and group 1002 writes none.
        has(out, "error: 设置的“分配许可数”总和大于当前分组的许可数量，保存失败。", "error: 第2行的“分配许可数”为0,保存失败。",
                "error: 第2行的“已使用许可数”大于“分配许可数”,保存失败。", "success: 保存成功。",
                "{forgid=100, fassignednum=2, fusednum=1}\n{forgid=101, fassignednum=6, fusednum=0}\n{forgid=102, fassignednum=2, fusednum=0}", "{n=0}");
        // Without the licence rows the same existing quotas still fail the total check.
        has(ConsoleHost.run(LEGAL + "open lic_legalpersonassign licgroupid=1001\nitem save"),
                "error: 设置的“分配许可数”总和大于当前分组的许可数量，保存失败。");
    }

    @Test
    void presetMissingOnlyWhenDetailsExistButNoGroupRowMatches() {
        // An empty database shows no preset-missing message.
        String none = ConsoleHost.run("open lic_license\nlist");
        hasNot(none, "预置信息");
        // The detail row references group 1001 while t_lic_group has no rows, which raises the
        // preset-missing message on the card click.
        String out = ConsoleHost.run("sql insert into t_lic_license (fid,fproductno,ftype,factivedate,fexpdate) values (3,'P-3','1','2025-01-01','2026-01-01')\n"
                + "sql insert into t_lic_licensedetail values (31,9,1001,1,0,1,'2025-01-01','2026-01-01')\nopen lic_license\nrow license 0");
        has(out, "message: 检测到当前数据中心的预置信息（许可分组）缺失");
    }

    @Test
    void highAvailabilityCountsAllocatedUsersAndClampsRemaining() {
        // High-availability mode is enabled only inside this try and cleared afterwards.
        System.setProperty("license.highAvailabilityMode", "true");
        try {
            // Twelve user rows are bound to group 1001 through system_range, so the assigned count
            // comes from these rows.
            String out = ConsoleHost.run(LICENCE + "sql insert into t_lic_userlicensegroup (fid,fuserid,fgroupid) select \"X\", \"X\", 1001 from system_range(1, 12)\n"
                    + "open lic_license\nlist");
            // With 12 assigned against 10 bought, remaining is clamped to 0 instead of -2.
            has(out, "{assignedcountlist=12, begindate_visible=2025-01-01 00:00:00.0, enddate_visible=不限, groupdes=注册用户分组, groupname=用户许可, "
                    + "groupnumber=G-USER, id=1001, prodname=null, remaincountlist=0, totalcountlist=10}");
        } finally {
            System.clearProperty("license.highAvailabilityMode");
        }
    }
}
