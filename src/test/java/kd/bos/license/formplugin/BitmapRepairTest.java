/*
 * JUnit tests for the bitmap index repair form, run through the console host. Two accounts are
 * built in which the same person, matched by phone number, has a different bitmap index. The tests
 * then check that the repair makes the index the same in both accounts and moves group bitmap bits
 * to it, and that only an admin may choose users, and at most ten of them. They also check that a
 * single account is left alone and that a new user reuses the index of the same person in another
 * account.
 */
package kd.bos.license.formplugin;

import static kd.bos.license.formplugin.Printed.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.license.engine.LicenseUserRelEngine;

/** Repairing bitmap indexes of one person that differ across two accounts. */
class BitmapRepairTest {
    /**
     * A t_perm_admin row for user 1 is what lets the scripts pass the form's admin check.
     */
    private static final String ADMIN = "sql insert into t_perm_admin values (1, '10')\n";

    /** Ann (phone 138) holds index 3 in account A and 7 in B; Bob (139) holds 5 in both. */
    private static String people(String b) {
        // The lines before "login" run in the first account and the rest in account b, so each
        // person gets one row per account.
        return ADMIN
                + "sql insert into t_sec_user (fid, fnumber, ftruename, fphone) values (11, 'u11', 'Ann', '138'), (12, 'u12', 'Bob', '139')\n"
                + "sql insert into t_lic_userbitmapindex values (11, 3), (12, 5)\n"
                + "login 1 " + b + "\n"
                + "sql insert into t_sec_user (fid, fnumber, ftruename, fphone) values (21, 'u21', 'Ann', '138'), (22, 'u22', 'Bob', '139')\n"
                + "sql insert into t_lic_userbitmapindex values (21, 7), (22, 5)\n";
    }

    @Test
    void captionFollowsTheUniqueCharacteristic() {
        has(ConsoleHost.run("open lic_bitmap_ror"), "label character = 手机号", "label character4 = 手机号");
        // The property switches the form's identifying field to email; the finally block clears it
        // so later tests see phone again.
        System.setProperty("license.uniqueCharacteristic", "email");
        try {
            has(ConsoleHost.run("open lic_bitmap_ror"), "label character3 = 邮箱");
        } finally {
            System.clearProperty("license.uniqueCharacteristic");
        }
    }

    @Test
    void repairGivesOnePersonOneIndexInEveryAccountAndMovesGroupMembership() {
        // Account names get a nanoTime suffix so runs do not share database state.
        String a = "ra" + System.nanoTime();
        String b = "rb" + System.nanoTime();
        Host host = new Host(a, null);
        host.setAccounts(a, b);
        for (String line : people(b).split("\n")) {
            host.exec(line);
        }
        // Runs while account b is current, so group 100 there holds Ann's index 7 and Bob's index
        // 5.
        LicenseUserRelEngine.addLicUserGroup(Map.of(100L, List.of(7, 5)));
        host.exec("login 1 " + a);
        String out = host.exec("open lic_bitmap_ror") + host.exec("op user_selection") + host.exec("return [11,12]")
                + host.exec("sql select fbitmapindex from t_lic_userbitmapindex where fid = 11")
                + host.exec("sql select count(*) n from t_log_operation where fopdesc = 'Ann修复成功。'");
        // Ann (user 11) is the second entry and is repaired with one operation log row; Bob, whose
        // index already matches, is reported as needing no repair.
        has(out, "[bos_user] opened \"用户\"", "entryentity[1].userid = 11", "entryentity[1].repair_result = 修复成功",
                "entryentity[1].success = true", "entryentity[0].repair_result = 未检测到问题，无需修复", "{n=1}");
        // Pulls the new index that account A gave Ann out of the printed query result.
        int index = Integer.parseInt(out.replaceAll("(?s).*\\{fbitmapindex=(\\d+)}.*", "$1"));
        host.exec("login 1 " + b);
        has(host.exec("sql select fbitmapindex from t_lic_userbitmapindex where fid = 21"), "{fbitmapindex=" + index + "}");
        // In account b, group 100 must now hold Ann's new index and no longer hold her old index
        // 7.
        assertTrue(LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(100L).contains(index));
        assertFalse(LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).get(100L).contains(7));
    }

    @Test
    void repairIsRefusedToNonAdminsAndForMoreThanTenUsers() {
        has(ConsoleHost.run("open lic_bitmap_ror\nop user_selection"), "error: 非管理员，无选择用户权限。",
                "operation user_selection cancelled: 非管理员，无选择用户权限。");
        // Eleven ids exceed the ten-user limit, even for an admin.
        has(ConsoleHost.run(ADMIN + "open lic_bitmap_ror\nop user_selection\n"
                + "return [1,2,3,4,5,6,7,8,9,10,11]"), "error: 最多只能选择10个用户。");
    }

    @Test
    void withOneAccountNothingIsRepaired() {
        // Two users share a phone inside one account only; with no second account nothing differs,
        // so index 3 stays.
        String out = ConsoleHost.run(ADMIN
                + "sql insert into t_sec_user (fid, fnumber, fphone) values (11, 'u11', '138'), (21, 'u21', '138')\n"
                + "sql insert into t_lic_userbitmapindex values (11, 3), (21, 7)\n"
                + "open lic_bitmap_ror\nop user_selection\nreturn [11]\nsql select fbitmapindex from t_lic_userbitmapindex where fid = 11");
        has(out, "entryentity[0].repair_result = 未检测到问题，无需修复", "{fbitmapindex=3}");
    }

    @Test
    void anIndexIsReusedForTheSamePersonAndOtherwiseTheNextFreeOne() {
        String a = "ia" + System.nanoTime();
        String b = "ib" + System.nanoTime();
        Host host = new Host(a, null);
        host.setAccounts(a, b);
        host.exec("sql insert into t_sec_user (fid, fphone) values (11, '138'), (13, '140')");
        host.exec("sql insert into t_lic_userbitmapindex values (11, 4)");
        host.exec("login 1 " + b);
        host.exec("sql insert into t_sec_user (fid, fphone) values (21, '138'), (23, '141')");
        // User 21 shares a phone with user 11 in the other account and takes its index 4; user 23
        // is new and gets 5, one past the only index in use.
        assertEquals(Map.of(21L, 4, 23L, 5), LicenseUserRelEngine.getUserBitMapIndex(java.util.Set.of(21L, 23L)));
    }
}
