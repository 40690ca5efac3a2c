/*
 * Manages a list of users and their license groups. The list shows only users that already have
 * records in lic_userlicensegroup, plus users picked on this page, whose ids are kept as JSON in
 * the page cache. Clicking a row fills the entry grid with that user's groups and their sync
 * status. Toolbar buttons open pickers whose close callbacks add users or groups, delete all group
 * records of the selected users after confirmation, or start a background sync. The sync sends the
 * current user a text message with the outcome.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

public class UserLicRelListPlugin extends AbstractListPlugin {
	/**
	 * Page-cache key for the JSON set of user ids picked on this page that may not have a group
	 * record yet.
	 */
	private static final String USER_ID_ADD_SET = "userIdAddSet";
	private static final String LIC_USER_LIC_GROUP = "lic_userlicensegroup";

	public void registerListener(EventObject e) {
		// Buttons on the entry grid's toolbar, such as addrow, are routed to itemClick through
		// this registration.
		addItemClickListeners("entrytoolbar");
		super.registerListener(e);
	}

	public void click(EventObject evt) {
		super.click(evt);
	}

	public void setFilter(SetFilterEvent e) {
		// 列表只显示已分配许可分组的用户及本页新增的用户
		Map<Object, DynamicObject> cacheddy = BusinessDataServiceHelper.loadFromCache(LIC_USER_LIC_GROUP, null);
		Set<Object> userids = new HashSet<>();
		for (DynamicObject dy : cacheddy.values()) {
			DynamicObject user = dy.getDynamicObject("user");
			if (user != null) {
				userids.add(user.getPkValue());
			}
		}
		// Merging the page-cached ids keeps newly picked users visible before any group is saved
		// for them; the set drops duplicates.
		userids.addAll(getCachedUserIds());
		e.addCustomQFilter(new QFilter("id", "in", userids));
		super.setFilter(e);
	}

	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
		// The grid is cleared before the empty check, so a click that leaves nothing selected also
		// leaves the grid empty.
		this.getModel().deleteEntryData("entryentity");

		if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
			return;
		}
		Iterator<ListSelectedRow> iterator = listSelectedRowCollection.iterator();
		while (iterator.hasNext()) {
			ListSelectedRow listSelectedRow = iterator.next();
			Object id = listSelectedRow.getPrimaryKeyValue();

			// Group records are loaded one user at a time; with several rows selected, every
			// user's groups are appended to the same grid.
			Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(LIC_USER_LIC_GROUP,
					new QFilter[] { new QFilter("user", "in", id) });

			for (DynamicObject group : groups.values()) {
				DynamicObject licGroup = group.getDynamicObject("group");
				// Records with no group are skipped so that no blank grid rows are created.
				if (licGroup == null) {
					continue;
				}
				int row = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("licgroup", licGroup, row);
				this.getModel().setValue("syncstatus", group.get("syncstatus"), row);
			}
		}
		super.listRowClick(evt);
	}

	public void itemClick(ItemClickEvent evt) {
		switch (evt.getItemKey()) {
		case "btn_new":
			showAddUserForm();
			break;
		case "btn_del":
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// An empty selection only shows a two-second tip; the deletion itself runs in
			// confirmCallBack under the id delUserLic.
			if (selectedRows == null || selectedRows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择用户", "UserLicRelListPlugin_0", "bos-license-formplugin"), 2000);
				return;
			}
			this.getView().showConfirm(
					ResManager.loadKDString("是否删除该用户所有许可分组？", "UserLicRelListPlugin_1", "bos-license-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delUserLic"));
			return;
		case "btn_sync":
			boolean checkPermission = checkPermission("/=HRYOD/F55R");
			if (!checkPermission) {
				return;
			}
			String message = ResManager.loadKDString("同步注册用户", "UserLicRelListPlugin_2", "bos-license-formplugin");
			String content = ResManager.loadKDString("开始同步注册用户", "UserLicRelListPlugin_3", "bos-license-formplugin");
			LicenseServiceHelper.addLog(message, content);
			// The sync progress is read as JSON from the license cache; when nothing is cached, a
			// fresh SyncLicenseProgressInfo is used.
			String uploadRegUserProgress = LicenseCache.getUploadRegUserProgress();
			SyncLicenseProgressInfo progressInfo = new SyncLicenseProgressInfo();
			if (uploadRegUserProgress != null) {
				progressInfo = SerializationUtils.fromJsonString(uploadRegUserProgress,
						SyncLicenseProgressInfo.class);
			}
			// The progress form opens before the in-sync check, so a second click shows the
			// running sync without starting another one.
			showSyncProgress();
			if (progressInfo.isInSync()) {
				return;
			}
			syncUserGroups();
			break;
		case "btn_refresh":
			refreshList();
			break;
		case "addrow":
			openAddGroupList();
			break;
		default:
		}
	}

	private void openAddGroupList() {
		// The group list opens with multi-select and is filtered to type 1; the chosen rows come
		// back in closedCallBack under lic_grouplist.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("lic_group", true);
		List<QFilter> filtersList = new ArrayList<>();
		filtersList.add(new QFilter("type", "=", 1));
		listShowParameter.setListFilterParameter(new ListFilterParameter(filtersList, null));
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "lic_grouplist"));
		getView().showForm(listShowParameter);
	}

	private void syncUserGroups() {
		// The task carries the request context, so RequestContext.get() inside run still returns
		// the user who clicked.
		ThreadPools.executeOnceIncludeRequestContext("synUserGroup", new Runnable() {

			public void run() {
				Map<String, Object> result = LicenseServiceHelper.syncUserGroup();
				Object object = result.get("success");
				String userId = RequestContext.get().getUserId();
				boolean synced = false;
				// Success counts only when the success entry's string form parses as true; a
				// missing entry or any other value counts as failure.
				if (object != null && Boolean.parseBoolean(object.toString())) {
					UserLicRelListPlugin.this.getView().showSuccessNotification(ResManager
							.loadKDString("同步成功", "UserLicRelListPlugin_4", "bos-license-formplugin"));
					BillList billList = UserLicRelListPlugin.this.getView().getControl("billlistap");

					billList.refresh();
					// After a successful sync the cached ProductInfo entry is removed, together
					// with the list refresh.
					LicenseLocaleCache.remove("ProductInfo");
					synced = true;
				}
				// The message goes to the clicking user's own phone; with no user record or a
				// blank phone the task ends without sending anything.
				DynamicObject queryOne = QueryServiceHelper.queryOne("bos_user", "phone",
						new QFilter[] { new QFilter("id", "=", userId) });
				if (queryOne == null) {
					return;
				}
				String phone = queryOne.getString("phone");
				if (StringUtils.isBlank(phone)) {
					return;
				}
				ShortMessageInfo messageInfo = new ShortMessageInfo();
				messageInfo.setCountryCode("86");
				List<String> phones = new ArrayList<>();
				phones.add(phone);
				messageInfo.setPhone(phones);
				messageInfo.setSignature(ResManager.loadKDString("示例科技", "UserLicRelListPlugin_5", "bos-license-formplugin"));
				String content = ResManager
						.loadKDString("同步失败，请查阅日志。", "UserLicRelListPlugin_6", "bos-license-formplugin");
				// The default failure text is replaced by the success text only when the flag was
				// set above.
				if (Boolean.parseBoolean(synced + "")) {
					content = ResManager.loadKDString("同步成功，请前往用户分配许可中查看。",
							"UserLicRelListPlugin_7", "bos-license-formplugin");
				}
				messageInfo.setMessage(content);
				IMessageService messageService = ServiceFactory.getService(IMessageService.class);
				messageService.sendShortMessage(messageInfo);
			}

		});
	}

	private void showSyncProgress() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("lic_syncprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "refreshCallBack"));
		getView().showForm(showParameter);
	}

	/**
	 * Returns true only when the permission service answers 1 for this item on
	 * lic_userlicensegroup in the form's app; otherwise an error notification is shown.
	 */
	private boolean checkPermission(String permItem) {
		String userId = RequestContext.get().getUserId();
		boolean result = false;
		// A null user id gives false without showing any notification.
		if (userId != null) {
			int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", 0L,
					this.getView().getFormShowParameter().getAppId(), "lic_userlicensegroup", permItem);
			result = (checkPermission == 1);
			if (!result) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("没有操作权限", "UserLicRelListPlugin_8", "bos-license-formplugin"));
			}
		}
		return result;
	}

	private void showAddUserForm() {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_user", true);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// Users for whom this check fails see only enabled users from getAdminChargeUsers, and
		// other users see every enabled user.
		boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId, "10");
		List<QFilter> filtersList = new ArrayList<>();
		QFilter filter = new QFilter("enable", "=", true);
		if (!isAdminUser) {
			List<Object> adminChargeUsers = PermissionServiceHelper.getAdminChargeUsers(userId);
			filtersList.add(filter.and(new QFilter("id", "in", adminChargeUsers)));
		} else {
			filtersList.add(filter);
		}

		showParameter.setListFilterParameter(new ListFilterParameter(filtersList, null));
		// The picked users return in closedCallBack under bos_userlistf7 and are passed on to
		// addUsersToCache.
		showParameter.setCloseCallBack(new CloseCallBack(this, "bos_userlistf7"));
		getView().showForm(showParameter);
	}

	@SuppressWarnings("unused")
	private void showImportForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_importdata");
		showParameter.setCustomParam("BillFormId", "lic_userlicensegroup");
		showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
		showParameter.setCustomParam("ImportPlugin", "kd.bos.license.formplugin.UserLicenseGroupImportPlugin");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "refresh"));
		getView().showForm(showParameter);
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String actionid = e.getCallBackId();
		// Other confirmation ids are ignored, and only a Yes answer reaches the deletion.
		if ("delUserLic".equals(actionid) && e.getResult().equals(MessageBoxResult.Yes)) {
			BillList billList = this.getControl("billlistap");
			// The selection is read again at confirm time, so rows changed while the box was open
			// decide what is deleted.
			Object[] deleteIds = billList.getSelectedRows().getPrimaryKeyValues();
			if (deleteIds == null || deleteIds.length == 0) {
				return;
			}
			Set<Long> ids = new HashSet<>(deleteIds.length);
			for (Object id : deleteIds) {
				// The cast requires the list's primary keys to be Long values.
				ids.add((Long) id);
			}
			// The user-group records are removed first, then deleteUserLic receives the same set
			// of user ids.
			DeleteServiceHelper.delete(LIC_USER_LIC_GROUP, new QFilter[] { new QFilter("user", "in", ids) });
			LicenseServiceHelper.deleteUserLic(ids);
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Every action returns a ListSelectedRowCollection; a cancelled or empty pick ends here
		// for all actions.
		ListSelectedRowCollection userCallbackData = (ListSelectedRowCollection) e.getReturnData();
		if (userCallbackData == null || userCallbackData.size() <= 0) {
			return;
		}
		switch (actionId) {
		case "lic_grouplist":
			boolean succ = true;
			// The key of the currently selected list row, which is a user, is the single id passed
			// with each picked group.
			Object userId = ((BillList) getView().getControl("billlistap")).getCurrentSelectedRowInfo()
					.getPrimaryKeyValue();

			if (StringUtils.isNotBlank(userId)) {
				List<Long> userIds = new ArrayList<Long>();
				userIds.add(Long.parseLong(userId + ""));

				// Each picked group is handled on its own; one null or empty result marks the
				// whole save as failed, but the remaining groups are still tried.
				for (ListSelectedRow groupRow : userCallbackData) {
					List<Long> addUserListByGroupId = LicenseServiceHelper
							.addUserListByGroupId(groupRow.getPrimaryKeyValue(), userIds);
					if (addUserListByGroupId == null || addUserListByGroupId.size() == 0) {
						succ = false;
					}
				}
			}
			String msg = succ
					? ResManager.loadKDString("保存成功", "UserLicRelListPlugin_9", "bos-license-formplugin")
					: ResManager.loadKDString("保存失败", "UserLicRelListPlugin_10", "bos-license-formplugin");
			getView().showTipNotification(msg, 2000);
			break;
		case "bos_userlistf7":
			Object[] ids = userCallbackData.getPrimaryKeyValues();
			// Picked users only join the page cache here; no group record is written for them yet.
			addUsersToCache(ids);
			break;
		default:
			break;
		}

	}

	/**
	 * The stored set grows with each pick. For example, cached {1001} plus picks 1002 and 1001 is
	 * stored as {1001, 1002}. The refresh then makes setFilter include them.
	 */
	private void addUsersToCache(Object[] ids) {
		Set<Object> userIds = getCachedUserIds();
		userIds.addAll(Arrays.asList(ids));
		IPageCache pageCache = this.getPageCache();
		pageCache.put(USER_ID_ADD_SET, SerializationUtils.toJsonString(userIds));
		refreshList();
	}

	/**
	 * Returns a new empty set when the page cache holds nothing yet, so callers can always add to
	 * the result.
	 */
	private Set<Object> getCachedUserIds() {
		IPageCache pageCache = this.getPageCache();
		String userIdstr = pageCache.get(USER_ID_ADD_SET);
		Set<Object> userIds = new HashSet<Object>();
		if (userIdstr != null) {
			userIds = SerializationUtils.fromJsonString(userIdstr, Set.class);
		}
		return userIds;
	}

	private void refreshList() {
		// Refreshing reloads the list, so setFilter runs again with the current cached ids.
		BillList billList = this.getView().getControl("billlistap");
		billList.refresh();
	}
}
