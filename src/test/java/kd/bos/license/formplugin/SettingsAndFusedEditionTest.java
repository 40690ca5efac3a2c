/*
 * Runs console scripts against the licence parameter form, the fused-edition config list and
 * single form, and the app whitelist. LICENCE seeds group 252 with a total of 2, which caps how
 * many configs may be enabled or added. FORMS seeds the forms the pickers offer. Where a printed
 * filter lists ids in no fixed order, line pulls that one line out for a regex or contains check.
 * One test sets the OWN_ISV system property and clears it in a finally block, so later tests start
 * without it.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static kd.bos.license.formplugin.Printed.hasNot;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.license.util.LicenseDefauleDataUtil;

/** Licence parameters, the fused-edition configs and the app whitelist. */
class SettingsAndFusedEditionTest {

    /** Group 252 (fused edition) with a total of 2, registered-user groups 9 (bought), 410 (not bought), 412 (bought). */
    private static final String LICENCE = """
            sql insert into t_lic_group values (252,'DEV','2',null),(9,'G9','1',null),(410,'G410','1',null),(412,'G412','1',null)
            sql insert into t_lic_group_l values (252,'zh_CN','融合版')
            sql insert into t_lic_license (fid,fproductversion,ftype,fmodetype) values (1,'4.0','1',1)
            sql insert into t_lic_licensedetail (fentryid,fid,fgroupid,ftotalcount) values (1,1,252,2),(2,1,9,10),(3,1,412,10)
            """;
    /** Forms, each id its number: three plain bill forms, a base-data form and one of the own ISV (setting license.ownIsv). */
    private static final String FORMS = """
            sql insert into t_meta_formdesign values ('f1','f1','表单A','BillFormModel','0','isv_x'),('f2','f2','表单B','BillFormModel','0','isv_x'),('f3','f3','表单C','BillFormModel','0','isv_x'),('f4','f4','表单D','BaseFormModel','0','isv_x'),('f5','f5','表单E','BillFormModel','0','isv_own')
            """;
    /**
     * Makes user 1 an administrator, which enables the auto-assign fields.
     */
    private static final String ADMIN = "sql insert into t_perm_admin values (1,'10')\n";
    /**
     * Start of a parameter insert; each use appends the key, the value and the closing
     * parenthesis.
     */
    private static final String PARAM = "sql insert into t_bas_appparam values ('83bfebc8000037ac',";

    /** The printed line that contains the given text. */
    private static String line(String out, String part) {
        // Returns an empty string when no line matches, so a missing line fails the following
        // contains or matches check instead of throwing.
        return Arrays.stream(out.split("\n")).filter(l -> l.contains(part)).findFirst().orElse("");
    }

    @Test
    void autoAssignIsEditableByAdminsOnly() {
        // Without the admin row both auto-assign fields load disabled. The gray-licence field is
        // hidden whether or not the user is an administrator.
        String out = ConsoleHost.run("open lic_appparam\nshow");
        has(out, "disabled autoassignalluserlic", "disabled alluserlicegroup", "hidden enable_gray_license");
        out = ConsoleHost.run(ADMIN + "open lic_appparam");
        has(out, "enabled autoassignalluserlic", "enabled alluserlicegroup", "hidden enable_gray_license");
    }

    @Test
    void groupFieldIsMandatoryWhileAutoAssignIsOn() {
        // A stored "true" makes the group field mandatory on load. Turning the switch off drops
        // that flag right after the value change, which the exact order of the printed lines
        // checks.
        String out = ConsoleHost.run(PARAM + "'autoassignalluserlic','true')\nopen lic_appparam\nset autoassignalluserlic false");
        has(out, "value autoassignalluserlic = true", "must input alluserlicegroup = true",
                "> set autoassignalluserlic false\n[lic_appparam] value autoassignalluserlic = false\n"
                        + "[lic_appparam] must input alluserlicegroup = false");
        // Starting from the default, the group field loads optional and becomes mandatory once the
        // switch is turned on.
        has(ConsoleHost.run("open lic_appparam\nset autoassignalluserlic true"), "must input alluserlicegroup = false",
                "must input alluserlicegroup = true");
    }

    @Test
    void switchingLegalPersonModeRemindsToUpdate() {
        has(ConsoleHost.run("open lic_appparam\nset legal_person_assign true"),
                "confirm (OK): 切换法人公司分配许可后，请更新许可。");
    }

    @Test
    void groupPickerOffersBoughtRegisteredGroupsBut412() {
        // With no licence the filter contains "1 = 0", so nothing can be listed, and group 412 is
        // excluded in every case. The picker opens modal with mustinput=true.
        String out = ConsoleHost.run("open lic_appparam\nf7 alluserlicegroup");
        has(out, "f7 alluserlicegroup lists lic_group where 1 = 0 AND id <> 412", "[bos_listf7] opened (Modal, placeholder) {mustinput=true}");
        out = ConsoleHost.run(LICENCE + "open lic_appparam\nf7 alluserlicegroup");
        String filter = line(out, "f7 alluserlicegroup lists");
        // Groups 9 and 412 have detail rows and type '1', while 410 has no detail row and 252 has
        // type '2'. The id list may print in either order, and the trailing clause still removes
        // 412.
        assertTrue(filter.matches(".* where id in \\((9,412|412,9)\\) AND id <> 412"), filter);
    }

    @Test
    void autoAssignWithoutGroupsIsNotSaved() {
        String out = ConsoleHost.run("open lic_appparam\nset autoassignalluserlic true\nop donothing\n"
                + "sql select count(*) n from t_bas_appparam");
        // With the switch on and no group chosen, saving is cancelled and nothing is written to
        // t_bas_appparam.
        has(out, "operation donothing cancelled: 请按要求填写“许可分组”字段。", "{n=0}");
        out = ConsoleHost.run(LICENCE + PARAM + "'alluserlicegroup','9')\nopen lic_appparam\n"
                + "set autoassignalluserlic true\nop donothing\n"
                + "sql select fvalue from t_bas_appparam where fkey in ('autoassignalluserlic','alluserlicegroup') order by fkey");
        // Ordering by fkey puts alluserlicegroup (9) before autoassignalluserlic (true).
        has(out, "success: 保存成功", "{fvalue=9}\n{fvalue=true}");
    }

    @Test
    void listShowsNamesByNumberReadableCommentsEnabledFirst() {
        String out = ConsoleHost.run(FORMS + """
                sql insert into t_lic_standdevconfig (fid,fentitytypeid,fstatus,fcomment,fmodifytime) values (1,'f1','false','reduce_count','2026-01-01'),(2,'f2','true','','2026-03-01'),(3,'f3','true','x','2026-02-01'),(4,'f4','false','reduce_module','2025-01-01')
                open lic_stddevcfglist
                list
                """);
        // The expected order puts the enabled rows (f3, f2) first and then the disabled ones (f4,
        // f1), with the older modify time first inside each status. The codes reduce_module and
        // reduce_count appear as readable messages, while the free text 'x' is kept as it is.
        has(out, "list: 4 rows",
                "row 0: {bizapp=null, bizobject=f3, bizobject.name=表单C, bizobject.number=f3, comment=x,",
                "row 1: {bizapp=null, bizobject=f2, bizobject.name=表单B,",
                "row 2: {bizapp=null, bizobject=f4, bizobject.name=表单D, bizobject.number=f4, comment=未购买开发服务运行时-融合版许可分组。",
                "row 3: {bizapp=null, bizobject=f1, bizobject.name=表单A, bizobject.number=f1, comment=由于减站导致站点数不足。");
    }

    @Test
    void countersShowTotalEnabledAndRest() {
        String rows = "sql insert into t_lic_standdevconfig (fid,fentitytypeid,fstatus) values (1,'f1','true'),(2,'f2','false')\n";
        // With LICENCE the counters show a total of 2, 1 enabled and 1 left. Without a licence the
        // total is 0 and the rest is 0 - 1 = -1, so the rest can go negative.
        has(ConsoleHost.run(LICENCE + rows + "open lic_stddevcfglist"),
                "label label_sum = 2", "label label_used = 1", "label label_last = 1");
        has(ConsoleHost.run(rows + "open lic_stddevcfglist"),
                "label label_sum = 0", "label label_used = 1", "label label_last = -1");
    }

    @Test
    void addingFormsStopsAtTheLicensedTotal() {
        // The property marks isv_own as the own ISV, which keeps form f5 out of the picker.
        System.setProperty(LicenseDefauleDataUtil.OWN_ISV, "isv_own");
        try {
            // The first pick lists three bill forms; f4 is a base form and f5 belongs to the own
            // ISV. Returning three forms exceeds the total of 2, so nothing is added. Adding f1
            // succeeds, after which the picker lists 2 rows starting at f2. Once f2 is added, the
            // fourth op is cancelled before any picker opens. Both saved rows are enabled with
            // creator 1.
            String out = ConsoleHost.run(LICENCE + FORMS + """
                    open lic_stddevcfglist
                    op new_donothing
                    list
                    return ["f1","f2","f3"]
                    op new_donothing
                    return ["f1"]
                    op new_donothing
                    list
                    return ["f2"]
                    op new_donothing
                    sql select fentitytypeid, fstatus, fcreaterid from t_lic_standdevconfig order by fentitytypeid
                    """);
            has(out, "[bos_devp_formtreelistf7] opened \"通用表单选择\"", "list: 3 rows", "tip: 新增失败，已经超过融合版的最大许可数量。",
                    "[bos_devp_formtreelistf7] list: 2 rows\n[bos_devp_formtreelistf7] row 0: {id=f2",
                    "> op new_donothing\n[lic_stddevcfglist] tip: 新增失败，已经超过融合版的最大许可数量。\n"
                            + "[lic_stddevcfglist] operation new_donothing cancelled",
                    "{fentitytypeid=f1, fstatus=true, fcreaterid=1}\n{fentitytypeid=f2, fstatus=true, fcreaterid=1}");
            hasNot(out, "id=f4", "id=f5");
        } finally {
            System.clearProperty(LicenseDefauleDataUtil.OWN_ISV);
        }
        // With no licence the group name is unresolved, so the message prints null where the name
        // would be.
        has(ConsoleHost.run(FORMS + "open lic_stddevcfglist\nop new_donothing"),
                "operation new_donothing cancelled: 新增失败，已经超过null的最大许可数量。");
    }

    @Test
    void enablingStaysWithinTheLicence() {
        // f1 is already enabled. Rows 1 and 2 are f2 and f3, and enabling both would make 3
        // against a total of 2, so the op is cancelled. Enabling row 1 (f2) alone succeeds and
        // clears its comment, while f3 keeps its comment.
        String out = ConsoleHost.run(LICENCE + FORMS + """
                sql insert into t_lic_standdevconfig (fid,fentitytypeid,fstatus,fcomment,fmodifytime) values (1,'f1','true','','2026-01-01'),(2,'f2','false','reduce_count','2026-02-01'),(3,'f3','false','reduce_module','2026-03-01')
                open lic_stddevcfglist
                list
                select 1,2
                op enable
                select 1
                op enable
                sql select fid, fstatus, fcomment from t_lic_standdevconfig order by fid
                """);
        has(out, "operation enable cancelled: 启用失败，已经超过融合版的最大许可数量。", "enabled 1 rows",
                "{fid=1, fstatus=true, fcomment=}\n{fid=2, fstatus=true, fcomment=}\n{fid=3, fstatus=false, fcomment=reduce_module}");
    }

    @Test
    void fusableAppsOpenReadOnly() {
        String out = ConsoleHost.run(LICENCE + """
                sql insert into t_lic_licensegroupapps (fentryid,fbizappid) values (1,'app1')
                sql insert into t_meta_bizapp values ('app1','a1','A1','isv_x','2')
                open lic_stddevcfglist
                op showapps
                list
                return ["app1"]
                sql select count(*) n from t_lic_standdevconfig
                """);
        // The fusable-apps picker opens modal with no rows, and returning app1 adds no config row.
        has(out, "[lic_showappsf7llist] opened \"可融合应用\" (Modal)", "[lic_showappsf7llist] list: 0 rows", "{n=0}");
    }

    @Test
    void businessObjectIsPickedFromFormList() {
        String out = ConsoleHost.run(FORMS + "open lic_stddevcfg\nf7 bizobject\nlist\nreturn [\"f2\"]\nshow");
        // The form's own picker is cancelled and the form-list picker opens instead. It shows 4
        // rows without the base form f4; f5 appears because the own ISV property is not set here.
        has(out, "[bos_devp_formtreelistf7] opened \"通用表单选择\"", "f7 bizobject cancelled", "list: 4 rows",
                "value bizobject = f2", "  bizobject = {id=f2, name=表单B, number=f2}");
        hasNot(out, "id=f4");
    }

    @Test
    void appPickerHidesAppsOfUnboughtGroupsUnlessInUse() {
        String out = ConsoleHost.run(LICENCE + "open lic_stddevcfg\nf7 bizapp");
        String filter = line(out, "f7 bizapp lists");
        // The app filter lists deployed apps minus an exclusion list. Three ids must be in that
        // list and two must not.
        assertTrue(filter.contains("deploystatus = '2' AND id not in ("), filter);
        for (String app : new String[] {"'0DUMFA=HL9S1'", "'101/NKY=9OLA'", "'SE7/UZFDVIE'"}) {
            assertTrue(filter.contains(app), filter);
        }
        assertFalse(filter.contains("2AN7+R08B0/5") || filter.contains("eae607fb000152ac"), filter);
        // Once an app is already used by a config row, it is dropped from the exclusion list.
        out = ConsoleHost.run(LICENCE + "sql insert into t_lic_standdevconfig (fid,fbizappid) values (1,'0DUMFA=HL9S1')\n"
                + "open lic_stddevcfg\nf7 bizapp");
        assertFalse(line(out, "f7 bizapp lists").contains("0DUMFA=HL9S1"), out);
        // With licence mode type 2 the filter has no exclusion list and ends at the deploy status
        // condition.
        out = ConsoleHost.run(LICENCE + "sql update t_lic_license set fmodetype = 2\nopen lic_stddevcfg\nf7 bizapp");
        assertTrue(line(out, "f7 bizapp lists").endsWith("AND deploystatus = '2'"), out);
    }

    @Test
    void savingANewFormPastTheLicenceIsBlocked() {
        // Template that picks one form and saves; formatted fills in the form id.
        String pick = "f7 bizobject\nreturn [\"%s\"]\nop save\n";
        // f1 and f2 save and reach the total of 2, and saving f3 is refused. Saving f1 once more
        // on that same form goes through, which leaves a second f1 row.
        String out = ConsoleHost.run(LICENCE + FORMS + "open lic_stddevcfg\n" + pick.formatted("f1") + "close\nopen lic_stddevcfg\n"
                + pick.formatted("f2") + "close\nopen lic_stddevcfg\n" + pick.formatted("f3")
                + "set bizobject f1\nop save\nsql select fentitytypeid from t_lic_standdevconfig order by fid");
        has(out, "saved lic_stddevcfg", "error: 已达到最大可配置数，无法新增。\n[lic_stddevcfg] operation save cancelled",
                "{fentitytypeid=f1}\n{fentitytypeid=f2}\n{fentitytypeid=f1}");
        // With no licence, even the first save is refused.
        has(ConsoleHost.run(FORMS + "open lic_stddevcfg\n" + pick.formatted("f1")), "error: 已达到最大可配置数，无法新增。");
    }

    @Test
    void whitelistIsReplacedByEachPick() {
        // Each add opens the app picker preselected with the current whitelist. The returned list
        // replaces the table: app1 and app2, then app2 and app3. The third add is closed without a
        // return and leaves the table as it is.
        String out = ConsoleHost.run("""
                sql insert into t_meta_bizapp values ('app1','a1','A1','isv_x','2'),('app2','a2','A2','isv_x','2'),('app3','a3','A3','isv_x','2')
                open lic_appwhitelist
                item btn_add
                list
                return ["app1","app2"]
                item btn_add
                return ["app2","app3"]
                item btn_add
                close
                sql select fbizappid from t_lic_appwhitelist order by fbizappid
                """);
        has(out, "opened \"通用应用选择\" (Modal) {onlyvisible=true, selectedrows=[]}", "[bos_devp_apptreelistf7] list: 3 rows",
                "success: 保存成功\n[lic_appwhitelist] list: 2 rows", "{onlyvisible=true, selectedrows=[app1, app2]}",
                "{onlyvisible=true, selectedrows=[app2, app3]}", "[bos_devp_apptreelistf7] closed\n> sql",
                "{fbizappid=app2}\n{fbizappid=app3}\n");
        hasNot(out, "{fbizappid=app1}");
    }

    @Test
    void savedParametersAreWhatTheFormLoadsNextTime() {
        // The stored value "9,412" loads as two group entries. Both switches are then set and
        // saved before the form is reopened.
        String out = ConsoleHost.run(LICENCE + ADMIN + PARAM + "'alluserlicegroup','9,412')\nopen lic_appparam\n"
                + "set legal_person_assign true\nset autoassignalluserlic true\nop donothing\nclose\nopen lic_appparam");
        // Checks only the output after the last open, so the values must come from the second
        // load.
        String reopened = out.substring(out.lastIndexOf("> open lic_appparam"));
        has(reopened, "value legal_person_assign = true", "value autoassignalluserlic = true", "id=9,", "id=412,");
    }
}
