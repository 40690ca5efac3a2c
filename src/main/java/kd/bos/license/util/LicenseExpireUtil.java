/*
 * Decides whether license expiry reminders are shown and which licenses they list. The notice
 * switch is a single row (fid 1) in t_lic_expirenotice on the basedata route, while licenses are
 * read from t_lic_license on the base route. getExpireNoticeStatus combines both: the switch must
 * be on and at least one license must expire within the notice window. The first top administrator
 * is also looked up through the permission service.
 */
package kd.bos.license.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 许可到期提醒
 */
public class LicenseExpireUtil {

    /** 到期前多少天开始提醒 */
    private static final int NOTICE_DAYS = 30;

    /**
     * 租户指定的管理员：第一个顶级管理员，没有时为null
     */
    public static AdminInfo getAdministratorInfo() {
        List<AdminInfo> admins = PermissionServiceHelper.getTopAdminInfo();
        return admins.isEmpty() ? null : admins.get(0);
    }

    /**
     * 到期提醒已开启（t_lic_expirenotice fid=1，fopennotice=1）且有许可临近到期
     */
    public static boolean getExpireNoticeStatus() {
        // A missing row counts as off.
        boolean open = DB.query(DBRoute.basedata, "select fopennotice from t_lic_expirenotice where fid = ?", new Object[]{1L},
                rs -> rs.next() && rs.getInt("fopennotice") == 1);
        // The expiry query runs only when the switch is on.
        return open && !getLicenseExpireDetail().isEmpty();
    }

    /**
     * 临近到期的许可，最早到期的在前：name、expDate、toExpireDays
     */
    public static List<Map<String, Object>> getLicenseExpireDetail() {
        LocalDate today = LocalDate.now();
        Date from = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // The window runs from today's midnight up to, but excluding, midnight NOTICE_DAYS + 1
        // days ahead, so expiry days 0 through 30 are listed; e.g. a license expiring at noon 30
        // days from now is listed, one expiring 31 days from now is not.
        Date to = Date.from(today.plusDays(NOTICE_DAYS + 1L).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return DB.query(DBRoute.base, "select fname, fexpdate from t_lic_license where fexpdate >= ? and fexpdate < ? order by fexpdate",
                new Object[]{from, to}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Date expDate = new Date(rs.getTimestamp("fexpdate").getTime());
                        LocalDate expDay = expDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                        Map<String, Object> map = new HashMap<>();
                        map.put("name", rs.getString("fname"));
                        map.put("expDate", expDate);
                        // Whole days between today and the expiry's calendar day in the default
                        // zone, so a license expiring later today gives 0.
                        map.put("toExpireDays", (int) ChronoUnit.DAYS.between(today, expDay));
                        list.add(map);
                    }
                    return list;
                });
    }

    /**
     * 保存到期提醒状态（t_lic_expirenotice fid=1）
     */
    public static void updateLicenseExpireStatus(boolean status) {
        // merge with key (fid) inserts row 1 when it is missing and otherwise updates it, so the
        // switch stays in that one row.
        DB.execute(DBRoute.basedata, "merge into t_lic_expirenotice (fid, fopennotice) key (fid) values (?, ?)",
                new Object[]{1L, status ? 1 : 0});
    }

    /**
     * 许可变化后重新打开到期提醒（t_lic_expirenotice 第 1 行）
     */
    public static void updateExpireNoticeStatus() {
        updateLicenseExpireStatus(true);
    }
}
