/*
 * Downloads gray licenses from the license server, replaces the stored ones in t_lic_graylicense,
 * and then recomputes gray feature statuses through LicenseGrayUpdateStatusUtil. The public method
 * first checks that preset gray feature schemes exist. Without them it asks the caller to confirm
 * instead of calling the server. An exception from the server call, the save or the recompute is
 * logged and turned into a failure result carrying its message, so the caller gets a map instead
 * of an exception.
 */
package kd.bos.license.gray;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.util.LicenseGrayUpdateStatusUtil;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 灰度许可更新
 */
public class UpdateGrayLicense {

    private static final Log LOG = LogFactory.getLog(UpdateGrayLicense.class);

    /**
     * 从许可服务器下载灰度许可并重算灰度特性状态；结果值均为字符串：success、msg、showconfirm（预置信息缺失）
     */
    public Map<String, String> downloadAndUpdateGrayLicense(String trigger, boolean manual) {
        Map<String, String> result = new HashMap<>();
        // No scheme rows means the preset data is missing; the result then carries only
        // success=false and showconfirm=true, with no msg entry.
        if (!QueryServiceHelper.exists("lic_grayfeaturescheme", null)) {
            result.put("success", "false");
            result.put("showconfirm", "true");
            return result;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("trigger", trigger);
            params.put("manual", manual);
            Map<String, Object> response = LicenseServer.call("downloadGrayLicense", params);
            // The response's licenses entry is cast to a collection; a null entry saves nothing,
            // which leaves the gray license table empty.
            saveGrayLicenses((Collection<?>) response.get("licenses"));
            // Runs after the save, so statuses are computed from the newly stored licenses.
            LicenseGrayUpdateStatusUtil.updateGrayLicenseStatus();
            result.put("success", "true");
            result.put("msg", ResManager.loadKDString("更新灰度许可成功。", "UpdateGrayLicense_0", "bos-license-formplugin"));
        } catch (Exception e) {
            LOG.error("UpdateGrayLicense.downloadAndUpdateGrayLicense", e);
            result.put("success", "false");
            result.put("msg", ResManager.loadKDString("更新灰度许可失败：%s", "UpdateGrayLicense_1", "bos-license-formplugin",
                    e.getMessage()));
        }
        return result;
    }

    /**
     * 以服务器下发的灰度许可（number、begindate、enddate）替换已保存的灰度许可
     */
    private void saveGrayLicenses(Collection<?> licenses) {
        try (TXHandle tx = TX.required()) {
            try {
                // The delete and all inserts share one required transaction; a runtime failure
                // marks it for rollback, so the previously stored licenses remain.
                DB.execute(DBRoute.base, "delete from t_lic_graylicense");
                // Ids restart at 1 on every save, which the preceding delete allows; e.g. three
                // licenses get fid 1, 2 and 3.
                long id = 1;
                for (Object o : licenses == null ? List.of() : licenses) {
                    Map<?, ?> lic = (Map<?, ?>) o;
                    DB.execute(DBRoute.base, "insert into t_lic_graylicense (fid, fnumber, fbegindate, fenddate) values (?, ?, ?, ?)",
                            new Object[]{id++, lic.get("number"), lic.get("begindate"), lic.get("enddate")});
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
