/*
 * Checks and follows up single-row imports that put a user into a license group. beforeImportData
 * and importData both require a user and a group given by number. Outside override mode,
 * beforeImportData checks the current user's admin charge, the target user's state and the group's
 * remaining license count. importData repeats the admin and state checks only in override mode.
 * importData marks a rejected row by returning a list holding "-1" instead of calling the default
 * import, and afterImportData skips such results. For a saved row, afterImportData loads the new
 * record and passes its user's id to LicenseServiceHelper.addUser2LicGroupDif.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserLicenseGroupImportPlugin extends AbstractOperationServicePlugIn implements IImportPlugin {

    private static Log LOG = LogFactory.getLog(UserLicenseGroupImportPlugin.class);

    public static final String LIC_USERLICENSEGROUP = "lic_userlicensegroup";

    public static final String LIC_GROUP = "lic_group";

    public static final String NUMBER = "number";

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // option must hold importtype, because a null value would throw here. Override mode skips
        // every check below and goes straight to the default.
        String importtype = (String) option.get("importtype");
        if (importtype.equals("override")) {
            return IImportPlugin.super.beforeImportData(data, option, importlogs);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> userMap = (Map<String, Object>) data.get("user");
        @SuppressWarnings("unchecked")
        Map<String, Object> groupMap = (Map<String, Object>) data.get("group");
        if (isNotEmptyInfo(userMap) && isNotEmptyInfo(groupMap)) {

            Map<String, Object> params = new HashMap<>();
            params.put(NUMBER, groupMap.get(NUMBER).toString());
            // 校验当前用户对该用户的管理权及该用户的状态
            Object obj = userMap.get("number");
            if(StringUtils.isNotBlank(obj)){
                // The admin list is fetched for the current user id. A null list gives no rights; a
                // user outside that list, or a disabled user, makes the row fail with a log entry.
                List<Long> userIds= PermissionServiceHelper.getAdminChargeUsers(Long.parseLong(RequestContext.get().getUserId()));
                DynamicObject[] bosUser = BusinessDataServiceHelper.load("bos_user",
                        "enable,isforbidden", new QFilter[]{new QFilter("number", "=", obj)});
                for (DynamicObject user : bosUser) {
                    if(userIds == null || !userIds.contains(user.getPkValue())){
                        importlogs.add(new ImportLogger.ImportLog("", "无"+obj+"用户管理权，导入失败"));
                        return false;
                    } else {
                        Object enable = user.get("enable");
                        Object isforbidden = user.get("isforbidden");
                        // enable is compared as text, so the value "0" counts as disabled, as does
                        // a true isforbidden flag.
                        if ("0".equals(enable) || Boolean.TRUE.equals(isforbidden)) {
                            importlogs.add(new ImportLogger.ImportLog("", "用户" + obj + "已禁用，导入失败"));
                            return false;
                        }
                    }
                }
            }
            // checkLicenseNumber receives only the group number in params; a false result rejects
            // the row.
            if (!UserLicenseGroupUtil.checkLicenseNumber(params)) {
                importlogs.add(new ImportLogger.ImportLog("", groupMap.get(NUMBER).toString() + "许可分组个数不足"));
                return false;
            }
            return IImportPlugin.super.beforeImportData(data, option, importlogs);
        } else {
            // A row that lacks either the user or the group is rejected here.
            importlogs.add(new ImportLogger.ImportLog("", "分组或用户为空"));
            return false;
        }
    }

    private boolean isNotEmptyInfo(Map<String, Object> infoMap) {

        // True for a non-null, non-empty map whose number entry is present and gives non-empty text.
        return null != infoMap && !infoMap.isEmpty() && null != infoMap.get("number") && kd.bos.util.StringUtils.isNotEmpty(infoMap.get("number") + "");
    }


    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String importtype = (String) option.get("importtype");
        @SuppressWarnings("unchecked")
        Map<String, Object> userMap = (Map<String, Object>) data.get("user");
        @SuppressWarnings("unchecked")
        Map<String, Object> groupMap = (Map<String, Object>) data.get("group");
        @SuppressWarnings("unchecked")
        Map<String, Object> orgMap = (Map<String, Object>) data.get("org");

        if (isNotEmptyInfo(userMap) && isNotEmptyInfo(groupMap)) {

            Map<String, Object> params = new HashMap<>();
            params.put(NUMBER, groupMap.get(NUMBER).toString());
            // Returning a list that holds "-1" skips the default import, and afterImportData
            // recognises that marker and does nothing.
            if (!UserLicenseGroupUtil.checkLicenseNumber(params) && !importtype.equals("override")) {
                List<Object> list = new ArrayList<>();
                list.add("-1");
                return list;
            }

            // When legal-person assignment is on, a row without an org is rejected.
            if (UserLicenseGroupUtil.isEnableLegalPersonAssign() && !isNotEmptyInfo(orgMap)) {
                List<Object> list = new ArrayList<>();
                list.add("-1");
                return list;
            }
            if (!importtype.equals("override")) {

                // Outside override mode, an existing record with the same user and group number
                // counts as a duplicate, so the row is skipped and not imported twice.
                DynamicObject[] userLicenseGroups = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "id", new QFilter[]{new QFilter("user." + NUMBER, "=", userMap.get(NUMBER)), new QFilter("group." + NUMBER, "=", groupMap.get(NUMBER))});
                if (userLicenseGroups != null && userLicenseGroups.length > 0) {
                    List<Object> list = new ArrayList<>();
                    list.add("-1");
                    return list;
                }
            }else{
                // Override mode skipped the checks in beforeImportData, so the admin-charge and
                // state checks run here. A null admin list is treated as giving no rights.
                Object obj = userMap.get("number");
                List<Long> userIds = PermissionServiceHelper.getAdminChargeUsers(Long.parseLong(RequestContext.get().getUserId()));
                DynamicObject[] bosUser = BusinessDataServiceHelper.load("bos_user",
                        "enable,isforbidden", new QFilter[]{new QFilter("number", "=", obj)});
                for (DynamicObject user : bosUser) {
                    if (userIds == null || !userIds.contains(user.getPkValue())) {
                        importlogs.add(new ImportLogger.ImportLog("", "无" + obj + "用户管理权，导入失败"));
                        List<Object> list = new ArrayList<>();
                        list.add("-1");
                        return list;
                    }
                    Object enable = user.get("enable");
                    Object isforbidden = user.get("isforbidden");
                    if ("0".equals(enable) || Boolean.TRUE.equals(isforbidden)) {
                        importlogs.add(new ImportLogger.ImportLog("", "用户" + obj + "已禁用，导入失败"));
                        List<Object> list = new ArrayList<>();
                        list.add("-1");
                        return list;
                    }
                }
            }
        }

        // Rows that pass, and rows without a user or group, go to the default import.
        return IImportPlugin.super.importData(data, option, importlogs);
    }

    public void afterImportData(List<Object> list, List<ImportLogger.ImportLog> importlogs) {
        // No result, or the "-1" marker, means nothing was saved.
        if(null == list || list.size()<=0 || "-1".equals(list.get(0))){
            return;
        }
        // list.get(0) is used as the id of the saved record, which is reloaded to find its user.
        DynamicObject[] userLicenseGroups = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "id,group,user",
                new QFilter[]{new QFilter("id", "=", list.get(0))});
        if(userLicenseGroups!=null && userLicenseGroups.length>0) {
            DynamicObject user= userLicenseGroups[0].getDynamicObject("user");
            try {
                // The user id is parsed from the text of its primary key. A parse failure is
                // logged and not rethrown.
                LicenseServiceHelper.addUser2LicGroupDif(Long.parseLong(user.getPkValue().toString()));
            } catch (NumberFormatException e) {
                LOG.error("UserLicenseGroupImportPlugin.afterImportData : e = " + e);
            }
        }
    }

}
