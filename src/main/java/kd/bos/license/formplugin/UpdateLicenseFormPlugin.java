/*
 * Runs a four-step wizard that compares the live license tables with the trial license tables and
 * then, on confirmation, restores the trial data into the live tables. Step one builds label cards
 * of license groups and lease dates. Step two is a paged list of assigned and total counts per
 * group. Step three is a paged list of each user's group and status before and after. Step four
 * shows the outcome. The steps share state through page-cache keys: pageCount, licenseGroups,
 * size, redColumn, userStatusSize, searchFilter and langName. A read lock keyed by page id is
 * taken when the form opens and released on update or close.
 */
package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.drew.lang.StringUtil;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * The lifecycle order matters. preOpenForm takes the lock. initialize installs the list column and
 * data-provider listeners. beforeBindData calls loadLicenseGroupDifs, which writes the
 * licenseGroups cache. The list providers and loadAssignDetails later read that cache to show
 * computed group names.
 */
public class UpdateLicenseFormPlugin extends AbstractFormPlugin {

    private static Log LOG = LogFactory.getLog(UpdateLicenseFormPlugin.class);

    /**
     * Field keys of the lic_licensenewandnow entity. Both list providers fill them, and
     * initAssignDifList and initUserStatusDifList bind columns to them.
     */
    public static final String GROUP_NAME = "group_name";
    public static final String LICENSEASSIGN_NOW = "licenseassign_now";
    public static final String LICENSEASSIGN_NEW = "licenseassign_new";
    public static final String LICENSEASSIGN_REMARK = "licenseassign_remark";
    public static final String SEQ = "serial_number";
    public static final String USER_NAME = "user_name";
    public static final String USER_PHONE = "user_phone";
    public static final String USER_EMAIL = "user_email";
    public static final String GROUP_NEMA_NOW = "group_name_now";
    public static final String GROUP_NEMA_NEW = "group_name_new";
    public static final String USERSYNSTATUS_NOW = "user_synstatus_now";
    public static final String USERSYNSTATUS_NEW = "user_synstatus_new";
    /**
     * Wizard control keys whose visibility the tab listener toggles. NEXT_PAGE is the button keyed
     * btnok, and CLOSE_BUTTON only appears on the result tab.
     */
    public static final String NEXT_PAGE = "btnok";
    public static final String CLOSE_BUTTON = "close_button";
    public static final String LAST_PAGE = "lastpage";
    public static final String CONFIRM_UPDATE = "confirm_update";
    public static final String BTN_CANCEL = "btncancel";
    public static final String SHOWASSIGN_DIF = "showassigndif";
    public static final String SHOWSTATUS_DIF = "showstatusdif";
    public static final String TAB = "tabap";
    public static final String FILTER_CONTAINER = "filtercontainerap";
    public static final String ENTITY = "lic_licensenewandnow";
    /**
     * Key of the result text field. beforeBindData fills it with the success text, and doUpdate
     * overwrites it when restoreTrial reports failure.
     */
    public static final String UPDTEA_MESSAGE = "updatesuccess";
    /**
     * One of these two icons is hidden by doUpdate depending on the outcome, so the result tab
     * shows only the matching icon.
     */
    public static final String SUCCESS_ICON = "vectorap";
    public static final String ERROR_ICON = "vectoraperror";
    public static final String LICENSE_UP = "license_up";

    /**
     * The list position is the wizard page index used by switchTab and stored as pageCount. The
     * tab listener writes the same indexes 0 to 3, so both must stay in this order.
     */
    private static final List<String> TAB_KEYS = Arrays.asList("lic_groupdif", "lic_assigndif", "lic_userstatusdif",
        "lic_updateresult");

    /**
     * Request languages in this list are used as-is by getLangName, without checking that
     * localized group names exist for them.
     */
    private static final List<String> LOCALES = Arrays.asList("zh_CN", "zh_TW");

    /**
     * When t_lic_userlicensegroup holds more rows than this, the user status list loads nothing
     * until a group is chosen in the before_group combo.
     */
    private static final int LARGE_COUNT_THRESHOLD = 500000;

    /**
     * When this form was opened from a lic_license_upnotice view, that parent is closed together
     * with it. The parent is matched through its toString text.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IFormView parentView = this.getView().getParentView();
        if (null != parentView && parentView.toString().contains("lic_license_upnotice")) {
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
        // Pairs with requireReadLock in preOpenForm, so closing the form gives back the lock taken
        // for this page id when it opened.
        LicenseCache.releaseReadLock(getView().getPageId());
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the three navigation and confirm buttons reach click(). The tab listener keeps
        // pageCount in line when the user picks a tab directly.
        addClickListeners(new String[] {NEXT_PAGE, LAST_PAGE, CONFIRM_UPDATE});
        registerTabListener();
    }

    /**
     * Each change resets the affected list to page 1 and refreshes it, so its provider reruns
     * getData with the new checkbox or group value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (SHOWASSIGN_DIF.equals(propertyName)) {
            BillList billList = this.getControl("billlistap_assign");
            billList.setPageIndex(1);
            billList.refresh();
            // Re-applies the red remark cells from the redColumn list cached by the assignment
            // provider.
            applyRedCellStyles(billList);
        } else if (SHOWSTATUS_DIF.equals(propertyName)) {
            BillList billList = this.getControl("billlistap_userstatus");
            billList.setPageIndex(1);
            billList.refresh();
        } else if ("before_group".equals(propertyName)) {
            BillList billList = this.getControl("billlistap_userstatus");
            billList.setPageIndex(1);
            billList.refresh();
        }
    }

    /**
     * ResultSet::next reports whether a first row exists, so this is true only when t_lic_license
     * has no rows at all.
     */
    private boolean isLicenseTableEmpty() {
        return !DB.query(DBRoute.base, "select fid from t_lic_license ", ResultSet::next);
    }

    private boolean isSnapshotTableEmpty() {
        // Only snapshots of type '0' count, so snapshots of other types do not stop a direct
        // update.
        return !DB.query(DBRoute.base, "select FDATA from T_LIC_Snapshot where fsnapshottype = '0' ", ResultSet::next);
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        // The confirm button is checked on its own before the navigation branch, so a click can
        // both start an update and fall through to the page checks.
        if (CONFIRM_UPDATE.equals(key)) {
            confirmUpdate();
        }
        if (NEXT_PAGE.equals(key)) {
            // 下一页
            String pageCount = getPageCache().get("pageCount");
            // A missing pageCount counts as page 0, the first tab. For example, "Next" with no
            // cache goes to page 1 and "Previous" goes to -1, which switchTab ignores.
            if (StringUtils.isEmpty(pageCount)) {
                pageCount = "0";
            }
            switchTab(Integer.parseInt(pageCount) + 1);
        } else if (LAST_PAGE.equals(key)) {
            // 上一页
            String pageCount = getPageCache().get("pageCount");
            if (StringUtils.isEmpty(pageCount)) {
                pageCount = "0";
            }
            switchTab(Integer.parseInt(pageCount) - 1);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // If the read lock for this page id cannot be taken, opening is cancelled with a localized
        // busy message while a trial calculation runs.
        if (!LicenseCache.requireReadLock(e.getFormShowParameter().getPageId())) {
            e.setCancelMessage(ResManager.loadKDString("新许可正在试算，请稍后再尝试。",
                "UpdateLicenseFormPlugin_29",
                "bos-license-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    public void initialize() {
        // The list builders only register listeners here. Columns and data providers are created
        // later, when each BillList builds.
        initAssignDifList();
        initUserStatusDifList();
        initFilterContainer();
        // The return value is discarded. The call only fills the langName page cache for languages
        // other than zh_CN and zh_TW.
        this.getLangName();
    }

    /**
     * Updates at once when either the live license table or the type '0' snapshot table is empty.
     * Otherwise it opens lic_license_backup modally and lets closedCallBack choose between a
     * direct update and a backup first.
     */
    private void confirmUpdate() {
        boolean licenseTableEmpty = isLicenseTableEmpty();
        boolean snapshotTableEmpty = isSnapshotTableEmpty();
        if (licenseTableEmpty || snapshotTableEmpty) {
            // Even with false, backUpIfNeeded still backs up when live data exists and no snapshot
            // exists, so that data is kept before it is replaced.
            this.doUpdate(false);
            return;
        }
        // license 非空且备份非空，弹出提示框
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_license_backup");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("确认更新", "UpdateLicenseFormPlugin_27", "bos-license-formplugin"));
        parameter.setCloseCallBack(new CloseCallBack(this, "updateConfirm"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);
        if ("updateConfirm".equals(c.getActionId())) {
            Object returnData = c.getReturnData();

            // The dialog returns one of these two strings as they stand. Any other return value,
            // such as a plain close, leaves the wizard on its current tab.
            if ("dierctUpdate".equals(returnData)) {
                // 直接更新
                this.doUpdate(false);
            } else if ("backUpAndUpdate".equals(returnData)) {
                // 备份后更新
                this.doUpdate(true);
            }
        }
    }

    /**
     * The whole update runs in a new transaction named updateLicense. Any exception marks it for
     * rollback and is not rethrown. In every case the wizard then moves to the result tab.
     */
    private void doUpdate(boolean backUp) {
        TXHandle handle = TX.requiresNew("updateLicense");
        try {
            // The read lock is released before the restore, because the restore replaces the data
            // that the lock guarded while the comparison was shown.
            LicenseCache.releaseReadLock(getView().getPageId());
            backUpIfNeeded(backUp);

            // A false result keeps the trial tables and cache. Only the error text replaces the
            // default success message, and the success icon is hidden.
            if (!LicenseSnapshotEngine.restoreTrial()) {
                this.getView().setVisible(Boolean.FALSE, new String[] {SUCCESS_ICON});
                this.getModel().setValue(UPDTEA_MESSAGE,
                    ResManager.loadKDString("更新许可发生异常，请稍后重试。", "UpdateLicenseFormPlugin_0",
                        "bos-license-formplugin"));

            } else {
                // 清空临时表数据
                LicenseUpdateUtil.clearTrialTable();
                // These cleanup steps run only after restoreTrial succeeded. The trial data stays
                // in place whenever restoring did not succeed.
                LicenseExpireUtil.updateExpireNoticeStatus();
                // 清理redis数据
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap());
                this.getView().setVisible(Boolean.FALSE, new String[] {ERROR_ICON});
            }
        } catch (Exception e) {
            // 失败回滚
            handle.markRollback();
        } finally {
            handle.close();
        }

        // Index 3 is lic_updateresult. It is reached even after a failure or exception, so the
        // user always sees the outcome.
        switchTab(3);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 隐藏按钮
        this.getView().setVisible(false, new String[] {CLOSE_BUTTON, CONFIRM_UPDATE, LAST_PAGE, SHOWASSIGN_DIF, SHOWSTATUS_DIF});

        // 填充 许可分组不同
        this.fillLicenseDiffs();
        this.getView().updateView("lic_groupdif");
        // The default result text is success. doUpdate replaces it only when restoreTrial returns
        // false.
        this.getModel().setValue("updatesuccess", ResManager.loadKDString("更新成功",
            "UpdateLicenseFormPlugin_17",
            "bos-license-formplugin"));
        this.getView().updateView(UPDTEA_MESSAGE);
    }

    private void fillLicenseDiffs() {
        // "now" is loaded before "new". Both calls add their group-name map under their type key
        // in the shared licenseGroups cache.
        this.fillDiffContainer("update_beforediv", loadLicenseGroupDifs("now"));
        this.fillDiffContainer("update_afterdiv", this.loadLicenseGroupDifs("new"));
    }

    /**
     * Builds one card per license: a title, a lease-date row, a key and value label pair per
     * group, and a spacer. Keys come from a running counter. For example, one license with two
     * groups gives title license_up1, lease row license_up2, group labels license_up3 to
     * license_up6 and spacer license_up7.
     */
    private void fillDiffContainer(String containerKey, Collection<LicenseGroupDif> difs) {
        int index = 0;

        Container container = this.getControl(containerKey);
        List<Map<String, Object>> controls = new ArrayList<>(36);
        for (LicenseGroupDif dif : difs) {
            controls.add(createTitleLabel(LICENSE_UP + ++index, dif.getLicenseName()));
            controls.add(createLeaseDateRow(LICENSE_UP + ++index, dif.getLeaseDate()));

            for (Map.Entry<String, String> entry : dif.getGroupInfo().entrySet()) {
                controls.add(createKeyLabel(LICENSE_UP + ++index, entry.getKey()));
                controls.add(createValueLabel(LICENSE_UP + ++index, entry.getValue()));
            }
            // 空白
            controls.add(createSpacerPanel(LICENSE_UP + ++index));
        }
        // All controls are added in one call after the loop, in the order they were built.
        container.addControls(controls);
    }

    /**
     * A blank key returns an empty map instead of a control. Width and height are set only when
     * given, so blank sizes leave the label defaults.
     */
    private Map<String, Object> createLabel(String key, String name, String width, String height, String fontWeight,
        String foreColor, int fontSize) {
        LabelAp labelAp = new LabelAp();
        if (StringUtils.isBlank(key)) {
            return Collections.emptyMap();
        }
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        labelAp.setFontWeight(fontWeight);
        if (!StringUtils.isBlank(width)) {
            labelAp.setWidth(new LocaleString(width));
        }
        if (!StringUtils.isBlank(height)) {
            labelAp.setHeight(new LocaleString(height));
        }
        labelAp.setForeColor(foreColor);
        labelAp.setFontSize(fontSize);

        return labelAp.createControl();
    }

    private Map<String, Object> createTitleLabel(String key, String name) {
        // License title style: 416px wide, weight 600, size 14, the same width as the spacer and
        // lease row pair.
        return this.createLabel(key, name, "416px", "37px", "600", "#212121", 14);
    }

    /**
     * An empty 30px-high panel that separates one license card from the next. Its key gets a _flex
     * suffix.
     */
    private Map<String, Object> createSpacerPanel(String key) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key + "_flex");
        panelAp.setHeight(new LocaleString("30px"));
        panelAp.setWidth(new LocaleString("416px"));

        return panelAp.createControl();
    }

    private Map<String, Object> createKeyLabel(String key, String name) {
        // Group name cell. Its 220px width, together with the 160px value label, matches the two
        // columns of the lease-date row.
        return this.createLabel(key, name, "220px", "36px", "400", "#666666", 12);
    }

    private Map<String, Object> createValueLabel(String key, String name) {
        return this.createLabel(key, name, "160px", "36px", "400", "#212121", 12);
    }

    // 横向布局行：左侧为租赁日期标签（key），右侧为日期值（key + _date）
    private Map<String, Object> createLeaseDateRow(String key, String date) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key + "_flex");
        flexPanelAp.setDirection("row");                   // 横向展开
        flexPanelAp.setJustifyContent("space-between");    // 两端对齐
        flexPanelAp.setWrap(true);

        // A light bottom border and a 10px bottom margin separate the lease-date row from the
        // group rows under it.
        Style style = new Style();
        Border border = new Border();
        border.setBottom("1px solid #E5E5E5");
        style.setBorder(border);

        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);

        flexPanelAp.setStyle(style);

        // 租赁日期
      LabelAp item1 = new LabelAp();
        // One counter value yields three distinct control keys: the row panel key_flex, this label
        // key, and the date label key_date.
        item1.setKey(key);
        item1.setName(new LocaleString(ResManager.loadKDString("租赁日期", "UpdateLicenseFormPlugin_26",
            "bos-license-formplugin")));
        item1.setFontWeight("400");
        item1.setFontSize(12);
        item1.setForeColor("#666666");
        item1.setWidth(new LocaleString("220px"));
        item1.setHeight(new LocaleString("26px"));

       LabelAp item2 = new LabelAp();
        item2.setKey(key + "_date");
        // The date text is shown as built by loadLicenseGroupDifs, for example "yyyy-MM-dd <to>
        // yyyy-MM-dd" or an unlimited label.
        item2.setName(new LocaleString(date));
        item2.setFontWeight("400");
        item2.setFontSize(12);
        item2.setForeColor("#212121");
        item2.setWidth(new LocaleString("160px"));
        item2.setHeight(new LocaleString("26px"));

        flexPanelAp.getItems().add(item1);
        flexPanelAp.getItems().add(item2);

        return flexPanelAp.createControl();
    }

    /**
     * Resolves the language for localized name joins. zh_CN and zh_TW are returned directly. Other
     * languages use the cached choice, or else are kept only when t_lic_group_l has rows for them.
     * For example, a language with no localized group rows caches zh_CN. Any error is logged and
     * falls back to zh_CN.
     */
    private String getLangName() {
        try {
            String lang = RequestContext.get().getLang().name();
            if (LOCALES.contains(lang)) {
                return lang;
            }

            // 页面缓存
            String langName = getView().getPageCache().get("langName");
            if (!StringUtils.isEmpty(langName)) {
                return langName;
            }

            // 判断是否有数据 有数据就用此lang
            boolean hasData = DB.query(DBRoute.base,
                String.format("select top 1 fid from t_lic_group_l where flocaleid = '%s'", lang), ResultSet::next);
            if (hasData) {
                getView().getPageCache().put("langName", lang);
                return lang;
            }
            // 默认中文
            getView().getPageCache().put("langName", "zh_CN");

        } catch (Exception e) {
            LOG.error("获取langName出错，默认中文显示。", e);
        }

        return "zh_CN";
    }

    /**
     * type "new" reads the trial tables and anything else reads the live tables. License headers,
     * joined to localized product names, are left-joined to group details joined to localized
     * group names. Rows are folded into one LicenseGroupDif per display name. On an empty join, it
     * returns before the licenseGroups cache is written. On an exception, it logs and returns
     * whatever was collected so far.
     */
    private Collection<LicenseGroupDif> loadLicenseGroupDifs(String type) {

        // 是否为OEM版本
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();

        // OEM版本下需查询的分组ID
        List<Long> groupIds = new ArrayList<>(16);
        // In an OEM environment only ISV groups plus the keys of getLicenseGroup("1") are read.
        // Keys that do not parse as a long are skipped silently.
        if (oemEnv) {
            groupIds = LicenseGroupUtil.getAllIsvGroupId();
            Set<String> preDeductGroups = LicenseGroupUtil.getLicenseGroup("1").keySet();
            if (!CollectionUtils.isEmpty(preDeductGroups)) {
                for (String groupId : preDeductGroups) {
                    try {
                        groupIds.add(Long.parseLong(groupId));
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        String md, dd;
        if ("new".equalsIgnoreCase(type)) {
            md = "t_lic_license_trial";
            dd = "t_lic_licDetail_trial";
        } else {
            md = "t_lic_license";
            dd = "t_lic_licensedetail";
        }

        // Maps productid to a display name: the localized name, else the English one. Products
        // whose name is null or blank in both forms get no entry.
        Map<String, String> productNames = new HashMap<>(16);
        Map<Object, DynamicObject> productsFromCache = BusinessDataServiceHelper.loadFromCache("lic_prod",
            "productid,name", null);

        if (!CollectionUtils.isEmpty(productsFromCache)) {
            for (Map.Entry<Object, DynamicObject> entry : productsFromCache.entrySet()) {
                DynamicObject productObj = entry.getValue();

                if (null == productsFromCache) {
                    continue;
                }

                ILocaleString name = productObj.getLocaleString("name");
                if (null == name) {
                    continue;
                }

                String autoName = name.getLocaleValue();
                if (StringUtils.isBlank(autoName)) {
                    autoName = name.getLocaleValue_en();
                }

                if (StringUtils.isBlank(autoName)) {
                    continue;
                }

                productNames.put(productObj.getString("productid"), autoName);
            }
        }

        String lang = getLangName();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // A LinkedHashMap keeps the header query order (product name, then product number), so the
        // cards appear in that order.
        Map<String, LicenseGroupDif> result = new LinkedHashMap<>(2);

        StringBuilder sb = new StringBuilder();
        sb.append("select g.fid licenseid,g.fproductid productId,pl.fname licensename,g.fname softwarename ");
        sb.append(",g.fproductversion productversion ,g.factivedate licenseactivedate,g.fexpdate licenseexpdate");
        sb.append(" from ");
        sb.append(md);
        sb.append(" g left outer join t_lic_isvprod p ");
        sb.append(" on p.fid = g.fprodid left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ");
        // The language chosen by getLangName selects which localized product name row joins in.
        // When no row matches, the left join leaves licensename null.
        sb.append(String.format(" pl.flocaleid  = '%s' ", lang));
        sb.append(" order by pl.fname,g.fproductno");

        SqlBuilder detailSql = new SqlBuilder();
        detailSql.append("select a.fid licenseid,a.fgroupid groupid ,a.ftotalcount totalcount,");
        detailSql.append("b.ftype grouptype,c.fname groupname,a.fbegindate groupbegindate,a.fenddate groupenddate ");
        detailSql.append(" from ");
        detailSql.append(dd);
        detailSql.append(
            " a inner join t_lic_group  b on a.fgroupid = b.fid join t_lic_group_l c on b.fid = c.fid and ");
        detailSql.append(String.format(" c.flocaleid  = '%s' ", lang));

        // OEM版本仅获取指定分组
        if (oemEnv && !CollectionUtils.isEmpty(groupIds)) {
            detailSql.append(" WHERE ");
            detailSql.appendIn(" a.fgroupid ", groupIds.toArray());
        } // 非OEM版本获取所有分组

        detailSql.append("order by grouptype,groupid");

        try (DataSet dataSetSrc = DB.queryDataSet("select_lic_license", DBRoute.base, sb.toString());
             DataSet detailData = DB.queryDataSet("selectLicenseGroupInfo", DBRoute.base, detailSql);
             DataSet joinedData = dataSetSrc.leftJoin(detailData).on("licenseid", "licenseid").select(
                 new String[] {"productId", "licenseid", "softwarename", "licensename", "groupid", "totalcount",
                     "grouptype",
                     "groupname", "productversion", "licenseactivedate", "licenseexpdate", "groupbegindate",
                     "groupenddate"})
                 .finish()) {

            if (null == joinedData || joinedData.isEmpty()) {
                return Collections.emptyList();
            }

            Map<String, Map<String, String>> calculateGroupName = new HashMap<>(2);
            while (joinedData.hasNext()) {
                Row next = joinedData.next();

                // productName holds the product's display name from lic_prod, falling back to
                // the header's softwarename.
                String productName = productNames.get(next.getString("productId"));
                String productVersion = next.getString("productversion");
                String groupId = next.getString("groupid");

                boolean groupNull = StringUtils.isBlank(groupId);

                // Names computed for the product version take priority over the localized table
                // name when both exist for the group id.
                Map<String, String> calculateGroups = LicenseGroupUtil.getLicenseGroup(productVersion, null);
                if (StringUtils.isBlank(productName)) {
                    productName = next.getString("softwarename");
                }

                StringBuilder dateRange = new StringBuilder();
                String licenseName = next.getString("licensename");

                // Lease text is the active date, a localized "to" word, and the end date from
                // formatValidDate. An end year of 2099 or later shows the unlimited label.
                String leaseDate = simpleDateFormat.format(next.getDate("licenseactivedate")) + " " + ResManager.loadKDString("至",
                    "LicenseDetailListPlugin_51",
                    "bos-license-formplugin") + " " + formatValidDate(next.getDate("licenseexpdate"));

                String computedGroupName = calculateGroups.get(next.getString("groupid"));

                if (StringUtils.isEmpty(computedGroupName)) {
                    computedGroupName = next.getString("groupname");
                }
                if (!groupNull) {
                    // Records group id to display name under this call's type. queryUserStatusRows
                    // and loadAssignDetails later read it to label groups.
                    calculateGroupName.computeIfAbsent(type, v -> new HashMap<>()).put(groupId,
                        computedGroupName);
                }

                String sumCount = next.getString("totalcount");

                String groupType = next.getString("grouptype");
                // When a product display name exists, it replaces the license name. Names
                // containing one fixed product text are shown under a fixed localized label
                // instead.
                if (StringUtils.isNotEmpty(productName)) {
                    // 特定产品名称展示为“金蝶AI”
                    if (productName.contains("kingdee eas nextcloud")) {
                        licenseName = ResManager.loadKDString("金蝶AI", "LicenseDetailListPlugin_26",
                            "bos-license-formplugin");
                    } else {
                        licenseName = productName;
                    }
                }

                // Rows are merged by display name. Several licenses with the same name share one
                // card: later rows overwrite its version and lease date, and their groups
                // accumulate.
                LicenseGroupDif difs = result.computeIfAbsent(licenseName, (x) -> new LicenseGroupDif());
                difs.setLicenseName(licenseName + " V" + productVersion);
                difs.setLeaseDate(leaseDate);

                Map<String, String> groupinfo = difs.getGroupInfo();

                // 分组数据
                if (!groupNull) {
                    String groupKey;
                    // Groups of type "2" show only their name. Other types add the total count,
                    // for example name "X" with total 50 gives the key "X(50)", ending in CRLF.
                    if ("2".equals(groupType)) {
                        groupKey = computedGroupName + "\r\n";
                    } else {
                        groupKey = computedGroupName + "(" + sumCount + ")" + "\r\n";
                    }

                    Date groupBeginDate = next.getDate("groupbegindate");

                    // The begin date is optional. Without it the value starts with a space, then
                    // "to" and the end date, also ending in CRLF.
                    if (null != groupBeginDate) {
                        dateRange.append(simpleDateFormat.format(groupBeginDate));
                    }

                    dateRange.append(" ");
                    dateRange.append(ResManager.loadKDString("至", "LicenseDetailListPlugin_51",
                        "bos-license-formplugin"));
                    dateRange.append(" ");
                    dateRange.append(this.formatValidDate(next.getDate("groupenddate"))).append("\r\n");

                    // The same group key within one card is overwritten, so only the last row's
                    // date range remains.
                    groupinfo.put(groupKey, dateRange.toString());
                }
            }

            // 可用分组
            String licenseGroupsJson = getPageCache().get("licenseGroups");
            if (!StringUtils.isEmpty(licenseGroupsJson)) {
                // Older cached entries are added after this call's map, so an existing type entry
                // wins over the new one. For example, the "new" call reads {now:…}, adds its own
                // "new" map and stores both.
                calculateGroupName.putAll(SerializationUtils.fromJsonString(licenseGroupsJson, Map.class));
            }

            getPageCache().put("licenseGroups", SerializationUtils.toJsonString(calculateGroupName));
        } catch (Exception e) {
            LOG.error("加载当前许可分组出错", e);
        }

        return result.values();
    }

    /**
     * A null end date yields a single space. Years of 2099 or later yield the localized unlimited
     * label, and other dates use the yyyy-MM-dd format.
     */
    private String formatValidDate(Date expDate) {
        if (null == expDate) {
            return " ";
        }

        Calendar expCal = Calendar.getInstance();
        expCal.setTime(expDate);
        if (expCal.get(Calendar.YEAR) >= 2099) {
            return ResManager.loadKDString("不限", "LicenseDetailListPlugin_20",
                "bos-license-formplugin", new Object[0]);
        } else {
            return new SimpleDateFormat("yyyy-MM-dd").format(expDate);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BillList licensedif = this.getView().getControl("billlistap_assign");
        // Colours remark cells from any redColumn list cached so far. propertyChanged repeats this
        // after each refresh.
        this.applyRedCellStyles(licensedif);
        Html htmlap = this.getControl("htmlap");
        // Explains the removal order shown on the user status tab: the users who got a seat last
        // lose it first when modules or seats are reduced.
        htmlap.setConent(ResManager.loadKDString("许可减模减站规则：用户按后进先出的原则取消许可。举例：员工服务云最后一个站点分配给用户张三，减模减站后，张三第一个被取消许可，以此类推。",
            "UpdateLicenseFormPlugin_30",
            "bos-license-formplugin", new Object[0]));
        // In large-data mode the selectable before_group combo replaces before_group_01, and only
        // then is the combo filled.
        boolean userStatusOverLimit = isUserStatusOverLimit();
        getView().setVisible(userStatusOverLimit, new String[] {"before_group"});
        getView().setVisible(!userStatusOverLimit, new String[] {"before_group_01"});
        if (userStatusOverLimit) {
            this.fillBeforeGroupCombo();
        }
    }

    /**
     * Each combo item shows the group name from getLicenseGroup and stores the group id as a
     * string, which getSelectedGroupId parses back.
     */
    private void fillBeforeGroupCombo() {
        ComboEdit comboEdit = this.getControl("before_group");
        List<ComboItem> comboItems = new ArrayList<>(16);

        Map<Long, String> userLicenseGroups = loadUserLicenseGroups();
        for (Map.Entry<Long, String> entry : userLicenseGroups.entrySet()) {
            Long groupId = entry.getKey();
            String groupName = entry.getValue();

            comboItems.add(new ComboItem(new LocaleString(groupName), String.valueOf(groupId)));
        }

        comboEdit.setComboItems(comboItems);
    }

    /**
     * Scans every row of t_lic_userlicensegroup. The HashMap keeps one entry per group id, so
     * duplicates collapse and item order is not fixed. Ids missing from getLicenseGroup map to a
     * null name.
     */
    private Map<Long, String> loadUserLicenseGroups() {
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);

        return DB.query(DBRoute.base, "select fgroupid from t_lic_userlicensegroup", resultSet -> {
            Map<Long, String> groups = new HashMap<>(16);
            while (resultSet.next()) {
                Long groupId = resultSet.getLong("fgroupid");
                groups.put(groupId, licenseGroup.get(resultSet.getString("fgroupid")));
            }

            return groups;
        });
    }

    /**
     * Reads the redColumn list written by the assignment provider and colours the remark cell of
     * each listed row red. Without a cached list nothing changes.
     */
    private void applyRedCellStyles(BillList redList) {
        if (null == redList) {
            return;
        }
        String redColumn = getPageCache().get("redColumn");
        if (StringUtils.isEmpty(redColumn)) {
            return;
        }
        List<Integer> redColumns = SerializationUtils.fromJsonString(redColumn, List.class);
        if (!CollectionUtils.isEmpty(redColumns)) {
            List<CellStyle> cellStyles = new ArrayList<>(redColumns.size());
            for (Integer row : redColumns) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey(LICENSEASSIGN_REMARK);
                cellStyle.setForeColor("red");
                cellStyle.setRow(row);
                cellStyles.add(cellStyle);
            }

            redList.setCellStyle(cellStyles);
        }
    }

    /**
     * Builds all user status rows in memory on each call, applies any cached search filter, and
     * keeps only the requested page. The full filtered count goes to userStatusSize, which
     * getDataCount and getRealCount return.
     */
    class UserStatusDifListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            // 获取查询条件
            String searchFilterCache = UpdateLicenseFormPlugin.this.getPageCache().get("searchFilter");
            boolean search = !StringUtils.isEmpty(searchFilterCache);

            int total = 0;

            // 用户使用状态对比 列表使用内存分页
            MainEntityType userStatusEntityType = EntityMetadataCache.getDataEntityType(ENTITY);
            DynamicObjectCollection statusDetails = new DynamicObjectCollection(userStatusEntityType, null);

            try (DataSet userStatusDifDs = buildUserStatusDataSet();
                 DataSet filterSet = search ? userStatusDifDs.filter(searchFilterCache) : userStatusDifDs;) {
                for (Row row : filterSet) {
                    ++total;

                    // Rows are counted from 1, and those with start < total <= start + limit are
                    // kept. For example, start 20 and limit 10 keeps rows 21 to 30, and SEQ
                    // carries that number across pages.
                    if (total <= start || total > (start + limit)) {
                        continue;
                    }

                    DynamicObject dynamicObject = new DynamicObject(userStatusEntityType);
                    dynamicObject.set(SEQ, total);
                    dynamicObject.set(USER_NAME, row.getString("user_name"));
                    dynamicObject.set(USER_PHONE, row.getString("user_phone"));
                    dynamicObject.set(USER_EMAIL, row.getString("user_email"));
                    dynamicObject.set(GROUP_NEMA_NOW, row.getString("group_name_now"));
                    dynamicObject.set(GROUP_NEMA_NEW, row.getString("group_name_new"));
                    dynamicObject.set(USERSYNSTATUS_NOW, row.getString("user_synstatus_now"));
                    dynamicObject.set(USERSYNSTATUS_NEW, row.getString("user_synstatus_new"));
                    statusDetails.add(dynamicObject);
                }

                // Written after the full scan, so the count covers every filtered row, not just
                // this page. An exception before this line leaves the previous count in place.
                UpdateLicenseFormPlugin.this.getPageCache().put("userStatusSize", total + "");
            } catch (Exception e) {
                LOG.error("getData 出错", e);
            }

            return statusDetails;
        }

        /**
         * "1" maps to the localized available text. Empty, "0" and any other value map to the
         * unavailable text.
         */
        private String getSyncStatusText(String syncStatus) {
            if (StringUtils.isEmpty(syncStatus)) {
                return ResManager.loadKDString("不可用", "UpdateLicenseFormPlugin_18",
                    "bos-license-formplugin");
            }
            switch (syncStatus) {
                case "1":
                    return ResManager.loadKDString("可用", "UpdateLicenseFormPlugin_19",
                        "bos-license-formplugin");
                case "0":
                default:
                    return ResManager.loadKDString("不可用", "UpdateLicenseFormPlugin_18",
                        "bos-license-formplugin");
            }
        }

        private Long getSelectedGroupId() {
            Object groupId = UpdateLicenseFormPlugin.this.getModel().getValue("before_group");
            if (null == groupId || StringUtils.isBlank(groupId)) {
                return null;
            }

            return Long.valueOf(String.valueOf(groupId));
        }

        /**
         * In large-data mode a group must be chosen. The current query is filtered by that id, and
         * the trial query by its groupIdMapping target or the same id. For example, selecting 40
         * filters current rows by 40 and trial rows by 13. In normal mode both queries read all
         * rows.
         */
        private List<String[]> queryUserStatusRows(boolean showDif) {
            // 获取当前分组信息
            Long groupId = getSelectedGroupId();

            // 查询筛选条件
            QFilter nowGroupUserFilter = null;
            QFilter latestGroupUserFilter = null;

            Map<String, String> groups = this.groupIdMapping();
            String mappedGroupId = groups.get(String.valueOf(groupId));
            Long trialGroupId = null;

            boolean isBigCount = isUserStatusOverLimit();
            if (null != groupId && isBigCount) {
                trialGroupId = null == mappedGroupId ? groupId : Long.parseLong(mappedGroupId);
                nowGroupUserFilter = new QFilter("group", "=", groupId);
                latestGroupUserFilter = new QFilter("group", "=", trialGroupId);
            } else if (null == groupId && isBigCount) {
                // 数据量较大且未选择分组时不加载数据
                return Collections.emptyList();
            }

            List<String[]> result = new ArrayList<>(10);

            // Group names computed by loadLicenseGroupDifs, per type, override the names read from
            // the group rows.
            Map<String, Map<String, String>> cacheGroups = new HashMap<>(2);
            String licenseGroupsJson = UpdateLicenseFormPlugin.this.getPageCache().get("licenseGroups");
            if (!StringUtils.isEmpty(licenseGroupsJson)) {
                cacheGroups = SerializationUtils.fromJsonString(licenseGroupsJson, Map.class);
            }

            Map<String, String> nowGroups = cacheGroups.get("now");
            Map<String, String> newGroups = cacheGroups.get("new");
            try (DataSet usernowGroup = QueryServiceHelper.queryDataSet("query_userlicenseggroup_now",
                "lic_userlicensegroup",
                "user.id,user.name,user.phone,user.email,group.name,status,group.id", null == nowGroupUserFilter
                    ? null
                    : nowGroupUserFilter.toArray(), null);

                 DataSet userLatestGroups = QueryServiceHelper.queryDataSet("query_userlicenseggroup_new",
                     "lic_userlicgroup_trial",
                     "user.id,user.name,user.phone,user.email,group.id,group.name,status", null == latestGroupUserFilter
                         ? null
                         : latestGroupUserFilter.toArray(),
                     null);) {
                Map<String, Map<String, String>> latestUserInfo = new HashMap<>(16);
                for (Row row : userLatestGroups) {
                    Map<String, String> usergroup = new HashMap<>();
                    String userId = row.getString("user.id");
                    String latestGroup = row.getString("group.id");

                    String groupName = "";
                    if (!CollectionUtils.isEmpty(newGroups)) {
                        groupName = newGroups.get(latestGroup);
                    }
                    usergroup.put("groupName", StringUtils.isEmpty(groupName)
                        ? row.getString("group.name")
                        : groupName);
                    usergroup.put("syncStatus", row.getString("status"));
                    usergroup.put("groupId", latestGroup);
                    // 解决id重复问题
                    latestUserInfo.put(userId + "_" + latestGroup, usergroup);
                }

                // Only current rows are listed, so users found only in the trial data never
                // appear.
                for (Row row : usernowGroup) {
                    String[] values = new String[7];

                    String groupNewName = "";
                    String groupNewStatus;
                    String groupNewId;
                    String name = "";

                    String userId = row.getString("user.id");
                    String nowGroup = row.getString("group.id");
                    // 当前许可使用状态
                    String syncStatus = row.getString("status");

                    if (!CollectionUtils.isEmpty(nowGroups)) {
                        name = nowGroups.get(nowGroup);
                    }
                    String groupName = StringUtils.isEmpty(name) ? row.getString("group.name") : name;

                    Map<String, String> usergroup = latestUserInfo.get(userId + "_" + nowGroup);
                    if (CollectionUtils.isEmpty(usergroup)) {
                        // Falls back to the mapped trial group. For example, a user in current
                        // group 4 is looked up as "userId_4", then as "userId_401".
                        usergroup = latestUserInfo.get(userId + "_" + groups.get(nowGroup));
                    }

                    if (!CollectionUtils.isEmpty(usergroup)) {
                        groupNewName = usergroup.get("groupName");
                        groupNewStatus = usergroup.get("syncStatus");
                        groupNewId = usergroup.get("groupId");
                    } else {
                        groupNewStatus = "0";
                        groupNewId = nowGroup;
                    }

                    // status字段  1 用户状态可用，0 用户状态不可用
                    if (showDif && StringUtil.compare(groupNewStatus, syncStatus) == 0
                        && StringUtil.compare(nowGroup, groupNewId) == 0) {
                        continue;
                    }

                    // The array positions must match the field order of userStatusRowMeta, because
                    // the builder appends positionally.
                    values[0] = row.getString("user.name");
                    values[1] = row.getString("user.phone");
                    values[2] = row.getString("user.email");
                    values[3] = groupName;
                    values[4] = groupNewName;
                    values[5] = this.getSyncStatusText(syncStatus);
                    values[6] = this.getSyncStatusText(groupNewStatus);
                    result.add(values);

                }

            } catch (Exception e) {
                LOG.error("getUserLicenseGroupData :出错", e);
            }

            return result;
        }

        /**
         * The show-difference checkbox value is read here and passed down, so the row set changes
         * whenever the checkbox changes.
         */
        private DataSet buildUserStatusDataSet() {

            // 是否显示差异
            boolean showDif = (boolean) UpdateLicenseFormPlugin.this.getModel().getValue(SHOWSTATUS_DIF);

            DataSetBuilder dataSetBuilder =
                Algo.create(this.getClass().getName() + ".query").createDataSetBuilder(this.userStatusRowMeta());

            for (String[] row : queryUserStatusRows(showDif)) {
                dataSetBuilder.append(row);
            }

            return dataSetBuilder.build();
        }

        /**
         * Seven string fields in the same order as the values array. getData then reads them back
         * by name.
         */
        private RowMeta userStatusRowMeta() {
            // 构造RowMeta
            List<Field> fields = new ArrayList<>(18);

            fields.add(new Field(USER_NAME, DataType.StringType));
            fields.add(new Field(USER_PHONE, DataType.StringType));
            fields.add(new Field(USER_EMAIL, DataType.StringType));
            fields.add(new Field(GROUP_NEMA_NOW, DataType.StringType));
            fields.add(new Field(GROUP_NEMA_NEW, DataType.StringType));
            fields.add(new Field(USERSYNSTATUS_NOW, DataType.StringType));
            fields.add(new Field(USERSYNSTATUS_NEW, DataType.StringType));
            return new RowMeta(fields.toArray(new Field[0]));
        }

        /**
         * Maps current group ids to trial group ids. It serves both the trial filter and the
         * fallback match for groups whose id differs after the update.
         */
        private Map<String, String> groupIdMapping() {
            Map<String, String> map = new HashMap<>(12);
            map.put("40", "13");
            map.put("4", "401");
            map.put("5", "401");
            map.put("23", "401");
            map.put("104", "401");
            map.put("89", "401");
            map.put("25", "401");
            map.put("111", "401");
            map.put("116", "401");
            map.put("34 ", "406");
            map.put("87", "406");
            map.put("9", "412");
            return map;
        }

        /**
         * Returns the count cached by the last getData call, or 0 before any call.
         */
        public int getDataCount() {
            String userStatusSize = UpdateLicenseFormPlugin.this.getPageCache().get("userStatusSize");
            if (StringUtils.isEmpty(userStatusSize)) {
                userStatusSize = "0";
            }

            return Integer.parseInt(userStatusSize);
        }

        public int getRealCount() {
            String userStatusSize = UpdateLicenseFormPlugin.this.getPageCache().get("userStatusSize");
            if (StringUtils.isEmpty(userStatusSize)) {
                userStatusSize = "0";
            }

            return Integer.parseInt(userStatusSize);
        }
    }

    /**
     * Counts assigned users per group across every account of the tenant. Each account's cached
     * entry is a JSON map of group id to a set of integers. The sets are merged, so an integer
     * used in two accounts counts once. For example, one account's {1,2} and another's {2,3} for
     * the same group give "3".
     */
    private static Map<String, String> loadAccountLicenseCounts() {
        // 分组已分配 = 各账套该分组下已占用用户的并集大小

        Map<String, String> lics =
            LicenseCacheMrg.getCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap());

        // 获取当前租户下所有账套
        List<Account> accounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
        Map<Long, Set<Integer>> accountLicAlloc = new HashMap<>(32);
        for (Account account : accounts) {
            if (null == account) {
                continue;
            }
            // 获取当前账套已分配的许可控制信息
            String licAllocDetail = lics.get(account.getAccountId());
            // Accounts with no cached allocation are skipped, as are groups with empty sets, so
            // such groups get no entry in the result.
            if (StringUtils.isEmpty(licAllocDetail)) {
                continue;
            }
            // key 是分组ID，计数要去重
            Map<Long, Set<Integer>> result = JSON.parseObject(licAllocDetail, new TypeReference<Map<Long,
                Set<Integer>>>() {
            }, new Feature[0]);

            for (Map.Entry<Long, Set<Integer>> entry : result.entrySet()) {
                Long groupId = entry.getKey();
                Set<Integer> singleUsed = entry.getValue();

                if (CollectionUtils.isEmpty(singleUsed)) {
                    continue;
                }
                // 归集已占用
                accountLicAlloc.computeIfAbsent(groupId, (id) -> new HashSet<>()).addAll(singleUsed);
            }
        }

        Map<String, String> result = new HashMap<>(32);
        for (Map.Entry<Long, Set<Integer>> entry : accountLicAlloc.entrySet()) {
            result.put(entry.getKey().toString(), String.valueOf(entry.getValue().size()));
        }

        return result;
    }

    /**
     * Merges the current and trial detail rows into group id → table name → detail. For each group
     * it builds "assigned/total" texts for both sides and a remark, with in-memory paging. The
     * full row count is cached under size and the red remark rows under redColumn.
     */
    class LicenseAssignDifListDataProvider extends ListDataProvider {

        /**
         * These constants serve both as SQL table names and as inner map keys. loadAssignDetails
         * treats a name containing "trial" as the new side.
         */
        public static final String LICENSEDETAIL_NOW = "t_lic_licensedetail";
        public static final String LICENSEDETAIL_NEW = "t_lic_licdetail_trial";

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            // 是否显示差异
            boolean showDif = (boolean) UpdateLicenseFormPlugin.this.getModel().getValue(SHOWASSIGN_DIF);

            int total = 0;

            // 列表使用内存分页
            MainEntityType userStatusEntityType = EntityMetadataCache.getDataEntityType(ENTITY);
            DynamicObjectCollection statusDetails = new DynamicObjectCollection(userStatusEntityType, null);

            // A HashMap, so row order follows hashing rather than the SQL order of groups.
            Map<String, Map<String, Map<String, String>>> difference = new HashMap<>(10);

            loadAssignDetails(LICENSEDETAIL_NOW, difference);
            loadAssignDetails(LICENSEDETAIL_NEW, difference);

            // 红字列
            Set<Integer> redColumn = new HashSet<>(16);

            for (Map.Entry<String, Map<String, Map<String, String>>> item : difference.entrySet()) {
                String groupNameNew = null;
                String groupNameNow = null;
                String assignCountNow = null;
                String assignCountNew = null;

                long nowSumCount = 0L;
                long latestSumCount = 0L;

                DynamicObject dynamicObject = new DynamicObject(userStatusEntityType);

                String groupId = item.getKey();
                Map<String, Map<String, String>> licenseInfo = item.getValue();

                // 当前分组
                Map<String, String> nowDetail = licenseInfo.get(LICENSEDETAIL_NOW);
                if (null != nowDetail) {
                    groupNameNow = nowDetail.get("groupName");
                    // For group 16 the used amount is the SMS success sum from the message center
                    // service, or 0 when null. The total is the total count times 10000, so a
                    // total of 3 shows "n/30000".
                    if ("16".equals(groupId)) {
                        // 短信分组：已用量取短信成功发送数，总量按每单位10000条计算
                        Long successSum = ServiceFactory.getService(IMessageCenterService.class)
                            .getSmsUsingQuantitySummary().getSuccessSum();

                        Long assignCountLong = 0L;
                        if (null != successSum) {
                            assignCountLong = successSum;
                        }

                        String totalCountNow = nowDetail.get("totalCount");
                        if (!StringUtils.isBlank(totalCountNow)) {
                            nowSumCount = Long.parseLong(totalCountNow) * 10000;
                        }

                        assignCountNow = assignCountLong + "/" + nowSumCount;
                    } else {
                        String totalCountNow = nowDetail.get("totalCount");
                        if (!StringUtils.isBlank(totalCountNow)) {
                            nowSumCount = Long.parseLong(totalCountNow);
                        }

                        // Other groups show the detail's assigned count over the total. For
                        // example, 12 assigned of 20 gives "12/20", and a blank total counts as 0.
                        assignCountNow = nowDetail.get("assignCount") + "/" + nowSumCount;
                    }
                }

                // 最新分组信息
                Map<String, String> newDetail = licenseInfo.get(LICENSEDETAIL_NEW);
                if (null != newDetail) {
                    groupNameNew = newDetail.get("groupName");
                    if ("16".equals(groupId)) {
                        // 短信分组：已用量取短信成功发送数，总量按每单位10000条计算
                        Long successSum = ServiceFactory.getService(IMessageCenterService.class)
                            .getSmsUsingQuantitySummary().getSuccessSum();

                        Long assignCountNewLong = 0L;
                        if (null != successSum) {
                            assignCountNewLong = successSum;
                        }

                        String totalCountLatest = newDetail.get("totalCount");
                        if (!StringUtils.isBlank(totalCountLatest)) {
                            latestSumCount = Long.parseLong(totalCountLatest) * 10000;
                        }

                        assignCountNew = assignCountNewLong + "/" + latestSumCount;
                    } else {
                        String totalCountLatest = newDetail.get("totalCount");
                        if (!StringUtils.isBlank(totalCountLatest)) {
                            latestSumCount = Long.parseLong(totalCountLatest);
                        }

                        assignCountNew = newDetail.get("assignCount") + "/" + latestSumCount;
                    }
                }

                // 是否显示差异
                if (!showDif) {
                    ++total;
                } else {
                    // 占用情况未变化则跳过
                    if (StringUtil.compare(assignCountNow, assignCountNew) == 0) {
                        continue;
                    }
                    ++total;
                }

                // Same 1-based window as the user status provider: only rows with start < total <=
                // start + limit are returned.
                if (total <= start || total > (start + limit)) {
                    continue;
                }

                dynamicObject.set(SEQ, total);
                // A side with no detail row shows 0 instead of an assigned/total text.
                dynamicObject.set(LICENSEASSIGN_NOW, StringUtils.isEmpty(assignCountNow) ? 0 : assignCountNow);
                dynamicObject.set(LICENSEASSIGN_NEW, StringUtils.isEmpty(assignCountNew) ? 0 : assignCountNew);
                dynamicObject.set(GROUP_NAME, StringUtils.isEmpty(groupNameNow) ? groupNameNew : groupNameNow);
                // The zero-based position of the row is passed, and buildRemark adds it to
                // redColumn when the total went down.
                dynamicObject.set(LICENSEASSIGN_REMARK, buildRemark(nowSumCount, latestSumCount, total - 1, redColumn));

                statusDetails.add(dynamicObject);
            }

            UpdateLicenseFormPlugin.this.getPageCache().put("size", total + "");

            // redColumn is written only when some row is red. If none is, the list cached earlier
            // stays in the page cache.
            if (!CollectionUtils.isEmpty(redColumn)) {
                UpdateLicenseFormPlugin.this.getPageCache().put("redColumn", SerializationUtils.toJsonString(redColumn));
            }

            return statusDetails;
        }

        /**
         * Compares the totals only. Equal totals give no remark. A drop to 0 is a module removal,
         * and any other drop is a seat removal; both mark the row red. A rise from 0 is a module
         * addition, and any other rise a seat addition. For example, 20 to 0 gives a red module
         * removal, and 5 to 10 a seat addition.
         */
        private String buildRemark(long nowSumCount, long latestSumCount, int rowOffset, Set<Integer> redColumn) {
            int result = Long.compare(nowSumCount, latestSumCount);
            if (0 == result) {
                return "";
            }

            if (result > 0 && 0 == latestSumCount) {
                redColumn.add(rowOffset);
                return ResManager.loadKDString("减模", "UpdateLicenseFormPlugin_24",
                    "bos-license-formplugin", new Object[0]);
            } else if (result > 0) {
                redColumn.add(rowOffset);
                return ResManager.loadKDString("减站", "UpdateLicenseFormPlugin_25",
                    "bos-license-formplugin", new Object[0]);
            } else if (result < 0 && 0L == nowSumCount) {
                return ResManager.loadKDString("加模", "UpdateLicenseFormPlugin_22",
                    "bos-license-formplugin", new Object[0]);
            } else if (result < 0) {
                return ResManager.loadKDString("加站", "UpdateLicenseFormPlugin_23",
                    "bos-license-formplugin", new Object[0]);
            }

            return "";
        }

        /**
         * Returns the row count cached under size by the last getData call, or 0 before any call.
         */
        public int getDataCount() {
            String size = UpdateLicenseFormPlugin.this.getPageCache().get("size");
            if (StringUtils.isEmpty(size)) {
                size = "0";
            }

            return Integer.parseInt(size);
        }

        public int getRealCount() {
            String size = UpdateLicenseFormPlugin.this.getPageCache().get("size");
            if (StringUtils.isEmpty(size)) {
                size = "0";
            }

            return Integer.parseInt(size);
        }

        /**
         * Fills the difference map for one table and returns it. A null map yields a new empty map
         * that is not stored anywhere. The group filter and language join match
         * loadLicenseGroupDifs, but here rows also carry the assigned count.
         */
        private Map<String, Map<String, Map<String, String>>> loadAssignDetails(String detailTable,
            Map<String, Map<String, Map<String, String>>> difference) {
            String type;
            if (detailTable.contains("trial")) {
                type = "new";
            } else {
                type = "now";
            }

            if (difference == null) {
                return new HashMap<>(0);
            }

            // 是否为OEM版本
            boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();

            // OEM版本下需查询的分组ID
            List<Long> groupIds = new ArrayList<>(16);
            if (oemEnv) {
                groupIds = LicenseGroupUtil.getAllIsvGroupId();
                Set<String> preDeductGroups = LicenseGroupUtil.getLicenseGroup("1").keySet();
                if (!CollectionUtils.isEmpty(preDeductGroups)) {
                    for (String groupId : preDeductGroups) {
                        try {
                            groupIds.add(Long.parseLong(groupId));
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            } // 非OEM版本获取所有分组

            Map<Long, Integer> count = new HashMap<>(0);
            Map<String, String> accountAssignedCounts = new HashMap<>(0);

            String lang = getLangName();

            if ("now".equals(type)) {
                // In high-availability mode, unless amount control ignores time, assigned counts
                // for all bought groups come from the user relation engine. A group missing from
                // that result uses the table's fassignedcount instead.
                if (LicenseUtil.isHighAvailabilityMode() && !LicenseCache.isCtrlAmountIgnoreTime()) {
                    // 获取所有购买分组
                    Map<String, String> groups = LicenseGroupUtil.getHasBoughtRegLicGroup();

                    List<Long> gIds = new ArrayList<>(32);
                    if (!CollectionUtils.isEmpty(groups)) {
                        for (String id : groups.keySet()) {
                            gIds.add(Long.parseLong(id));
                        }
                    }
                    // 许可分组对应分配的总数
                    count = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(gIds);
                }
            } else {
                // 试算许可不含分组186、187时，按各账套缓存统计已分配数
                // Unless the trial details contain group 186 or 187, new-side assigned counts come
                // from the per-account cache union computed by loadAccountLicenseCounts.
                if (!hasTrialGroupData()) {
                    accountAssignedCounts = loadAccountLicenseCounts();
                }
            }

            // 获取 可用分组
            Map<String, Map<String, String>> calculateGroupName = new HashMap<>(2);
            String licenseGroupsJson = UpdateLicenseFormPlugin.this.getPageCache().get("licenseGroups");
            if (!StringUtils.isEmpty(licenseGroupsJson)) {
                // Reuses the group names cached by beforeBindData. Each row below reads the entry
                // for this call's type.
                calculateGroupName = SerializationUtils.fromJsonString(licenseGroupsJson, Map.class);
            }

            SqlBuilder detailSql = new SqlBuilder();
            detailSql.append("select a.fgroupid groupid ,a.ftotalcount totalcount,a.fassignedcount assigncount,");
            detailSql.append("b.ftype grouptype,c.fname groupname,a.fid licenseid from ");
            detailSql.append(detailTable);
            detailSql.append(
                " a inner join t_lic_group  b on a.fgroupid = b.fid join t_lic_group_l c on b.fid = c.fid and ");
            detailSql.append(String.format(" c.flocaleid  = '%s' ", lang));

            // OEM版本仅获取指定分组
            if (oemEnv && !CollectionUtils.isEmpty(groupIds)) {
                detailSql.append(" WHERE ");
                detailSql.appendIn(" a.fgroupid ", groupIds.toArray());
            } // 非OEM版本获取所有分组

            detailSql.append("order by grouptype,groupid");

            try (DataSet dataSet = DB.queryDataSet("select_licenseInfo" + detailTable, DBRoute.base, detailSql)) {
                if (null == dataSet || dataSet.isEmpty()) {
                    return difference;
                }
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Map<String, String> detail = new HashMap<>(5);
                    String groupId = row.getString("groupid");
                    String totalCount = row.getString("totalcount");
                    String assignedCount = "";
                    if ("now".equals(type)) {
                        // Current-side counts from the engine take priority. Otherwise the stored
                        // assigned count from the row is used.
                        Integer engineCount = count.get(Long.parseLong(groupId));

                        // 优先取分配数统计结果
                        assignedCount = (null == engineCount) ? row.getString("assigncount") : engineCount + "";
                    } else {
                        assignedCount = accountAssignedCounts.get(groupId);
                        assignedCount = (StringUtils.isEmpty(assignedCount)) ? row.getString("assigncount") : assignedCount;

                        // The new-side assigned count is capped at the total. For example, 25
                        // assigned with a total of 20 is shown as 20.
                        if (StringUtils.isNotEmpty(assignedCount) && Integer.parseInt(assignedCount) > Integer.parseInt(totalCount)) {
                            assignedCount = totalCount;
                        }
                    }
                    String grouptype = row.getString("grouptype");

                    String groupName = calculateGroupName.get(type).get(groupId);

                    groupName = (StringUtils.isEmpty(groupName)) ? row.getString("groupname") : groupName;

                    detail.put("groupId", groupId);
                    detail.put("totalCount", totalCount);
                    detail.put("assignCount", assignedCount);
                    detail.put("groupType", grouptype);
                    detail.put("groupName", groupName);

                    // Each group gets one inner map, and each table writes its own entry, so the
                    // current and trial details for the same group sit side by side.
                    difference
                        .computeIfAbsent(groupId, (id) -> new HashMap<>(2))
                        .put(detailTable, detail);
                }
            } catch (Exception e) {
                LOG.error("查找分组详情出错", e);
            }

            return difference;
        }
    }

    /**
     * True as soon as one trial detail row exists for group 186 or 187.
     */
    private boolean hasTrialGroupData() {
        return DB.query(DBRoute.base, "select fid from t_lic_licdetail_trial where fgroupid in (186,187)",
            ResultSet::next);
    }

    /**
     * Sets button and checkbox visibility for each tab and records its index as pageCount. Picking
     * a tab directly therefore keeps Next and Previous in step with the visible tab.
     */
    private void registerTabListener() {
        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                switch (tabSelectEvent.getTabKey()) {
                    case "lic_groupdif":
                        // 第一页 显示下一步按钮
                        getView().setVisible(true, new String[] {NEXT_PAGE, BTN_CANCEL});
                        // 隐藏更新和上一步
                        getView().setVisible(false, new String[] {CLOSE_BUTTON, CONFIRM_UPDATE, LAST_PAGE, SHOWASSIGN_DIF, SHOWSTATUS_DIF});

                        getPageCache().put("pageCount", "0");
                        break;
                    case "lic_assigndif":
                        // 第二页 显示下一步和上一步
                        getView().setVisible(true, new String[] {NEXT_PAGE, BTN_CANCEL, LAST_PAGE, SHOWASSIGN_DIF});
                        getView().setVisible(false, new String[] {CLOSE_BUTTON, CONFIRM_UPDATE, SHOWSTATUS_DIF});
                        getPageCache().put("pageCount", "1");
                        break;
                    case "lic_userstatusdif":
                        // 第三页 显示上一步和确定更新
                        getView().setVisible(true, new String[] {BTN_CANCEL, LAST_PAGE, CONFIRM_UPDATE, SHOWSTATUS_DIF});
                        getView().setVisible(false, new String[] {NEXT_PAGE, CLOSE_BUTTON, SHOWASSIGN_DIF});
                        getPageCache().put("pageCount", "2");
                        break;
                    case "lic_updateresult":
                        // 第四页 显示关闭
                        getView().setVisible(true, new String[] {CLOSE_BUTTON});
                        getView().setVisible(false, new String[] {NEXT_PAGE, CONFIRM_UPDATE, BTN_CANCEL, LAST_PAGE, SHOWASSIGN_DIF, SHOWSTATUS_DIF});
                        getPageCache().put("pageCount", "3");
                        break;
                    default:
                        break;
                }

            }
        });
    }

    private void initFilterContainer() {
        FilterContainer filter = this.getControl(FILTER_CONTAINER);
        filter.setBillFormId(ENTITY);
        filter.setEntityId(ENTITY);

        filter.setSearchFields(Arrays.asList(USER_NAME, USER_PHONE, GROUP_NAME));
        // On search, the quick-filter values become a filter expression cached as searchFilter.
        // The user status list then goes back to page 1 and reloads through its provider.
        filter.addSearchClickListener(new SearchClickListener() {
            public void click(SearchClickEvent searchClickEvent) {
                // Each fastfilter entry holds FieldName and Value lists, which buildFilterSql
                // turns into one parenthesised condition.
                List<Map<String, List<Object>>> fastFilterInfo =
                    (List<Map<String, List<Object>>>) searchClickEvent.getFilterValues().get("fastfilter");
                // 过滤 解析
                getPageCache().put("searchFilter", buildFilterSql(fastFilterInfo));
                BillList billList = UpdateLicenseFormPlugin.this.getControl("billlistap_userstatus");
                billList.setPageIndex(1);
                billList.refresh();
            }
        });
    }

    private void initAssignDifList() {
        // 初始化表头
        String[][] LicenseAssignDifArrays = {{ResManager.loadKDString("序号", "UpdateLicenseFormPlugin_1",
            "bos-license-formplugin", new Object[0]), SEQ},
            {ResManager.loadKDString("许可分组", "UpdateLicenseFormPlugin_2",
                "bos-license-formplugin", new Object[0]), GROUP_NAME},
            {ResManager.loadKDString("更新前占用情况", "UpdateLicenseFormPlugin_3",
                "bos-license-formplugin", new Object[0]), LICENSEASSIGN_NOW},
            {ResManager.loadKDString("更新后占用情况", "UpdateLicenseFormPlugin_4",
                "bos-license-formplugin", new Object[0]), LICENSEASSIGN_NEW},
            {ResManager.loadKDString("备注", "UpdateLicenseFormPlugin_21",
                "bos-license-formplugin", new Object[0]),
                LICENSEASSIGN_REMARK}};

        BillList billList = this.getControl("billlistap_assign");
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
                List<ListColumn> listColumnList = beforeCreateListColumnsArgs.getListColumns();
                for (String[] columnInfo : LicenseAssignDifArrays) {
                    listColumnList.add(createListColumn(columnInfo));
                }
            }
        });

        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                // A new provider is supplied whenever the list asks for one. It keeps no state of
                // its own between calls; everything lives in the page cache.
                beforeCreateListDataProviderArgs.setListDataProvider(new LicenseAssignDifListDataProvider());
            }
        });
    }

    private void initUserStatusDifList() {
        // 初始化表头
        String[][] LicenseUserStatusDifArrays = {{ResManager.loadKDString("序号", "UpdateLicenseFormPlugin_1",
            "bos-license-formplugin", new Object[0]), SEQ},
            {ResManager.loadKDString("姓名", "UpdateLicenseFormPlugin_6",
                "bos-license-formplugin", new Object[0]), USER_NAME},
            {ResManager.loadKDString("手机", "UpdateLicenseFormPlugin_7",
                "bos-license-formplugin", new Object[0]), USER_PHONE},
            {ResManager.loadKDString("邮箱", "UpdateLicenseFormPlugin_8",
                "bos-license-formplugin", new Object[0]), USER_EMAIL},
            {ResManager.loadKDString("更新前许可分组", "UpdateLicenseFormPlugin_9",
                "bos-license-formplugin", new Object[0]), GROUP_NEMA_NOW},
            {ResManager.loadKDString("更新后许可分组", "UpdateLicenseFormPlugin_10",
                "bos-license-formplugin", new Object[0]), GROUP_NEMA_NEW},
            {ResManager.loadKDString("更新前使用状态", "UpdateLicenseFormPlugin_11",
                "bos-license-formplugin", new Object[0]), USERSYNSTATUS_NOW},
            {ResManager.loadKDString("更新后使用状态", "UpdateLicenseFormPlugin_12",
                "bos-license-formplugin", new Object[0]), USERSYNSTATUS_NEW}};

        BillList billList = this.getControl("billlistap_userstatus");
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
                List<ListColumn> listColumnList = beforeCreateListColumnsArgs.getListColumns();
                for (String[] columnInfo : LicenseUserStatusDifArrays) {
                    listColumnList.add(createListColumn(columnInfo));
                }
            }
        });

        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                beforeCreateListDataProviderArgs.setListDataProvider(new UserStatusDifListDataProvider());
            }
        });
    }

    /**
     * Counts every row of t_lic_userlicensegroup on each call. It runs in afterBindData, in
     * switchTab for tab 2, and in every queryUserStatusRows call.
     */
    private boolean isUserStatusOverLimit() {
        int userStatusCount = DB.query(DBRoute.base, "select count(1) userStatusCount from t_lic_userlicensegroup",
            resultSet -> resultSet.next() ? resultSet.getInt("userStatusCount") : 0);

        return userStatusCount > LARGE_COUNT_THRESHOLD;
    }

    /**
     * Values within one filter are joined with OR across every expanded field, and separate
     * filters are joined with AND. For example, group_name with value ab gives "(group_name_now
     * like '%ab%' or group_name_new like '%ab%' )".
     */
    private String buildFilterSql(List<Map<String, List<Object>>> fastFilterInfo) {
        if (CollectionUtils.isEmpty(fastFilterInfo)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (Map<String, List<Object>> filter : fastFilterInfo) {
            // 字段名展开为列表中的实际字段（许可分组对应更新前后两列）
            List<Object> name = filter.get("FieldName");
            List<String> fieldNames = this.expandFieldNames(name);

            List<Object> values = filter.get("Value");
            sb.append("(");
            for (String fieldName : fieldNames) {
                for (Object value : values) {
                    String fv = escapeLiteral(String.valueOf(value));
                    sb.append(fieldName).append(" like ").append("'%").append(fv).append("%'").append(" or ");
                }
            }
            int length = sb.length();
            // Removes the last "or " of this group. The final delete below removes the trailing
            // "and ".
            sb.delete(length - 3, length);
            sb.append(") and ");
        }
        int length = sb.length();
        sb.delete(length - 4, length);
        return sb.toString();
    }

    /**
     * Doubles single quotes so a value stays inside its quoted literal, for example O'Neil becomes
     * O''Neil.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    private List<String> expandFieldNames(List<Object> name) {
        if (CollectionUtils.isEmpty(name)) {
            return new ArrayList<>(0);
        }

        List<String> fieldNames = new ArrayList<>(name.size() * 2);
        for (Object fieldName : name) {
            fieldNames.addAll(mapFieldToColumns(String.valueOf(fieldName)));
        }

        return fieldNames;
    }

    /**
     * A group name search covers both the before and after group columns. Field names not listed
     * here expand to nothing.
     */
    private List<String> mapFieldToColumns(String fieldName) {
        List<String> fields = new ArrayList<>(2);
        switch (fieldName) {
            case "group_name":
                fields.add(GROUP_NEMA_NOW);
                fields.add(GROUP_NEMA_NEW);
                break;
            case "user_phone":
                fields.add(USER_PHONE);
                break;
            case "user_name":
                fields.add(USER_NAME);
                break;
            default:
                break;
        }

        return fields;
    }

    private ListColumn createListColumn(String[] columnInfo) {
        ListColumn column = new ListColumn();
        column.setCaption(new LocaleString(columnInfo[0]));
        column.setClassName("className");
        column.setFieldName(columnInfo[1]);
        // Column keys get a "key" prefix while the field and list field keys stay the plain entity
        // field name.
        column.setKey("key" + columnInfo[1]);
        // 仅序号列居中
        if (SEQ.equals(columnInfo[1])) {
            column.setTextAlign("center");
        } else {
            column.setTextAlign("left");
        }
        column.setWidth(new LocaleString("12%"));
        column.setParentViewKey("gridview");
        column.setListFieldKey(columnInfo[1]);
        column.setSeq(2);
        column.setVisible(11);
        // Only the group name column carries an ascending sort marker.
        if (columnInfo[1].equals(GROUP_NAME)) {
            column.setOrder(SortType.ASC.toString());
        }

        return column;
    }

    /**
     * Backs up when the user asked, or when live license data exists without a type '0' snapshot.
     * For example, a direct update of existing data with no snapshot still backs up first.
     */
    private void backUpIfNeeded(boolean backUp) {
        if ((!this.isLicenseTableEmpty() && this.isSnapshotTableEmpty()) || backUp) {
            LicenseSnapshotEngine.backUp();
        }
    }

    private void switchTab(int target) {
        // Indexes outside 0 to 3 are ignored, so Previous on the first tab and Next on the last do
        // nothing.
        if (target >= TAB_KEYS.size() || target < 0) {
            return;
        }
        // 用户状态数据量较大时提示
        if (2 == target) {
            // Before the user status tab opens in large-data mode, a tip shown for 10000 ms
            // explains that a before-update group must be chosen to see rows.
            if (isUserStatusOverLimit()) {
                getView().showTipNotification(ResManager.loadKDString("检测出用户状态对比数据量较大，可通过左上方切换【更新前许可分组】查看用户状态的变更明细。",
                    "UpdateLicenseFormPlugin_57",
                    "bos-license-formplugin", new Object[0]), 10000);
            }
        }

        ((Tab) this.getControl(TAB)).activeTab(TAB_KEYS.get(target));
        // Stored here as well as by the tab listener, so pageCount is correct even before the tab
        // select event arrives.
        getPageCache().put("pageCount", target + "");
    }

    /**
     * One license card. groupInfo is a LinkedHashMap, so group lines keep the order in which rows
     * were read. Each key is the group label with any count, and each value is its date range.
     */
    static class LicenseGroupDif {

        private String licenseName;
        private String leaseDate;
        private Map<String, String> groupInfo = new LinkedHashMap<>(16);

        public String getLicenseName() {
            return licenseName;
        }

        public void setLicenseName(String licenseName) {
            this.licenseName = licenseName;
        }

        public String getLeaseDate() {
            return leaseDate;
        }

        public void setLeaseDate(String leaseDate) {
            this.leaseDate = leaseDate;
        }

        public Map<String, String> getGroupInfo() {
            return groupInfo;
        }

        public void setGroupInfo(Map<String, String> groupInfo) {
            this.groupInfo = groupInfo;
        }
    }

}
