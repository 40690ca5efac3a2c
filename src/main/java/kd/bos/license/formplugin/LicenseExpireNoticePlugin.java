/*
 * Decides, when a new page is created, which license-related modal forms to open for the current
 * user, and starts license initialization in the background if it is needed. The checks run in a
 * fixed order, and each check opens its own form. First, if the system signs fail, it opens a
 * system error form and, under a distributed lock, queues initialization. Next come the expire,
 * update and gray-feature notices, which are limited to the configured administrator. Handshake
 * notices go to admin users one at a time: the remaining entries are queued in the page cache and
 * shown again from closedCallBack, and a session flag stops the chain from repeating.
 */
package kd.bos.license.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.handshake.util.HandshakeUtil;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseInitializeUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SessionDAOFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LicenseExpireNoticePlugin extends AbstractFormPlugin {
	/**
	 * Shared by every instance of the plugin, with at most five threads, so initialization runs
	 * off the request thread.
	 */
	private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("LicenseExpireNoticePlugin_POOL", 5);
	
	public void afterCreateNewData(EventObject e) {
		boolean isAdmin = isAdministrator();
		// The error path is taken only when both the sign check and the reset-scheme check return
		// false.
		if (!LicenseInitializeUtil.checkMCAndSysDbSign() && !LicenseInitializeUtil.checkResetLicenseSchemeResult()) {
			if (!isInitializing()) {
				//先获取锁，避免重复初始化
				try (DLock lock = DLock.createReentrant("lic_init")){
					// tryLock does not wait, so a request that loses the race skips submitting the
					// task. isInitializing is checked again after the lock is taken, because
					// another request may have started initialization between the first check and
					// the lock. The lock is released when the try block exits.
					if (lock.tryLock() && !isInitializing()) {
						THREAD_POOL.execute(new Runnable() {
							public void run() {
								LicenseInitializeUtil.initialize();
							}
						});
					}
				}
			}
			// The error form opens whether or not this request submitted the initialization task.
			showSysErrorForm();
		}
		if ((isAdmin) && (LicenseExpireUtil.getExpireNoticeStatus())) {
			showExpireNoticeForm();
		}
		if ((isAdmin) && (hasLicenseTrial()) && (LicenseUpdateUtil.isNeedShowUpdateWindows())) {
			String pubTenantType = LicenseServiceHelper.getPubTenantType();
			// Boolean.parseBoolean is true only for "true" in any letter case. So a value that is
			// blank, "false" or "yes" opens the update notice, while "TRUE" skips it.
			if ((StringUtils.isBlank(pubTenantType)) || (!Boolean.parseBoolean(pubTenantType))) {
				showUpdateNoticeForm();
			}
		}
		if ((isAdministrator()) && (hasGrayFeatureRemind()) && (LicenseServiceUtil.isEnableGrayLicense())) {
			showGrayFeatureNoticeForm();
		}
		// Unlike isAdministrator, this check is made through the permission service and is not
		// tied to the single administrator record.
		if (isAdminUser()) {
			showHandshakeNotice();
		}
	}

	private boolean isInitializing() {
		return LicenseInitializeUtil.isIniting();
	}

	private boolean isAdministrator() {
		Long currUserId = RequestContext.get().getCurrUserId();
		AdminInfo administratorInfo = LicenseExpireUtil.getAdministratorInfo();

		// Returns false when there is no administrator info. The boxed Long is compared with
		// equals, not ==.
		if ((null != administratorInfo) && (administratorInfo.getUserid().equals(currUserId))) {
			return true;
		}
		return false;
	}
	
	private boolean isAdminUser() {
		long userId = RequestContext.get().getCurrUserId();
		return PermissionServiceHelper.isAdminUser(userId);
	}
	

	private boolean hasLicenseTrial() {
		// True as soon as the trial table holds at least one row, because only resultSet.next() on
		// the first row is read.
		return ((Boolean) DB.query(DBRoute.base,"select fid from t_lic_license_trial ", new ResultSetHandler<Boolean>() {
			public Boolean handle(ResultSet resultSet) throws Exception {
				return Boolean.valueOf(resultSet.next());
			}
		})).booleanValue();
	}
	

	private boolean hasGrayFeatureRemind() {
		// True if any feature has its reminder sign set to '1' and a status other than '10' or
		// '11'.
		return DB.query(DBRoute.base, "select fid from t_lic_grayfeature where fremindersign = '1' and fstatus <> '10' and fstatus <> '11' ", new ResultSetHandler<Boolean>() {
			public Boolean handle(ResultSet resultSet) throws Exception {
				return resultSet.next();
			}
		});
	}
	
	private void showSysErrorForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("lic_sys_error");
		parameter.setShowTitle(false);
		parameter.setShowClose(false);
		getView().showForm(parameter);
	}

	private void showExpireNoticeForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("license_expire_notice");
		parameter.setShowTitle(false);
		parameter.setShowClose(false);
		getView().showForm(parameter);
	}
	

	private void showUpdateNoticeForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("lic_license_upnotice");
		parameter.setShowTitle(false);
		parameter.setShowClose(false);
		getView().showForm(parameter);
	}
	

	private void showGrayFeatureNoticeForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("lic_grayfeaturenotice");
		parameter.setCaption(ResManager.loadKDString("灰度特性", "LicenseExpireNoticePlugin_0", "bos-license-formplugin", new Object[0]));
		parameter.setShowTitle(true);
		parameter.setShowClose(true);
		getView().showForm(parameter);
	}
	
	private void showHandshakeNotice() {
		// The session flag is set only when the last notice of the chain is shown, so later pages
		// in the same session skip the whole lookup.
		String hasNotice = (String) SessionDAOFactory.get().getAttribute("licenseHasNotice"); 
		if ("true".equals(hasNotice)) {
			return;
		}
		List<String> handshakeInfo = HandshakeUtil.getHandshakeInfo(); //许可更新/停用提醒信息
		String verifyTimeText = HandshakeUtil.getVerifyTimeText();
		List<Map<String, String>> list = new ArrayList<>();
		// Every handshake text becomes its own entry under the same title. The verify-time entry
		// is appended after them, so for two texts plus a verify time the list holds three
		// entries, shown in that order.
		if (handshakeInfo != null && !handshakeInfo.isEmpty()) {
			handshakeInfo.forEach(text -> {
				Map<String, String> map = new HashMap<>();
				map.put("title", ResManager.loadKDString("许可即将更新/停用提醒", "LicenseExpireNoticePlugin_1", "bos-license-formplugin", new Object[0]));
				map.put("text", text);
				list.add(map);
			});
		}
		if (StringUtils.isNotEmpty(verifyTimeText)) {
			Map<String, String> map = new HashMap<>();
			map.put("title", ResManager.loadKDString("许可正版验证提醒", "LicenseExpireNoticePlugin_2", "bos-license-formplugin", new Object[0]));
			map.put("text", verifyTimeText);
			list.add(map);
		}
		if (list.isEmpty()) {
			return;
		}
		showExceptNotice(list);
	}
	
	/**
	 * Shows only the first entry and leaves the rest for closedCallBack, so the notices appear one
	 * after another rather than stacked.
	 */
	private void showExceptNotice(List<Map<String,String>> list)  {
		if (list == null || list.isEmpty()) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("license_except_notice");
		parameter.setCaption(ResManager.loadKDString("许可即将更新/停用提醒", "LicenseExpireNoticePlugin_1", "bos-license-formplugin", new Object[0]));
		parameter.setShowTitle(false);
		parameter.setShowClose(false); 
		//只处理第一个
		parameter.setCustomParam("curInfo", SerializationUtils.toJsonString(list.get(0)));
		// Example with three entries: entry 0 is shown and entries 1 and 2 are cached. On close,
		// entry 1 is shown and entry 2 is cached. On the next close, entry 2 is shown, the cache
		// key is removed and the session flag is set.
		if (list.size() > 1) {
			parameter.setCloseCallBack(new CloseCallBack(this, "handleLicenseNotice"));
			getPageCache().put("otherInfo", SerializationUtils.toJsonString(list.subList(1, list.size())));
		} else {
			getPageCache().remove("otherInfo");
			SessionDAOFactory.get().setAttribute("licenseHasNotice","true");
		}
		getView().showForm(parameter);
	}
	
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("handleLicenseNotice".equals(closedCallBackEvent.getActionId())) {
			String otherInfo = getPageCache().get("otherInfo");
			if (otherInfo != null) {
				// The cached JSON comes back as a plain List of maps, which is passed straight
				// back in to show the next entry.
				showExceptNotice(SerializationUtils.fromJsonString(otherInfo, List.class));
			}
		}
	}
}
