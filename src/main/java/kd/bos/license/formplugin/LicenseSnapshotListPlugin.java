/*
 * Restricts the license snapshot list to administrators and lets them restore a snapshot chosen in
 * the list. Opening the form checks admin status. The restore button checks admin status again,
 * checks a snapshot permission item and requires exactly one selected row, then shows a
 * confirmation whose wording depends on how many data centers the tenant has. The confirmation
 * callback checks the selection again, confirms the snapshot row exists while holding a
 * distributed lock, and calls the snapshot engine with its data, reporting the outcome as a
 * notification. The list only shows rows whose snapshot type is 0.
 */
package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

public class LicenseSnapshotListPlugin extends AbstractListPlugin {
    
    /**
     * Entity of this list, used both as the permission-check entity and as the table queried to
     * confirm that a snapshot exists.
     */
    private static final String SNAPSHOT_ENTITY_ID = "lic_snapshot";
    // 确认框回调
    private static final String CONFIRM_SNAP_RESTORE_CALLBACK = "ConfirmCallBack_SnapRestore";
    private static final String PRODUCT_INFO_KEY = "ProductInfo";
    
    private static final Log LOG = LogFactory.getLog(LicenseSnapshotListPlugin.class);
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("非管理员，无快照管理权限。",
                    "LicenseSnapshotListPlugin_0", "bos-license-formplugin", new Object[0]));
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        
        // Only the restore button is handled here; every other item key gets just the base class
        // behaviour called above.
        if (itemKey.equals("snaprestore")) {
            boolean ok = this.checkSnapshotPermission();
            if (!ok) {
                return;
            }
            
            // 判断所选数据是否合法
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selRows = billList.getSelectedRows();
            // An empty selection and a selection of two or more rows are both rejected, so the
            // confirmation is only offered for exactly one row.
            if (selRows == null || selRows.isEmpty() || selRows.size() >= 2) {
                // 请选中一行数据。
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选中一行数据。", "LicenseSnapshotListPlugin_1",
                                        "bos-license-formplugin", new Object[0]));
                return;
            }
            
            // 存在多个数据中心时，提示恢复操作会影响所有数据中心的许可
            List<?> accountIds = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
            // The multi-center warning is loaded first as the default and is replaced below only
            // when the account list is null or has one entry; a tenant with three accounts, for
            // example, keeps the longer warning.
            String confirmTip =
                    ResManager.loadKDString(
                            "由于多个数据中心共用一套许可文件，执行快照恢复操作将会影响所有数据中心的许可，请确认您是否希望继续执行此操作？",
                            "LicenseSnapshotListPlugin_7", "bos-license-formplugin", new Object[0]);
            if (null == accountIds || accountIds.size() == 1) {
                // 确认恢复为选中时间点的许可吗？
                confirmTip = ResManager.loadKDString("确认恢复为选中时间点的许可吗？",
                        "LicenseSnapshotListPlugin_2", "bos-license-formplugin", new Object[0]);
            }
            
            // The callback id ties the user's answer to confirmCallBack, which ignores answers
            // that carry any other id.
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CONFIRM_SNAP_RESTORE_CALLBACK));
        }
        
    }
    
    /**
     * 快照备份权限
     * 
     * @return 是否有快照管理权限
     */
    private boolean checkSnapshotPermission() {
        // 查询是否有系统管理员或管理权限
        long userId = RequestContext.get().getCurrUserId();
        // Two gates run in order: administrator status first, then the snapshot permission item on
        // the snapshot entity within this form's app. Each failure shows its own error and returns
        // false, so the caller simply stops.
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            // 非管理员，无快照管理权限。
            this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无快照管理权限。",
                    "LicenseSnapshotListPlugin_0", "bos-license-formplugin", new Object[0]));
            return false;
        }
        // 验证当前用户是否有快照管理权限项
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId,
                this.getView().getFormShowParameter().getAppId(), SNAPSHOT_ENTITY_ID, "47150e89000000ac");
        if (!hasPermission) {
            // 无快照管理权限，请联系管理员。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无快照管理权限，请联系管理员。",
                            "LicenseSnapshotListPlugin_5", "bos-license-formplugin", new Object[0]));
            return false;
        }
        
        return true;
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // 具体业务逻辑实现
        String callBackKey = evt.getCallBackId();
        // Every confirmation raised on this list arrives here, so answers from other dialogs are
        // dropped by their callback id.
        if (!CONFIRM_SNAP_RESTORE_CALLBACK.equals(callBackKey)) {
            return;
        }
        
        // Both Yes and OK count as acceptance; any other result, such as Cancel, does nothing.
        if (evt.getResult().equals(MessageBoxResult.Yes)
                || evt.getResult().equals(MessageBoxResult.OK)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selRows = billList.getSelectedRows();
            // The selection is checked again because it can change while the confirmation dialog
            // is open.
            if (selRows == null || selRows.size() != 1) {
                // 请选中一行数据。
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选中一行数据。", "LicenseSnapshotListPlugin_1",
                                        "bos-license-formplugin", new Object[0]));
                return;
            }
            // The reentrant distributed lock waits for any other holder and is closed automatically
            // when the try block exits, on both the normal and the exception path.
            try (DLock lock = DLock.createReentrant("UserLicenseGroups")) {
                lock.lock();
                // The primary key is cast to Long, so the list rows must carry a long id.
                Long id = (Long)selRows.get(0).getPrimaryKeyValue();
                
                // 判断快照是否存在，不存在则抛出异常
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SNAPSHOT_ENTITY_ID, "data",
                        new QFilter("id", "=", id).toArray());
                // A missing row raises KDBizException, which the catch below turns into a log
                // entry and the generic restore-failed notification.
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    throw new KDBizException("License Snapshot Not Found");
                }
                // The engine restores the selected snapshot's data; its boolean result alone selects
                // between the success message and the invalid-snapshot message.
                boolean restoreOk = LicenseSnapshotEngine.restore(dynamicObjects.get(0).getString("data"));
                if (restoreOk) {
                    // 恢复成功
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("恢复成功。", "LicenseSnapshotListPlugin_3",
                                    "bos-license-formplugin", new Object[0]));
                } else {
                    // 恢复失败
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "许可快照信息有误，无法进行恢复操作，请联系管理员。",
                            "LicenseSnapshotListPlugin_6", "bos-license-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                LOG.error("调用管理中心获取许可接口异常", e);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("恢复失败，详情请查看同步许可日志。",
                                "LicenseSnapshotListPlugin_4", "bos-license-formplugin", new Object[0]));
            } finally {
                // Runs on every path through the block: success, a false result and any exception.
                LicenseCache.releaseWriteLock();
            }

        }
    }
    
    /**
     * 解析添加快照备份的系统部署方式到缓存中
     * 
     * @param dataList 许可数据列表
     */
    private void parseTenantType(List<?> dataList) {
        // Reads the first element's string form as JSON and expects a content object holding
        // tenantType; a blank value counts as private. The result is cached per tenant as a
        // boolean string, so tenantType public for tenant 42 writes true under key tenant_type_42,
        // and private writes false. Any other value is only logged, not cached.
        try {
            // 无解析数据
            if (dataList == null || dataList.isEmpty()) {
                return;
            }
            
            // 解析返回数据中快照备份的部署方式
            String licences = dataList.get(0).toString();
            JSONObject jsonObject = JSON.parseObject(licences);
            JSONObject content = jsonObject.getJSONObject("content");
            String tenantType = content.getString("tenantType");
            if (StringUtils.isBlank(tenantType)) {
                tenantType = "private";
            }
            
            // 添加到缓存中
            String cacheKey = "tenant_type_" + RequestContext.get().getTenantId();
            if ("public".equals(tenantType)) {
                LicenseCacheMrg.putCache(cacheKey, "tenant_type", Boolean.TRUE.toString());
            } else if ("private".equals(tenantType)) {
                LicenseCacheMrg.putCache(cacheKey, "tenant_type", Boolean.FALSE.toString());
            }
            
            LOG.info(String.format("许可文件中返回的系统部署方式为：%s", tenantType));
        } catch (Exception e) {
            // Any parse failure, including a missing content object, is caught and logged together
            // with the whole input list, so no exception reaches the caller.
            String msg = String.format("从许可文件解析部署方式失败，数据为：%s",
                    JSONObject.toJSONString(dataList));
            LOG.error(msg + e.getMessage());
        }
    }
    
    /**
     * 只展示快照类型为0的数据
     * 
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        List<QFilter> qFilterList = e.getQFilters();
        // Appended after the base class has added its filters, so it narrows whatever the list
        // already applies to type 0 snapshots only.
        qFilterList.add(new QFilter("snapshottype", "=", "0"));
    }
}
