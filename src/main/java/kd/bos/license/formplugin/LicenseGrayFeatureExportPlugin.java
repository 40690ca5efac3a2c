/*
 * List plugin for gray feature schemes with two actions. The export operation turns the selected
 * schemes and their three child tables into an INSERT script, saves it as a temp file and opens
 * its URL for download. The createblacklist item is cancelled in beforeItemClick when nothing is
 * selected; otherwise itemClick passes the selected feature numbers to the blacklist service.
 */
package kd.bos.license.formplugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.gray.UpdateGrayBlackList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.util.CollectionUtils;

public class LicenseGrayFeatureExportPlugin extends AbstractListPlugin {
	/**
	 * All four tables are exported with the same fid filter, so the child tables must key their
	 * rows by the parent scheme's fid.
	 */
	private static String SCHEME_TABLE = "t_lic_grayfeaturescheme";
	private static String CHILD_TABLE = "t_lic_grayfeatschecld";
	private static String APP_TABLE = "t_lic_grayfeatscheapp";
	private static String OBJ_TABLE = "t_lic_grayfeatscheobj";
	private static String FILE_PREFIX = "grayFeature";
	private static String SCHEME_FIELDS = "fid,fnumber,fminversion,fname,fintroduction,fdetailurl";
	private static String CHILD_FIELDS = "fid,fentryid,fseq,fcloudid,fproduct,fcloudnum,fisblack";
	private static String APP_FIELDS = "fid,fentryid,fseq,fappid,fproduct,fappnum,fisblack";
	private static String OBJ_FIELDS = "fid,fentryid,fseq,fentityid,fproduct,fappid,fentitynum,fappnum,fisblack";
	private static String IN_PREFIX = "fid in (";
	private static String EXPORT_OPERATE = "export_sql";

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		if (EXPORT_OPERATE.equals(operateKey)) {
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			if (CollectionUtils.isEmpty(listSelectedData)) {
				args.setCancel(true);
				args.setCancelMessage(ResManager.loadKDString("请选中需要导出的特性。",
						"LicenseGrayFeatureExportPlugin_0", "bos-license-formplugin", new Object[0]));
				return;
			}
			StringBuilder insertScript = new StringBuilder();
			Object[] pkIds = listSelectedData.getPrimaryKeyValues();
			PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
			// Primary keys are joined with commas unquoted. For ids 101 and 102, the filter passed
			// below becomes "fid in (101,102)".
			String ids = Arrays.stream(pkIds).map(Object::toString).collect(Collectors.joining(","));
			// Only the "sql" entry of each returned map is kept. The four scripts are appended in
			// order: scheme first, then cloud, app and object rows.
			insertScript.append(builder
					.genInsertSQLScript(DBRoute.base, SCHEME_TABLE, SCHEME_FIELDS, IN_PREFIX + ids + ")", "", "")
					.get("sql"));
			insertScript.append(builder
					.genInsertSQLScript(DBRoute.base, CHILD_TABLE, CHILD_FIELDS, IN_PREFIX + ids + ")", "", "")
					.get("sql"));
			insertScript.append(builder
					.genInsertSQLScript(DBRoute.base, APP_TABLE, APP_FIELDS, IN_PREFIX + ids + ")", "", "")
					.get("sql"));
			insertScript.append(builder
					.genInsertSQLScript(DBRoute.base, OBJ_TABLE, OBJ_FIELDS, IN_PREFIX + ids + ")", "", "")
					.get("sql"));
			getView().openUrl(toTempFileUrl(insertScript.toString()));
		}
	}
	private static String toTempFileUrl(String insertScript) {
		// The file name is grayFeature_ followed by a timestamp in yyyyMMddHHmmss form, with the
		// .sql extension.
		String fileName = String.format("%s_%s.sql", FILE_PREFIX, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		try (InputStream inputStream = new ByteArrayInputStream(insertScript.getBytes(StandardCharsets.UTF_8))){
			return saveToTempFile(inputStream, fileName);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed,
					new Object[] { String.format("KSQLExpPlugin error:%s.", e.getMessage()) });
		}
	}
	private static String saveToTempFile(InputStream inputStream, String fileName) {
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 5000);
	}

	/**
	 * Each time item click listeners are registered, the createblacklist click listener is
	 * registered with them.
	 */
	public void addItemClickListeners(String... keys) {
		super.addItemClickListeners(keys);
		addClickListeners(new String[] { "createblacklist" });
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if ("createblacklist".equals(itemKey)) {
			// Cancelling here with no selection means itemClick never reaches createBlackList for
			// an empty list.
			if (getSelectedRows().size() <= 0) {
				evt.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("请选择灰度特性。", "LicenseGrayFeatureExportPlugin_1",
								"bos-license-formplugin", new Object[0]));
			}
		}
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("createblacklist".equals(itemKey))
			createBlackList();
	}

	private void createBlackList() {
		List<String> numbers = new ArrayList<>();
		// Collects each row's number, not its primary key, because the blacklist is saved by
		// feature number.
		for (ListSelectedRow row : getSelectedRows()) {
			numbers.add(row.getNumber());
		}
		if (numbers.size() > 0)
			try {
				new UpdateGrayBlackList().saveBlackListByFeatures(numbers);
				getView().showSuccessNotification(ResManager.loadKDString("加入黑名单成功。",
						"LicenseGrayFeatureExportPlugin_2", "bos-license-formplugin", new Object[0]));
			} catch (Exception e) {
				getView().showTipNotification(e.getMessage());
			}
	}
}
