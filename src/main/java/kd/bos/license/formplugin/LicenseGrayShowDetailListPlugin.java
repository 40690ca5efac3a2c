/*
 * Backs the gray-feature list with update, apply, refresh and show-detail actions. preOpenForm
 * lets the form open only for administrators, and refreshes license status when feature rows exist
 * but none has Success status. afterBindData disables the update, apply and refresh buttons when
 * gray licensing is off. Operation keys are lower-cased and then dispatched twice.
 * beforeDoOperation runs the permission checks and the refresh, and afterDoOperation performs
 * detail, update and apply.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.constant.GrayLicApplyStatusEnum;
import kd.bos.license.gray.UpdateGrayLicense;
import kd.bos.license.util.LicenseGrayUpdateStatusUtil;
import kd.bos.license.util.LicensePoApiUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *
 * 描述： 详细信息列表插件
 *
 **/
public class LicenseGrayShowDetailListPlugin extends AbstractListPlugin {
    /**
     * 跳转到查询详情页
     */
    private static final String SHOW_DETAIL = "showdetail";
    /**
     * 更新灰度许可
     */
    private static final String UPDATE_LICENSE = "updatelicense";

    /**
     * 申请灰度许可
     */
    private static final String APPLY_GRAY_LIC = "appgraylic";

    /**
     * Handled completely in beforeDoOperation; afterDoOperation has no case for it.
     */
    private static final String REFRESH = "refresh";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Showdetail stays enabled, so details can still be viewed when gray licensing is off.
        if (!LicenseServiceUtil.isEnableGrayLicense()) {
            this.getView().setEnable(false, UPDATE_LICENSE, APPLY_GRAY_LIC, REFRESH);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Locale.ENGLISH keeps lower-casing independent of the default locale, so keys always
        // match the lowercase constants.
        String operatekey = formOperate.getOperateKey().toLowerCase(Locale.ENGLISH);
        switch (operatekey) {
            case UPDATE_LICENSE:
                checkUpdatePermission(args);
                break;
            case APPLY_GRAY_LIC:
                checkApplyPermission(args);
                break;
            case REFRESH:
                // Refresh never cancels the operation; it only updates statuses before the
                // operation goes on.
                refreshGrayLicenseStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operatekey = afterDoOperationEventArgs.getOperateKey().toLowerCase(Locale.ENGLISH);
        switch (operatekey) {
            case SHOW_DETAIL:
                openSelectedDetail(afterDoOperationEventArgs);
                break;
            case UPDATE_LICENSE:
                doUpdateLicense(afterDoOperationEventArgs);
                break;
            case APPLY_GRAY_LIC:
                doApplyGrayLicense(afterDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * Checks admin rights first and then whether lic_grayfeaturescheme has any row at all, since a
     * null filter matches every row. Either failure cancels the operation.
     */
    private void checkUpdatePermission(BeforeDoOperationEventArgs args) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无更新灰度许可权限。",
                    "LicenseGrayShowDetailListPlugin_0", "bos-license-formplugin", new Object[0]));
            return;
        } else if (!QueryServiceHelper.exists("lic_grayfeaturescheme", null)){
            args.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("检测到灰度许可的预置信息存在缺失或不完整的情况，因此无法更新成功。如需解决此问题，建议您联系管理员进行预置信息的补充和完善。",
                    "LicenseGrayShowDetailListPlugin_5", "bos-license-formplugin", new Object[0]), MessageBoxOptions.OK);
            return;
        }
    }

    private void checkApplyPermission(BeforeDoOperationEventArgs args) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无申请灰度许可权限。",
                    "LicenseGrayShowDetailListPlugin_1", "bos-license-formplugin", new Object[0]));
        }
    }

    private void doUpdateLicense(AfterDoOperationEventArgs args) {
        // The result values are strings parsed as booleans, and a missing key casts to null, which
        // parses as false. A true "success" shows msg as success; otherwise a true "showconfirm"
        // shows the missing-preset confirm; otherwise msg is shown as an error.
        Map resultMap = new UpdateGrayLicense().downloadAndUpdateGrayLicense("manual", true);
        if (Boolean.parseBoolean((String) resultMap.get("success"))) {
            this.getView().showSuccessNotification((String) resultMap.get("msg"));
        } else if (Boolean.parseBoolean((String) resultMap.get("showconfirm"))) {
            getView().showConfirm(ResManager.loadKDString("检测到灰度许可的预置信息存在缺失或不完整的情况，因此无法更新成功。如需解决此问题，建议您联系管理员进行预置信息的补充和完善。",
                    "LicenseGrayShowDetailListPlugin_5", "bos-license-formplugin", new Object[0]), MessageBoxOptions.OK);
        } else {
            this.getView().showErrorNotification((String) resultMap.get("msg"));
        }
        ((ListView) this.getView()).refresh();
    }

    private void doApplyGrayLicense(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Reads every feature row with no filter.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("lic_grayfeature",
                "grayfeature.number,grayfeature.name,grayfeature.minversion", null);
        List<DynamicObject> applyHighVersionFeature = new ArrayList<>();
        String maxQjtVersion = trimVersion(LicenseUtil.getPlatformVersion());
        for (DynamicObject obj : dynamicObjectCollection) {
            // Features for which LicenseUtil.compareVersion(minversion, trimmed version) returns
            // true are collected. If any exist, the confirm form is shown; if none, the apply URL
            // opens directly.
            if (LicenseUtil.compareVersion(obj.getString("grayfeature.minversion"), maxQjtVersion)) {
                applyHighVersionFeature.add(obj);
            }
        }
        if (applyHighVersionFeature.size() > 0) {
            showApplyConfirm(applyHighVersionFeature, maxQjtVersion);
        } else {
            String updateUrl = LicensePoApiUtil.getApplyGrayLicUrl();
            getView().openUrl(updateUrl);
        }
    }

    private String trimVersion(String version) {
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }

    private void showApplyConfirm(List<DynamicObject> applyHighVersionFeature, String version) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("lic_grayapplyconfirm");
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("operateName", ResManager.loadKDString("申请灰度许可",
                "LicenseGrayShowDetailListPlugin_4", "bos-license-formplugin", new Object[0]));
        // Builds one line per collected feature from its number, name and minimum version.
        List<String> errorMsg = new ArrayList<>(applyHighVersionFeature.size());
        formShowParameter.setCustomParam("hasMore", false);
        for (DynamicObject dynamicObject : applyHighVersionFeature) {
            errorMsg.add(String.format(ResManager.loadKDString("%1$s、%2$s，依赖版本%3$s。",
                    "LicenseGrayShowDetailListPlugin_3", "bos-license-formplugin", new Object[0]),
                    dynamicObject.getString("grayfeature.number"),
                    dynamicObject.getString("grayfeature.name"), dynamicObject.getString("grayfeature.minversion")));
        }
        formShowParameter.setCustomParam("errorMsg", errorMsg);
        // Both placeholders of the title receive the same trimmed version.
        formShowParameter.setCustomParam("title", String.format(ResManager.loadKDString("检测到您的苍穹系统版本是%1$s，存在灰度应用依赖的环境高于%2$s，请申请灰度许可同时更新苍穹和管理中心版本。",
                "LicenseGrayShowDetailListPlugin_2", "bos-license-formplugin", new Object[0]), version, version));
        this.getView().showForm(formShowParameter);
    }

    private void openSelectedDetail(AfterDoOperationEventArgs args) {
        // Only the first selected row's primary key is used; with no selection nothing happens.
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billListAp.getSelectedRows();
        if (null == listSelectedRows || listSelectedRows.isEmpty()) {
            return;
        }
        Object priKey = listSelectedRows.getPrimaryKeyValues()[0];
        String url = queryDetailUrl(priKey);
        // A blank URL means no joined scheme row or an empty URL, so nothing opens.
        if (StringUtils.isBlank(url)) {
            return;
        }
        this.getView().openUrl(url);
    }

    private String queryDetailUrl(Object priKey) {
        // Joins the feature to its scheme through fschemeid with the key bound as a parameter. It
        // returns an empty string when no row matches, which the caller's blank check handles.
        return DB.query(DBRoute.base, "select lgs.fdetailurl url from t_lic_grayfeaturescheme lgs join t_lic_grayfeature lg " +
                "on lgs.fid = lg.fschemeid where lg.fid = ?", new Object[]{priKey}, rs -> {
            if (rs.next()) {
                return rs.getString("url");
            } else {
                return "";
            }
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // This helper may cancel e; when it does, the status query below is skipped.
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
        if (e.isCancel()) {
            return;
        }
        // True only when the table has at least one row and none has Success status, and it stops
        // at the first Success. Statuses [A, Success] give false, an empty table gives false, and
        // [A, B] gives true.
        boolean needRefresh = DB.query(DBRoute.base, "select fstatus from t_lic_grayfeature;", rs -> {
            boolean hasContent = false;
            while (rs.next()) {
                if (!hasContent) {
                    hasContent = true;
                }
                if (GrayLicApplyStatusEnum.Success.toString().equals(rs.getString("fstatus"))) {
                    return false;
                }
            }
            return hasContent;
        });
        if (needRefresh) {
            refreshGrayLicenseStatus();
        }
    }

    private void refreshGrayLicenseStatus() {
        // 刷新状态
        LicenseGrayUpdateStatusUtil.updateGrayLicenseStatus();
    }
}
