/*
 * Drives a list page of license groups: it supplies its own list columns and a data provider that
 * queries license detail rows by SQL, replaces some counts with live figures, then sorts and pages
 * them; it also fills a card entry of licenses plus side entries of modules and legal-person
 * assignments. A JSON map kept in the page cache under "filters" is the shared state: a card click
 * stores a license filter, quick search stores a search filter, and refresh clears both. Both the
 * list provider and the Excel export replay every stored expression against their DataSet. The
 * provider writes the row total to the page cache key "size", which its count methods read back,
 * and records legal-person over-assignments that afterBindData reports. Toolbar operations are
 * handled after they run, gated on administrator rights, and lead to export, legal-person
 * configuration or form configuration.
 */
package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.attachment.DisposableUrlParam;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.message.api.IMessageCenterService;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @title: LicenseDetailListPlugin 许可文件信息
 */
public class LicenseDetailListPlugin extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(LicenseDetailListPlugin.class);

    /**
     * 字段
     */
    public final static String PRODNAME = "prodname";
    public final static String GROUPNUMBER = "groupnumber";
    public final static String GROUPNAME = "groupname";
    public final static String GROUPDES = "groupdes";
    /**
     * The three count keys equal the SQL column aliases in both queries, so
     * row.getInteger(TOTALCOUNT) reads the aliased query column directly and the same key then
     * names the lic_license field; renaming one of them means changing the queries as well.
     */
    public final static String TOTALCOUNT = "totalcountlist";
    public final static String ASSIGNEDCOUNT = "assignedcountlist";
    public final static String REMAINCOUNT = "remaincountlist";
    public final static String LICENSETYPE = "licensetype";
    /**
     * LEGALASSIGNEDCOUNT is likewise the alias of the summed t_lic_legalassign amount, which only
     * the queries built with legal-person assignment enabled select.
     */
    public final static String LEGALASSIGNEDCOUNT = "legalassignedcount";
    public final static String LEGALREMAINCOUNT = "legalremaincount";
    public final static String LEGALPERSONASSIGN = "legalpersonassign";
    public final static String TABPAGE_ASSIGN = "tabpage_assign";
    public final static String LEGALPERSONENTRY = "legalpersonentry";
    /**
     * Unlike the count keys, the date keys differ from the query aliases begindate and enddate, so
     * the builders read those columns by their alias and store the values under these keys.
     */
    public final static String BEGINDATE = "begindate_visible";
    public final static String ENDDATE = "enddate_visible";
    /**
     * Serves both as the key of the license filter in the cached filter map and as the DataSet
     * column name (alias of a.fid, the license id) inside that filter's expression.
     */
    public final static String DETAILID = "detailid";

    /**
     * 存放超额分配的分组名称
     */
    private Map<String, String> overAssignedGroups = new HashMap<>(16);

    /**
     * 模块名称，为了国际化
     */
    private static final String LIC_MODULE = "lic_module";

    /**
     * 表示不限数量的许可总数
     */
    private static final String UNLIMITED_COUNT = "999999";

    /**
     * Next sheet row for the export; nextRowIndex hands out the current value and advances it, so
     * the header takes row 0 and data rows follow in order.
     */
    private int rowIndex = 00;

    public int getIndex() {
        return this.rowIndex;
    }

    /**
     * @description 用于生成从0开始的行数
     * @param: [num]
     * @return: void
     */
    public void setIndex(int num) {
        this.rowIndex = num;
    }

    /**
     * Define the excel column
     */
    private String[][] columnDefs =

            {{ResManager.loadKDString("分组简码", "LicenseDetailListPlugin_0", "bos-license-formplugin", new Object[0]), GROUPNUMBER},
                    {ResManager.loadKDString("分组名称", "LicenseDetailListPlugin_1", "bos-license-formplugin", new Object[0]), GROUPNAME},
                    {ResManager.loadKDString("产品名称", "LicenseDetailListPlugin_12", "bos-license-formplugin", new Object[0]), PRODNAME},
                    {ResManager.loadKDString("分组描述", "LicenseDetailListPlugin_23", "bos-license-formplugin", new Object[0]), GROUPDES},
                    {ResManager.loadKDString("许可数量", "LicenseDetailListPlugin_3", "bos-license-formplugin", new Object[0]), TOTALCOUNT},
                    {ResManager.loadKDString("已占许可量", "LicenseDetailListPlugin_4", "bos-license-formplugin", new Object[0]), ASSIGNEDCOUNT},
                    {ResManager.loadKDString("剩余许可量", "LicenseDetailListPlugin_5", "bos-license-formplugin", new Object[0]), REMAINCOUNT},
                    {ResManager.loadKDString("许可文件类型", "LicenseDetailListPlugin_6", "bos-license-formplugin", new Object[0]), LICENSETYPE},
                    {ResManager.loadKDString("许可已分配数量", "LicenseDetailListPlugin_13", "bos-license-formplugin", new Object[0]), LEGALASSIGNEDCOUNT},
                    {ResManager.loadKDString("许可剩余可分配数量", "LicenseDetailListPlugin_14", "bos-license-formplugin", new Object[0]), LEGALREMAINCOUNT},
                    {ResManager.loadKDString("租赁起始时间", "LicenseDetailListPlugin_18", "bos-license-formplugin", new Object[0])
                            , BEGINDATE},
                    {ResManager.loadKDString("租赁结束时间", "LicenseDetailListPlugin_19", "bos-license-formplugin", new Object[0])
                            , ENDDATE}};

    /**
     * Hooks the license card entry and the module grid. The map of localized module names is
     * loaded once here and captured by the package-data listener, which reuses it for every module
     * row it packages.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        CardEntry control = this.getControl("license");
        // 取出系统内所有的模块名称，为了国际化
        Map<String, String> allLicenseModuleName = LicenseModuleUtil.getAllLicenseModuleName();
        // Single and double clicks on a license card do the same thing: they narrow the group list
        // to that license.
        control.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                onEntryRowClick(evt);
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                onEntryRowClick(evt);
            }
        });
        EntryGrid entryGrid = this.getControl("modulesentry");
        // 模块列表的模块名称实现国际化
        entryGrid.addPackageDataListener(new Consumer<PackageDataEvent>() {
            @Override
            public void accept(PackageDataEvent packageDataEvent) {
                DynamicObject rowData = packageDataEvent.getRowData();
                String moduleNum;
                // Rows without a module, or whose module number has no entry in the localized map,
                // keep the name that was already packaged.
                if (null == rowData || null == rowData.getString("module")) {
                    return;
                }
                moduleNum = rowData.getString("module.number");
                String moduleName = allLicenseModuleName.get(moduleNum);
                if (StringUtils.isBlank(moduleName)) {
                    return;
                }
                rowData.set("module_name", moduleName);
            }
        });

    }

    /**
     * 点击行根据选择的产品过滤
     *
     * @param evt 事件
     */
    private void onEntryRowClick(RowClickEvent evt) {
        // The clicked row index selects the card's data entity; its license_detail value is the
        // license fid that loadCardEntries stored in that row.
        int row = evt.getRow();
        CardEntry source = (CardEntry) evt.getSource();
        String detailId = (String) source.getEntryData().getDataEntitys()[row].get("license_detail");
        String filters = this.getView().getPageCache().get("filters");
        Map<String, String> filtersMap = null;
        if (StringUtils.isEmpty(filters)) {
            filtersMap = new HashMap<>(10);
        } else {
            // Filters already cached are kept, so a quick-search filter stays active alongside the
            // license filter; only the detailid key is overwritten on each click.
            filtersMap = JSON.parseObject(filters, Map.class);
        }
        // The stored value is a DataSet filter expression: for license fid 123 the entry becomes
        // detailid -> "detailid=123", which getData and getLicDetailInfo apply to their query
        // results.
        filtersMap.put(DETAILID, DETAILID + "=" + detailId);
        this.getView().getPageCache().put("filters", JSON.toJSONString(filtersMap));
        //添加缓存，导出的时候使用
        this.getView().getPageCache().put("detailid", detailId);
        BillList billList = this.getControl("billlistap");
        // The selection is cleared before the refresh so a group row of the previous license does
        // not stay selected; the module and legal-person entries are emptied afterwards because
        // they showed data of that earlier selection.
        billList.setClearSelection(true);
        billList.refresh();
        // 清空已选中行，且重新刷新列表后，清空模块，否则一直都存在。
        this.getModel().deleteEntryData("modulesentry");
        if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
            // 清空法人公司分配信息录入表中的数据
            this.getModel().deleteEntryData("legalpersonentry");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The legal-person configuration dialog is opened with the "refresh" action id, so the
        // list reloads and shows the changed legal-person counts after that dialog closes.
        String actionId = closedCallBackEvent.getActionId();
        // 弹窗关闭后，再次加载数据
        if ("refresh".equals(actionId)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * 开发服务融合版表单设置
     */
    private void showStddevCfgForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("lic_stddevcfg");
        listShowParameter.setFormId("lic_stddevcfglist");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id is the list's own page id plus the form id, so it is the same value every
        // time the button is used from this page.
        listShowParameter.setPageId(this.getView().getPageId() + "lic_stddevcfg");

        this.getView().showForm(listShowParameter);
    }

    /**
     * 导出excel
     */
    private void exportExcel() {
        // Builds the export with the streaming POI workbook: a grey header row, then one row per
        // group taken from getLicDetailInfo; the workbook is uploaded and the client is told to
        // download the returned URL.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet("sheet1");
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Header
        SXSSFRow row = sheet.createRow(nextRowIndex());

        // The legal-person condition is computed once so that the header loop and the data loop
        // skip exactly the same definitions and the header and data columns stay aligned.
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        long currUserId = RequestContext.get().getCurrUserId();
        boolean currIsAdmin = PermissionServiceHelper.isAdminUser(currUserId, "10");

        // i walks the column definitions while j counts the cells written, so skipped definitions
        // leave no gaps. Example: with legal columns hidden, definitions 0 to 7 fill cells 0 to 7
        // and definitions 10 and 11 (the two dates) fill cells 8 and 9.
        for (int i = 0, j = 0; i < columnDefs.length; i++) {
            if (!enableLegalPersonAssign || !currIsAdmin) {
                // 不启用法人公司分配或者当前用户不是系统管理员时，不导出法人公司已分配、法人公司剩余数量列
                if (i == 8 || i == 9 || i == 12) {
                    continue;
                }
            }
            // Each header column's width comes from the caption's byte length in the default
            // charset: with UTF-8 a four-character Chinese caption is 12 bytes, giving 12 * 2 *
            // 160 = 3840 width units.
            SXSSFCell cell = row.createCell(j++);
            cell.setCellStyle(style);
            cell.setCellValue(columnDefs[i][0]);
            // 按表头字节长度设置列宽
            sheet.setColumnWidth(j - 1, columnDefs[i][0].getBytes().length * 2 * 160);
        }

        // Data
        DynamicObjectCollection cols = this.getLicDetailInfo();

        // Data rows use the same skipping rule as the header and carry no style; every value is
        // written through getString, so counts and dates land in the sheet as text.
        for (Iterator<DynamicObject> iterator = cols.iterator(); iterator.hasNext(); ) {
            DynamicObject dataRow = iterator.next();
            row = sheet.createRow(nextRowIndex());
            for (int i = 0, j = 0; i < columnDefs.length; i++) {
                if (!enableLegalPersonAssign || !currIsAdmin) {
                    // 不启用法人公司分配或者当前用户不是系统管理员时，不导出法人公司已分配、法人公司剩余数量列
                    if (i == 8 || i == 9 || i == 12) {
                        continue;
                    }
                }
                SXSSFCell cell = row.createCell(j++);
                String value;
                // Definitions 10 and 11 are the two date columns; they are read by literal field
                // names that equal BEGINDATE and ENDDATE.
                if (i == 10) {
                    value = dataRow.getString("begindate_visible");
                } else if (i == 11) {
                    value = dataRow.getString("enddate_visible");
                } else {
                    value = dataRow.getString(columnDefs[i][1]);
                }
                cell.setCellValue(value);
            }
        }

        try {
            // Failures during upload or in the download action are logged and shown as an error;
            // the workbook's temporary files are removed either way.
            String saveFile = this.uploadExcel(workbook);
            IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
            iClientViewProxy.addAction("download", saveFile);
        } catch (Exception e) {
            log.error("LicenseDetailListPlugin.exportExcel : e = " + e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败。", "LicenseDetailListPlugin_56", "bos-license-formplugin", new Object[0]));
        } finally {
            workbook.dispose();
        }
    }

    /**
     * Post-increment on the shared row counter: returns the current row number and stores the next
     * one for the following call.
     */
    private int nextRowIndex() {
        int rowindex = getIndex();
        this.setIndex((rowindex + 1));
        return rowindex;
    }

    /**
     * Builds the full, unpaged group list for the export. It runs its own SQL, which also selects
     * product name, software name and license type, replays the cached filters, applies the same
     * count overrides as the list, and turns each row into a lic_license object with translated
     * group type, license type label and unlimited end dates.
     */
    public DynamicObjectCollection getLicDetailInfo() {
        DynamicObjectCollection cols = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("lic_license"), null);
        StringBuilder sql = new StringBuilder();
        String pageCache = this.getView().getPageCache().get("filters");
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (enableLegalPersonAssign) {
            // With legal-person assignment on, t_lic_legalassign rows are left-joined per group
            // and summed into legalassignedcount, so the query groups by every other selected
            // column. The localized name tables are joined on the JVM default locale.
            sql.append(" SELECT DISTINCT g.fname softwarename,a.fid detailid,f.fid id, a.fgroupid groupid, pl.fname prodname,g.fproductversion prodversion,a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.fgroupdes groupdes,f.ftype type,a.fbegindate begindate,a.fenddate enddate, ")
                    .append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype,sum(d.fassignednum) legalassignedcount ")
                    .append(" from t_lic_licensedetail a ")
                    .append(" INNER JOIN t_lic_license g on g.fid = a.fid ")
                    .append(" INNER JOIN t_lic_group f on f.fid = a.fgroupid ")
                    .append(" LEFT JOIN t_lic_legalassign d on f.fid = d.fgroupid ")
                    .append(" INNER JOIN t_lic_group_l e on e.fid = a.fgroupid and ")
                    .append(String.format(" e.flocaleid = '%s' ", Locale.getDefault().toString()))
                    .append(" left outer join t_lic_isvprod p on p.fid = g.fprodid ")
                    .append(" left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ")
                    .append(String.format(" pl.flocaleid = '%s' ", Locale.getDefault().toString()))
                    .append(" group by g.fname,a.fid,f.fid,a.fgroupid,pl.fname,g.fproductversion,a.fgroupid,f.fnumber,e.fname,f.fgroupdes ,f.ftype,a.ftotalcount,a.fassignedcount,a.fremaincount,g.ftype,a.fbegindate,a.fenddate");
        } else {
            // Without legal-person assignment there is no aggregate and no GROUP BY; DISTINCT
            // alone removes rows duplicated by the joins.
            sql.append(" SELECT DISTINCT g.fname softwarename,a.fid detailid,f.fid id, a.fgroupid groupid, pl.fname prodname,g.fproductversion prodversion,a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.fgroupdes groupdes,f.ftype type,a.fbegindate begindate,a.fenddate enddate,")
                    .append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype ")
                    .append(" from t_lic_licensedetail a ")
                    .append(" INNER JOIN t_lic_license g on g.fid = a.fid ")
                    .append(" INNER JOIN t_lic_group f on f.fid = a.fgroupid ")
                    .append(" INNER JOIN t_lic_group_l e on e.fid = a.fgroupid and ")
                    .append(String.format(" e.flocaleid = '%s' ", Locale.getDefault().toString()))
                    .append(" left outer join t_lic_isvprod p on p.fid = g.fprodid ")
                    .append(" left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ")
                    .append(String.format(" pl.flocaleid = '%s' ", Locale.getDefault().toString()));
        }
        // Maps group id to localized group name; a translation found here replaces the name read
        // from t_lic_group_l.
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        List<Map<String, Object>> data = new ArrayList<>(10);
        DataSet ds = null;
        // 是否为高可用模式
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        // Empty by default, so every lookup below yields null and the stored assigned and
        // remaining counts stand unless the branch below fills this map.
        Map<Long, Integer> allocatedCounts = new HashMap<>(0);
        // 高可用模式下，按已购买的注册用户分组统计已分配数量
        if (highAvailabilityMode && !LicenseCache.isCtrlAmountIgnoreTime() && !Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType())) {
            // Reached only in high-availability mode when control-amount-ignore-time is off and
            // the public tenant type does not parse as true. Only group ids of the purchased
            // registered-user map are counted, and each key is parsed as a long.
            Map<String, Boolean> hasBoughtregLicGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
            List<Long> allGroupId = new ArrayList<>(32);
            if (!CollectionUtils.isEmpty(hasBoughtregLicGroup)) {
                for (String groupIdTemp : hasBoughtregLicGroup.keySet()) {
                    allGroupId.add(Long.parseLong(groupIdTemp));
                }
            }
            // Per group id, the allocation count that later replaces assignedcountlist from the
            // detail table.
            allocatedCounts = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(allGroupId);
        }
        try {
            ds = DB.queryDataSet("export_license_detail", DBRoute.basedata, sql.toString());
            // An empty entry or the literal "[]" means no filters; otherwise each stored
            // expression (license filter and/or search filter) is applied in turn, so they combine
            // like AND.
            if (StringUtils.isNotEmpty(pageCache) && !"[]".equals(pageCache)) {
                Map map = JSON.parseObject(pageCache, Map.class);
                // 根据页面缓存的筛选条件，再次过滤ds的值
                for (Object filterExpression : map.values()) {
                    ds = ds.filter(filterExpression.toString());
                }
            }
            // Localized group descriptions for the current product version; a non-blank entry
            // overrides the groupdes column.
            Map<String, String> licenseGroupDes = LicenseGroupUtil.getLicenseGroupDes(LicenseServiceHelper.getProductVersion());
            for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext(); ) {
                Row row = iterator.next();
                Map<String, Object> temp = new HashMap<>(16);
                String groupId = row.getString("groupid");
                // 设置产品名称
                String softwareName = row.getString("softwarename");
                String prodName = row.getString("prodname");
                // The license's software name wins over the product name from t_lic_isvprod_l; a
                // name containing one fixed product substring is shown as a fixed localized label
                // instead.
                if (StringUtils.isNotEmpty(softwareName)) {
                    if (softwareName.contains("kingdee eas nextcloud")) {
                        prodName = ResManager.loadKDString("金蝶AI", "LicenseDetailListPlugin_26", "bos-license-formplugin", new Object[0]);
                    } else {
                        prodName = softwareName;
                    }
                }
                temp.put(PRODNAME, prodName);
                // 设置分组简码
                temp.put(GROUPNUMBER, row.getString("groupnumber"));
                // 设置分组名称国际化
                if (licenseGroup.containsKey(groupId)) {
                    temp.put(GROUPNAME, licenseGroup.get(groupId));
                } else {
                    temp.put(GROUPNAME, row.getString("groupname"));
                }
                // 设置分组描述
                String groupdes = row.getString("groupdes");
                String tempGroupDes = licenseGroupDes.get(groupId);
                if (!StringUtils.isBlank(tempGroupDes)) {
                    groupdes = tempGroupDes;
                }
                // With no description at all, the group's type code is stored, which
                // translateGroupType later turns into a label.
                temp.put(GROUPDES, StringUtils.isEmpty(groupdes) ? row.getString("type") : groupdes);
                Integer totalCount = row.getInteger(TOTALCOUNT);
                temp.put(TOTALCOUNT, totalCount);
                Integer assignedCount = row.getInteger(ASSIGNEDCOUNT);
                // groupid comes from a.fgroupid and must parse as a long; otherwise the exception
                // ends the loop in the outer catch.
                Integer assignedNumberTemp = allocatedCounts.get(Long.parseLong(groupId));
                Integer remainCount = row.getInteger(REMAINCOUNT);
                // 高可用模式下，已占数量取按分组统计的分配数
                if (highAvailabilityMode && null != assignedNumberTemp) {
                    // Example: total 100 with 120 allocated users gives assigned 120 and remaining
                    // -20, which is clamped to 0 further down.
                    assignedCount = assignedNumberTemp;
                    remainCount = totalCount - assignedNumberTemp;
                }
                temp.put(ASSIGNEDCOUNT, assignedCount);
                if (enableLegalPersonAssign) {
                    int legalAssignedCount = 0;
                    Integer integerTemp = row.getInteger(LEGALASSIGNEDCOUNT);
                    if (null != integerTemp) {
                        legalAssignedCount = integerTemp;
                    }
                    temp.put(LEGALASSIGNEDCOUNT, legalAssignedCount);
                    // Legal-person remaining is total minus the summed legal assignments; for
                    // group "16" only this remainder is multiplied by 10000, e.g. total 5 and
                    // legal assigned 2 give 3 * 10000 = 30000.
                    int legalRemainCount = row.getInteger("totalcountlist") - legalAssignedCount;
                    if (groupId.equals("16")) {//sms
                        temp.put(LEGALREMAINCOUNT, legalRemainCount * 10000);
                    } else {
                        temp.put(LEGALREMAINCOUNT, legalRemainCount);
                    }
                }

                // Remaining counts never go below zero in the output; a negative value after the
                // override becomes 0.
                if (remainCount < 0) {
                    remainCount = 0;
                }
                temp.put(REMAINCOUNT, remainCount);
                temp.put(LICENSETYPE, row.getString(LICENSETYPE));
                temp.put(BEGINDATE, row.getDate("begindate"));
                temp.put(ENDDATE, row.getDate("enddate"));
                temp.put("id", row.getString("id"));
                // Group "16" is counted in messages: its total is multiplied by 10000 and its used
                // count is the success sum of the SMS usage summary, with null read as 0. Example:
                // total 3 and 12000 successful sends give total 30000 and remaining 18000; more
                // sends than total clamp remaining to 0.
                if (groupId.equals("16")) {
                    // The total is reparsed as a long so the multiplication by 10000 is done in
                    // long arithmetic.
                    long totalCountSms = Long.parseLong(String.valueOf(temp.get(TOTALCOUNT))) * 10_000;
                    temp.put(TOTALCOUNT, totalCountSms);
                    Long successSum = ServiceFactory.getService(IMessageCenterService.class)
                            .getSmsUsingQuantitySummary().getSuccessSum();
                    Long assignedCountSms = 0L;
                    if (null != successSum) {
                        assignedCountSms = successSum;
                    }
                    temp.put(ASSIGNEDCOUNT, assignedCountSms);
                    Long remainCountSms = totalCountSms - assignedCountSms;
                    if (remainCountSms < 0) {
                        remainCountSms = 0L;
                    }
                    temp.put(REMAINCOUNT, remainCountSms);
                }
                // For group "441" the used count is the number of enabled workflow processes; any
                // failure of that call is logged and leaves the counts computed above in place.
                if (groupId.equals("441")) {
                    try {
                        long totalCount2 = Long.parseLong(String.valueOf(temp.get(TOTALCOUNT)));
                        // 统计启动的流程实例数量
                        long enabledProcessCount = ServiceFactory.getService(IWorkflowService.class).getEnabledProcessCount();
                        //已使用数量
                        temp.put(ASSIGNEDCOUNT, enabledProcessCount);
                        //剩余数量
                        Long remainCount2 = totalCount2 - enabledProcessCount;
                        if (remainCount2 < 0) {
                            remainCount2 = 0L;
                        }
                        temp.put(REMAINCOUNT, remainCount2);

                    } catch (Exception e) {
                        log.error("获取流程服务云流量版计数异常", e);
                    }
                }
                data.add(temp);
            }
        } catch (Exception e) {
            // A failure stops reading rows but keeps those already collected, so the export can
            // hold only part of the list.
            log.error("引出许可详情出错，错误信息：" + e.getMessage());
        } finally {
            if (null != ds) {
                ds.close();
            }
        }
        // Stores the row total under "size", the same key the list provider's count methods read.
        this.getPageCache().put("size", data.size() + "");
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> map = data.get(i);
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("lic_license");
            dy.set(PRODNAME, map.get(PRODNAME));
            dy.set(GROUPNUMBER, map.get(GROUPNUMBER));
            dy.set(GROUPNAME, map.get(GROUPNAME));
            // The group description here can still be a type code, so it is translated to a label
            // before export.
            dy.set(GROUPDES, translateGroupType(String.valueOf(map.get(GROUPDES))));
            dy.set(TOTALCOUNT, map.get(TOTALCOUNT));
            if (enableLegalPersonAssign) {
                dy.set(LEGALASSIGNEDCOUNT, map.get(LEGALASSIGNEDCOUNT));
                dy.set(LEGALREMAINCOUNT, map.get(LEGALREMAINCOUNT));
            }
            dy.set(ASSIGNEDCOUNT, map.get(ASSIGNEDCOUNT));
            dy.set(REMAINCOUNT, map.get(REMAINCOUNT));
            // License type "1" is shown as formal, any other value as temporary.
            dy.set(LICENSETYPE, map.get(LICENSETYPE).equals("1") ? ResManager.loadKDString("正式", "LicenseDetailListPlugin_10", "bos-license-formplugin", new Object[0]) : ResManager.loadKDString("临时", "LicenseDetailListPlugin_11", "bos-license-formplugin", new Object[0]));
            dy.set(BEGINDATE, map.get(BEGINDATE));

            Date date = (Date) map.get(ENDDATE);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            // End dates in year 2099 or later mean no expiry and are replaced by the localized
            // unlimited label; earlier dates are kept as Date values.
            if (year < 2099) {
                dy.set(ENDDATE, date);
            } else {
                dy.set(ENDDATE, ResManager.loadKDString("不限", "LicenseDetailListPlugin_20", "bos-license-formplugin", new Object[0]));
            }
            dy.set("id", map.get("id"));
            cols.add(dy);
        }
        return cols;
    }

    /**
     * 分组类型数字转成文字
     *
     * @param groupdes
     * @return
     */
    private static String translateGroupType(String groupdes) {
        // Maps the group type codes "1" to "6" to localized labels; any other string, including
        // real descriptions, passes through unchanged.
        switch (groupdes) {
            case "1":
                return ResManager.loadKDString("注册用户", "LicenseDetailListPlugin_8", "bos-license-formplugin", new Object[0]);
            case "2":
                return ResManager.loadKDString("特性", "LicenseDetailListPlugin_9", "bos-license-formplugin", new Object[0]);
            case "3":
                return ResManager.loadKDString("员工数量", "LicenseDetailListPlugin_21", "bos-license-formplugin", new Object[0]);
            case "4":
                return ResManager.loadKDString("税号", "LicenseDetailListPlugin_22", "bos-license-formplugin", new Object[0]);
            case "5":
                return ResManager.loadKDString("签署次数", "LicenseDetailListPlugin_27", "bos-license-formplugin", new Object[0]);
            case "6":
                return ResManager.loadKDString("项目数量", "LicenseDetailListPlugin_28", "bos-license-formplugin", new Object[0]);
            default:
                return groupdes;
        }
    }

    /**
     * 上传文件
     * @param workbook
     * @return
     * @throws IOException
     */
    private String uploadExcel(Workbook workbook) throws IOException {
        // Serializes the whole workbook into memory, stores it in the temp file cache, uploads it
        // to the attachment file service and returns a one-off download URL for the uploaded file.
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        workbook.write(outputStream);
        byte[] byteArray = outputStream.toByteArray();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        LocalDate now = LocalDate.now();
        StringBuilder fileName = new StringBuilder();
        fileName.append(ResManager.loadKDString("导出列表_许可分组_", "LicenseDetailListPlugin_7", "bos-license-formplugin", new Object[0]));
        // Appends month and day as two zero-padded digits each, so month 3 and day 5 yield 0305
        // before the .xlsx suffix.
        fileName.append(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
        fileName.append(".xlsx");
        // The temp cache URL is only used to obtain an input stream of the bytes for the upload.
        String saveAsUrl = tempFileCache.saveAsUrl(fileName.toString(), byteArray, byteArray.length);
        RequestContext requestContext = RequestContext.getOrCreate();
        // The stored path is built per tenant and account, with a random UUID in the name so
        // repeated exports do not overwrite one another.
        String previewFileName = FileNameUtils.getExportFileName(requestContext.getTenantId(), requestContext.getAccountId(), "83bfebc8000037ac",
                "18QCB4INQ9EO" + UUID.randomUUID().toString(), fileName.toString());
        String uploadFileName = attachmentFileService.upload(new FileItem(fileName.toString(), previewFileName, tempFileCache.getInputStream(saveAsUrl)));
        DisposableUrlParam disposableUrlParam = new DisposableUrlParam();
        disposableUrlParam.setPath(uploadFileName);
        // The disposable URL is bound to the lic_license entity and the donothing permission item,
        // the same operation key that triggers the export.
        disposableUrlParam.setEntityNum("lic_license");
        disposableUrlParam.setPkId("lic_license");
        disposableUrlParam.setPermItem("donothing");
        return AttachmentServiceHelper.genCustomAttachUrl(disposableUrlParam);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Adds one column per definition except the license type, which only the export writes,
        // and, when legal-person assignment is off, the two legal-person counts.
        super.beforeCreateListColumns(args);
        List<ListColumn> listColumns = args.getListColumns();

        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();

        for (String[] strs : columnDefs) {
            if (strs[1].equals(LICENSETYPE) || (
                    !enableLegalPersonAssign && (strs[1].equals(LEGALASSIGNEDCOUNT)
                            || strs[1].equals(LEGALREMAINCOUNT)))) {
                continue;
            }
            listColumns.add(this.createListColumn(strs));
        }
    }

    public ListColumn createListColumn(String[] strs) {
        // Every column shares one layout: left aligned, 12% wide, sequence 2, inside gridview. The
        // key gets a "key" prefix, so groupname becomes keygroupname, while the field and
        // list-field keys stay the raw name that the data provider fills.
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(strs[0]));
        listColumn.setClassName("className");
        listColumn.setFieldName(strs[1]);
        listColumn.setKey("key" + strs[1]);
        listColumn.setTextAlign("left");
        listColumn.setWidth(new LocaleString("12%"));
        listColumn.setParentViewKey("gridview");
        listColumn.setListFieldKey(strs[1]);
        listColumn.setSeq(2);
        listColumn.setVisible(11);
        // 设置默认排序为“分组名称”
        if (strs[1].equals(GROUPNAME)) {
            // Only the group name column carries an ascending order.
            listColumn.setOrder(SortType.ASC.toString());
        }
        return listColumn;
    }

    /**
     * Double clicks are cancelled so no detail form opens; selection work is done in listRowClick.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        //禁用双击事件
        evt.setCancel(true);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in the custom provider so the list is built from SQL instead of the default
        // lic_license entity query.
        args.setListDataProvider(new LicDetailListDataProviderImpl());
    }

    /**
     * 许可分组列表的数据提供者
     */
    class LicDetailListDataProviderImpl extends ListDataProvider {

        /**
         * Loads every matching group, sorts by name and returns the page [start, start + limit).
         * Example: 35 rows with start 20 and limit 20 return rows 20 to 34. It also writes the
         * total to the page cache, records legal-person over-assignments and may warn about
         * missing preset group data.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            // In an OEM environment the query is restricted to the ISV's functional group ids plus
            // all groups of type "1"; keys that do not parse as longs are skipped.
            boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
            // 如果是OEM环境，查询当前isv拥有的功能性分组ids
            List<Long> currIsvGroupIds = new ArrayList<>(16);
            if (oemEnv) {
                currIsvGroupIds = LicenseGroupUtil.getAllIsvGroupId();
                // 获取类型为1的许可分组ids
                Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("1");
                Set<String> groupIds = licenseGroup.keySet();
                if (!CollectionUtils.isEmpty(groupIds)) {
                    for (String groupId : groupIds) {
                        try {
                            currIsvGroupIds.add(Long.parseLong(groupId));
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }
            DynamicObjectCollection cols = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("lic_license"), null);
            String locale = Locale.getDefault().toString();
            // The builder carries the whole statement, so appendIn can add the group id list to
            // the same SQL.
            SqlBuilder filter = new SqlBuilder();
            String pageCache = LicenseDetailListPlugin.this.getView().getPageCache().get("filters");
            boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
            // As in the export, the legal-person variant left-joins and sums t_lic_legalassign and
            // needs a GROUP BY; this query uses LEFT JOINs throughout and selects no product name
            // or license type.
            if (enableLegalPersonAssign) {
                filter.append(" SELECT DISTINCT a.fid detailid,f.fid id, a.fgroupid groupid, a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.fgroupdes groupdes,f.ftype type,a.fbegindate begindate,a.fenddate enddate,");
                filter.append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,sum(d.fassignednum) legalassignedcount ");
                filter.append(" from t_lic_licensedetail a ");
                filter.append(" left join t_lic_license g on g.fid = a.fid ");
                filter.append(" LEFT JOIN t_lic_group f on f.fid = a.fgroupid ");
                filter.append(" LEFT JOIN t_lic_legalassign d on f.fid = d.fgroupid ");
                filter.append(" LEFT JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
                filter.append(String.format(" e.flocaleid = '%s' ", locale));
                // 如果是OEM环境，查询当前isv拥有的功能性分组ids，拼接查询条件
                if (oemEnv && !CollectionUtils.isEmpty(currIsvGroupIds)) {
                    // The WHERE clause is added only when the OEM id list is non-empty; with an
                    // empty list every group is shown.
                    filter.append(" WHERE ");
                    filter.appendIn(" a.fgroupid ", currIsvGroupIds.toArray());
                }
                filter.append(" group by a.fid,f.fid,a.fgroupid,g.fproductversion,a.fgroupid,f.fnumber,e.fname,f.fgroupdes ,f.ftype,a.ftotalcount,a.fassignedcount,a.fremaincount,g.ftype,a.fbegindate,a.fenddate ");
            } else {
                filter.append(" SELECT DISTINCT a.fid detailid,f.fid id, a.fgroupid groupid , a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.fgroupdes groupdes,f.ftype type,a.fbegindate begindate,a.fenddate enddate,");
                filter.append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist ");
                filter.append(" from t_lic_licensedetail a ");
                filter.append(" left join t_lic_license g on g.fid = a.fid ");
                filter.append(" LEFT JOIN t_lic_group f on f.fid = a.fgroupid ");
                filter.append(" LEFT JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
                filter.append(String.format(" e.flocaleid = '%s' ", locale));
                // 如果是OEM环境，查询当前isv拥有的功能性分组ids，拼接查询条件
                if (oemEnv && !CollectionUtils.isEmpty(currIsvGroupIds)) {
                    filter.append(" WHERE ");
                    filter.appendIn("a.fgroupid", currIsvGroupIds.toArray());
                }

            }

            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
            List<Map<String, Object>> data = new ArrayList<>(10);
            DataSet ds = null;
            // 是否为高可用模式
            boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
            // 按已购买的注册用户分组统计已分配数量
            Map<String, Boolean> hasBoughtregLicGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
            // Unlike the export, the per-group allocation counts are always fetched here; they
            // replace the stored counts only in high-availability mode.
            List<Long> allGroupId = new ArrayList<>(32);
            if (!CollectionUtils.isEmpty(hasBoughtregLicGroup)) {
                for (String groupIdTemp : hasBoughtregLicGroup.keySet()) {
                    allGroupId.add(Long.parseLong(groupIdTemp));
                }
            }
            Map<Long, Integer> allocatedCounts = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(allGroupId);
            // noRows stays true only if the query returns no row; hasOtherFilter turns true when an
            // active filter is not the license filter. Together they decide the missing-preset
            // warning at the end.
            boolean noRows = true;
            boolean hasOtherFilter = false;
            Map<String, String> licenseGroupDes = LicenseGroupUtil.getLicenseGroupDes(LicenseServiceHelper.getProductVersion());
            try {
                ds = DB.queryDataSet("select_license_detial", DBRoute.basedata, filter);
                if (StringUtils.isNotEmpty(pageCache) && !"[]".equals(pageCache)) {
                    Map map = JSON.parseObject(pageCache, Map.class);
                    // 根据页面缓存的筛选条件，再次过滤ds的值
                    for (Object filterExpr : map.values()) {
                        String expression = filterExpr.toString();
                        // An expression containing "detailid" counts as the card click filter; any
                        // other non-blank one, such as the search filter, counts as a user search.
                        if (StringUtils.isNotBlank(expression) && !expression.contains("detailid")) {
                            hasOtherFilter = true;
                        }
                        ds = ds.filter(filterExpr.toString());
                    }
                }
                for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext(); ) {
                    Row row = iterator.next();
                    noRows = false;
                    Map<String, Object> temp = new HashMap<>(8);
                    String groupId = row.getString("groupid");

                    // 设置分组简码
                    temp.put(GROUPNUMBER, row.getString(GROUPNUMBER));
                    // 设置分组名称国际化
                    if (licenseGroup.containsKey(groupId)) {
                        temp.put(GROUPNAME, licenseGroup.get(groupId));
                    } else {
                        temp.put(GROUPNAME, row.getString(GROUPNAME));
                    }
                    // 设置分组描述
                    String groupdes = row.getString("groupdes");
                    String tempGroupDes = licenseGroupDes.get(groupId);
                    if (!StringUtils.isBlank(tempGroupDes)) {
                        groupdes = tempGroupDes;
                    }
                    temp.put(GROUPDES, StringUtils.isEmpty(groupdes) ? row.getString("type") : groupdes);
                    Integer totalCount = row.getInteger(TOTALCOUNT);
                    temp.put(TOTALCOUNT, totalCount);
                    Integer assignedCount = row.getInteger(ASSIGNEDCOUNT);
                    Integer assignedNumberTemp = allocatedCounts.get(Long.parseLong(groupId));
                    Integer remainCount = row.getInteger(REMAINCOUNT);
                    // 高可用模式下，已占数量取按分组统计的分配数
                    if (highAvailabilityMode && null != assignedNumberTemp) {
                        assignedCount = assignedNumberTemp;
                        remainCount = totalCount - assignedNumberTemp;
                    }
                    temp.put(ASSIGNEDCOUNT, assignedCount);
                    if (enableLegalPersonAssign) {
                        int legalAssignedCount = 0;
                        Integer integerTemp = row.getInteger(LEGALASSIGNEDCOUNT);
                        if (null != integerTemp) {
                            legalAssignedCount = integerTemp;
                        }
                        temp.put(LEGALASSIGNEDCOUNT, legalAssignedCount);
                        int legalRemainCount = row.getInteger("totalcountlist") - legalAssignedCount;
                        // A negative legal-person remainder means more was assigned to legal
                        // persons than the total; the group name and deficit are recorded for
                        // showOverAssignMessage, and keying by name collapses repeated groups.
                        if (legalRemainCount < 0) {
                            LicenseDetailListPlugin.this.overAssignedGroups.put(String.valueOf(temp.get(GROUPNAME)), (legalRemainCount) + "");
                        }
                        if (groupId.equals("16")) {//sms
                            temp.put(LEGALREMAINCOUNT, legalRemainCount * 10000);
                        } else {
                            temp.put(LEGALREMAINCOUNT, legalRemainCount);
                        }
                    }

                    if (remainCount < 0) {
                        remainCount = 0;
                    }
                    temp.put(REMAINCOUNT, remainCount);
                    temp.put(BEGINDATE, row.getDate("begindate"));
                    Date endDate = row.getDate("enddate");
                    // End dates are moved to 23:59:59 of the same day, so a license is shown as
                    // valid through the whole of its last day.
                    temp.put(ENDDATE, LicenseDetailListPlugin.this.endOfDay(endDate));
                    temp.put("id", row.getString("id"));
                    if (groupId.equals("16")) {
                        long totalCountSms = Long.valueOf(String.valueOf(temp.get(TOTALCOUNT))) * 10_000;
                        temp.put(TOTALCOUNT, totalCountSms);

                        Long successSum = ServiceFactory.getService(IMessageCenterService.class)
                                .getSmsUsingQuantitySummary().getSuccessSum();
                        Long assignedCountSms = 0l;
                        if (null != successSum) {
                            assignedCountSms = successSum;
                        }
                        temp.put(ASSIGNEDCOUNT, assignedCountSms);
                        Long remainCountSms = totalCountSms - assignedCountSms;
                        if (remainCountSms < 0) {
                            remainCountSms = 0l;
                        }
                        temp.put(REMAINCOUNT, remainCountSms);
                    }
                    if (groupId.equals("441")) {
                        try {
                            Long totalCount2 = Long.valueOf(String.valueOf(temp.get(TOTALCOUNT)));
                            // 统计启动的流程实例数量
                            long enabledProcessCount = ServiceFactory.getService(IWorkflowService.class).getEnabledProcessCount();
                            //已使用数量
                            temp.put(ASSIGNEDCOUNT, enabledProcessCount);
                            //剩余数量
                            Long remainCount2 = totalCount2 - enabledProcessCount;
                            if (remainCount2 < 0) {
                                remainCount2 = 0L;
                            }
                            temp.put(REMAINCOUNT, remainCount2);
                        } catch (Exception e) {
                            log.error("获取流程服务云流量版计数异常", e);
                        }
                    }
                    data.add(temp);
                }
            } catch (Exception e) {
                log.error("加载许可详情出错，错误信息：" + e.getMessage(), e);
            } finally {
                if (null != ds) {
                    ds.close();
                }
            }
            // Must be written before getDataCount is called below, which parses this value.
            LicenseDetailListPlugin.this.getPageCache().put("size", data.size() + "");
            // 按分组名称排序
            Collator collator = Collator.getInstance(Locale.CHINESE);
            // The sort uses a Chinese-locale collator with null names first; it happens before
            // paging, so every page is cut from the same ordered list.
            data.sort(Comparator.comparing(a -> a.get(GROUPNAME), Comparator.nullsFirst(collator)));

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String groupDesInfo = "UDD";
            String unlimitedAmount = ResManager.loadKDString("不限", "LicenseDetailListPlugin_20", "bos-license-formplugin", new Object[0]);
            String assignedCountInfo = "-";
            String remainCountInfo = unlimitedAmount;
            // The loop stops at whichever comes first, the page end or the list end, so a last
            // page can be shorter than limit.
            for (int i = start; i < start + limit && i < data.size(); i++) {
                Map<String, Object> map = data.get(i);
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("lic_license");
                dy.set(GROUPNUMBER, map.get(GROUPNUMBER));
                dy.set(GROUPNAME, map.get(GROUPNAME));
                // A total of 999999 means unlimited: the row shows a fixed placeholder
                // description, the unlimited label as total and remaining, and "-" as assigned;
                // legal-person counts are shown as computed.
                boolean unlimited = UNLIMITED_COUNT.equals(map.get(TOTALCOUNT).toString());
                dy.set(GROUPDES, unlimited ? groupDesInfo : map.get(GROUPDES));
                dy.set(TOTALCOUNT, unlimited ? unlimitedAmount : map.get(TOTALCOUNT));
                if (enableLegalPersonAssign) {
                    dy.set(LEGALASSIGNEDCOUNT, map.get(LEGALASSIGNEDCOUNT));
                    dy.set(LEGALREMAINCOUNT, map.get(LEGALREMAINCOUNT));
                }
                dy.set(ASSIGNEDCOUNT, unlimited ? assignedCountInfo : map.get(ASSIGNEDCOUNT));
                dy.set(REMAINCOUNT, unlimited ? remainCountInfo : map.get(REMAINCOUNT));
                dy.set(BEGINDATE, map.get(BEGINDATE));

                Date date = (Date) map.get(ENDDATE);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                // Dates before year 2099 are formatted as yyyy-MM-dd HH:mm:ss text; later years
                // show the unlimited label.
                if (year < 2099) {
                    dy.set(ENDDATE, simpleDateFormat.format(date));
                } else {
                    dy.set(ENDDATE, ResManager.loadKDString("不限", "LicenseDetailListPlugin_20", "bos-license-formplugin", new Object[0]));
                }
                dy.set("id", map.get("id"));
                cols.add(dy);
            }
            // Count and page are set on the query result directly, because the default entity
            // query that would fill them is bypassed.
            this.getQueryResult().setDataCount(getDataCount());
            this.getQueryResult().setCollection(cols);
            // 未查到分组数据且无其他筛选条件，但存在许可明细时，提示预置分组信息缺失
            if (noRows && !hasOtherFilter) {
                // Reached only when nothing came back without a user search: if
                // t_lic_licensedetail has at least one row, detail data exists but no group
                // matched, and the user is told preset group data is missing.
                boolean hasDetail = DB.query(DBRoute.base, "select fid from t_lic_licensedetail ", set -> {
                    return set.next();
                });
                if (hasDetail) {
                    LicenseDetailListPlugin.this.getView().showMessage(
                            ResManager.loadKDString("检测到当前数据中心的预置信息（许可分组）缺失，如需解决此问题，建议您联系产品厂商进行预置信息的补充和完善。",
                                    "LicenseDetailListPlugin_55", "bos-license-formplugin", new Object[0]));
                }
            }
            return cols;
        }

        @Override
        public int getDataCount() {
            // Both counts return the size written by the last getData or getLicDetailInfo call;
            // before such a call the key is absent and Integer.parseInt throws.
            return Integer.parseInt(LicenseDetailListPlugin.this.getPageCache().get("size"));
        }

        @Override
        public int getRealCount() {
            return Integer.parseInt(LicenseDetailListPlugin.this.getPageCache().get("size"));
        }

    }

    /**
     * Shows the modules of the clicked group and, with legal-person assignment on, its
     * legal-person assignments. The primary key is the group id (a.fgroupid) and is matched
     * against fgroupid in both queries.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        this.getModel().deleteEntryData("modulesentry");
        // 点击一条分组信息后，根据分组id查询分组下的所有模块
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if (row == null) {
            return;
        }
        Long groupId = (Long) row.getPrimaryKeyValue();
        //补充套件分组的功能模块
        Map<String, List<Map<String, Object>>> kitGroupModules = LicenseCache.getKitGroupModules();
        // The Long primary key is concatenated into the SQL text as a number.
        String sql = "select ld.fbegindate,ld.fenddate,lga.fbizappid fbizappid, lga.fmoduleid fmoduleid,lga.fmodulebegindate,lga.fmoduleenddate " +
                " from t_lic_licensegroupapps lga " +
                "INNER JOIN t_lic_licensedetail ld ON lga.fentryid = ld.fentryid " +
                "WHERE ld.fgroupid = " + groupId;
        List<Map<String, Object>> moudleList = DB.query(DBRoute.base, sql, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> moduleDatas = new ArrayList<>(16);
                while (rs.next()) {
                    // Rows without a module id are skipped. Module dates fall back to the license
                    // detail dates, and a module still missing either date is dropped, so every
                    // kept entry has both dates.
                    if (StringUtils.isNotEmpty(rs.getString("fmoduleid"))) {
                        Map<String, Object> temp = new HashMap<>(4);
                        Timestamp beginDate = rs.getTimestamp("fmodulebegindate");
                        if (ObjectUtils.isEmpty(beginDate)) {
                            beginDate = rs.getTimestamp("fbegindate");
                        }
                        Timestamp endDate = rs.getTimestamp("fmoduleenddate");
                        if (ObjectUtils.isEmpty(endDate)) {
                            endDate = rs.getTimestamp("fenddate");
                        }
                        if (ObjectUtils.isEmpty(beginDate) || ObjectUtils.isEmpty(endDate)) {
                            continue;
                        }
                        temp.put("moduleid", rs.getString("fmoduleid"));
                        temp.put("begindate", beginDate);
                        temp.put("enddate", endDate);
                        moduleDatas.add(temp);
                    }
                }
                //补充套件分组的功能模块
                List<Map<String, Object>> kitGroupModulesTemp = kitGroupModules.get(String.valueOf(groupId));
                // Kit group modules come from the license cache keyed by the group id as a string
                // and are appended as they are; they must use the same keys, with moduleid as a
                // String, because the entry builder below casts it.
                if (!CollectionUtils.isEmpty(kitGroupModulesTemp)) {
                    moduleDatas.addAll(kitGroupModulesTemp);
                }
                return moduleDatas;
            }
        });
        Date currentDate = new Date();
        // Modules valid now (begin before now, end after now) come first, ordered by ascending
        // begin date; all others follow by descending begin date. Example: active modules
        // beginning on day 1 and day 5 come first in that order, then an inactive one beginning on
        // day 9 before one beginning on day 3.
        moudleList.sort((o1, o2) -> {
            try {
                // 获取模块1的起止日期
                Date begin1 = (Date) o1.get("begindate");
                Date end1 = (Date) o1.get("enddate");
                boolean current1 = begin1.before(currentDate) && end1.after(currentDate);
                // 获取模块2的起止日期
                Date begin2 = (Date) o2.get("begindate");
                Date end2 = (Date) o2.get("enddate");
                boolean current2 = begin2.before(currentDate) && end2.after(currentDate);
                if (current1 && current2) {
                    // 两个模块都当前有效时，按开始时间升序排列
                    return begin1.compareTo(begin2);
                } else if (current1 && !current2) {
                    // 当前模块有效时，排在前面
                    return -1;
                } else if (!current1 && current2) {
                    // 对比模块有效时，当前模块排后面
                    return 1;
                } else {
                    // 两个模块都无效时，按开始时间降序排列
                    return begin2.compareTo(begin1);
                }
            } catch (Exception e) {
                // A missing date or bad cast makes the comparison return 1, placing the first
                // module after the second.
                return 1;
            }
        });
        // Rows are added in one batch between beginInit and endInit, then updateView sends the
        // rebuilt entry to the client.
        if (moudleList != null && !moudleList.isEmpty()) {
            this.getModel().beginInit();
            TableValueSetter valueSetter = new TableValueSetter(new String[]{"module", "modulebegindate", "moduleenddate"});
            for (Map<String, Object> moduleTemp : moudleList) {
                valueSetter.addRow(new Object[]{Long.valueOf((String) moduleTemp.get("moduleid")), moduleTemp.get("begindate"), moduleTemp.get("enddate")});
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("modulesentry", valueSetter);
            this.getModel().endInit();
            this.getView().updateView("modulesentry");
        }

        // Legal-person rows are rebuilt from t_lic_legalassign for the same group: organization
        // id, assigned amount and used amount.
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (enableLegalPersonAssign) {
            // 清空法人公司分配信息录入表中的数据
            this.getModel().deleteEntryData(LEGALPERSONENTRY);
            // 点击一个分组，将它之前分配给法人公司的部分数据带出
            this.getModel().beginInit();
            TableValueSetter legalPersaonSetter = new TableValueSetter(new String[]{"legalperson", "assignedcount", "usedcount"});
            String queryLegalPersonAssignedNum = "select forgid,fassignednum,fusednum from t_lic_legalassign where fgroupid = " + groupId;
            DB.query(DBRoute.basedata, queryLegalPersonAssignedNum, (rs) -> {
                while (rs.next()) {
                    legalPersaonSetter.addRow(new Object[]{rs.getLong("forgid"),
                            rs.getLong("fassignednum"),
                            rs.getLong("fusednum")});
                }
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(LEGALPERSONENTRY, legalPersaonSetter);
                // endInit and updateView run inside the result handler, only after all rows have
                // been added.
                this.getModel().endInit();
                this.getView().updateView(LEGALPERSONENTRY);
                return true;
            });
        }
    }

    /**
     * Turns quick-search QFilters into one DataSet filter expression and stores it under
     * "searchFilters" in the cached filter map, where the data provider picks it up on its next
     * load. An empty search removes only that key and keeps the license filter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // 快速查询条件为空时，处理语句
        if (CollectionUtils.isEmpty(qFilters)) {
            String filters = this.getView().getPageCache().get("filters");
            if (StringUtils.isNotEmpty(filters)) {
                Map filtersMap = JSON.parseObject(filters, Map.class);
                filtersMap.remove("searchFilters");
                this.getView().getPageCache().put("filters", JSON.toJSONString(filtersMap));
            }
            return;
        }
        StringBuilder filters = new StringBuilder();
        Map<String, String> groupNames = LicenseGroupUtil.getLicenseGroup(null);
        boolean first = true;
        boolean qFilterEmp = true;
        // The non-empty expressions of several QFilters are joined with " and ".
        for (QFilter qFilter : qFilters) {
            String filterStr = buildFilterSql(qFilter, groupNames);
            if (StringUtils.isNotEmpty(filterStr)) {
                if (!first) {
                    filters.append(" and ");
                } else {
                    first = false;
                }
                qFilterEmp = false;
                filters.append(filterStr);
            }
        }
        // If no QFilter produced an expression, the cached filters are left as they were.
        if (!qFilterEmp) {
            String pageFilter = this.getView().getPageCache().get("filters");
            Map<String, String> filtersMap = null;
            if (StringUtils.isEmpty(pageFilter)) {
                filtersMap = new HashMap<>(10);
            } else {
                filtersMap = JSON.parseObject(pageFilter, Map.class);
            }
            filtersMap.put("searchFilters", filters.toString());
            this.getView().getPageCache().put("filters", JSON.toJSONString(filtersMap));
        }
    }

    /**
     * 构建快速查询条件，实现模糊查询的功能
     *
     * @param filterExpr
     * @param groupNames 分组id与国际化分组名称的映射关系
     * @return
     */
    private String buildFilterSql(QFilter filterExpr, Map<String, String> groupNames) {
        // Parses a quick-search value of the form "key1,key2#value" into an OR expression over
        // groupname and groupnumber, plus a groupid IN list for matching localized names. Example:
        // "lic_licensedetail.group.name#%abc%" becomes (upper(groupname) like '%ABC%' or groupid
        // in (...)) when some localized name contains abc.
        if (null == filterExpr) {
            return "";
        }
        StringBuilder filterStr = new StringBuilder();
        String valueStr = String.valueOf(filterExpr.getValue());
        // 获取value中#的位置索引
        int indexOf = valueStr.indexOf('#');
        if (indexOf == -1) {
            return "";
        }
        // The part before # names the searched fields, the part after it holds the search values.
        String[] keys = valueStr.substring(0, valueStr.indexOf('#')).split(",");
        // The Java literal "\b" is the backspace character, so values are split on that character
        // and not on a word boundary.
        String[] values = valueStr.substring(indexOf + 1).split("\b");
        boolean hasGroupNameKey = false;
        for (String value : values) {
            // A value wrapped as %text% loses its first and last character before use.
            if ('%' == value.charAt(0)) {
                value = value.substring(1, value.length() - 1);
            }
            for (String key : keys) {
                filterStr.append(" or ");
                if (("lic_licensedetail.group.name").equals(key)) {
                    hasGroupNameKey = true;
                    // Both sides are upper-cased for a case-insensitive LIKE, and single quotes in
                    // the value are doubled by escapeLiteral.
                    filterStr.append("upper(").append("groupname").append(')').append(" like '%").append(escapeLiteral(value.toUpperCase())).append("%' ");
                } else if (("lic_licensedetail.group.number").equals(key)) {
                    filterStr.append("upper(").append("groupnumber").append(')').append(" like '%").append(escapeLiteral(value.toUpperCase())).append("%' ");
                }
            }
        }

        // Names shown to the user come from the localized map and can differ from groupname in the
        // query, so group ids whose localized name contains a value, ignoring case, are added as
        // an extra OR branch.
        if (hasGroupNameKey && !CollectionUtils.isEmpty(groupNames)) {
            // 查找分组名称中包含文本框中的文本的分组
            Set<Long> groupIds = new HashSet<>(6);
            for (Map.Entry<String, String> entry : groupNames.entrySet()) {
                String groupId = entry.getKey();
                String groupName = entry.getValue();
                for (String value : values) {
                    if ('%' == value.charAt(0)) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(groupName, value)) {
                        groupIds.add(Long.parseLong(groupId));
                    }
                }
            }
            if (!groupIds.isEmpty()) {
                filterStr.append(" or ").append("groupid in (").append(joinIds(groupIds)).append(')');
            }
        }
        filterStr.append(')');
        // Every branch starts with " or ", so dropping the first four characters and wrapping the
        // rest in parentheses gives a single expression.
        return '(' + filterStr.substring(4);
    }

    /**
     * Doubles single quotes so the value cannot close the surrounding SQL string literal; null
     * becomes an empty string.
     */
    private static String escapeLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Comma-joins the ids for the IN list, e.g. {3, 7} gives "3,7" in set iteration order; an
     * empty set gives an empty string.
     */
    private String joinIds(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return "";
        }
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (first) {
                first = false;
                sb.append(id);
            } else {
                sb.append(',').append(id);
            }
        }
        return sb.toString();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The license cards are loaded once the new data model exists.
        this.loadCardEntries();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 存在分组252且许可数量大于0时才显示配置按钮
        QFilter versionFlag = new QFilter("lic_licensedetail.group", "=", 252L);
        // The configuration button is shown only if some license detail of group 252 has a total
        // above zero.
        QFilter totalcount = new QFilter("lic_licensedetail.totalcount", ">", 0);
        boolean exists = QueryServiceHelper.exists("lic_license", new QFilter[]{versionFlag, totalcount});
        this.getView().setVisible(exists, "btnconfig");

        // 法人公司已分配分组的功能开关判断
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        // 隐藏产品名称列
        this.getView().setVisible(false, "prodname");
        long currUserId = RequestContext.get().getCurrUserId();
        // Legal-person columns, the configuration button and the assignment tab are shown only
        // when the feature is on and the user passes the admin check.
        if (!enableLegalPersonAssign || !PermissionServiceHelper.isAdminUser(currUserId, "10")) {
            // 未启用法人公司分配或当前用户不是系统管理员时，隐藏法人公司相关列、按钮和页签
            this.getView().setVisible(false, "legalassignedcount", "legalremaincount",
                    LEGALPERSONASSIGN, TABPAGE_ASSIGN);
        }
        boolean showModulePanel = true;
        // Modes 2 and 4 always show the module panel. In other modes the product version must
        // parse to at least 4.0: "3.5" hides it, "4.0" shows it, and an unparsable version is
        // logged and leaves it shown.
        int modeType = LicenseServiceHelper.getModeType();
        // 商业模式不为2和4时，根据产品版本是否大于等于4来判断是否显示详情面板
        if (modeType != 2 && modeType != 4) {
            try {
                showModulePanel = Float.parseFloat(LicenseServiceHelper.getProductVersion()) >= 4.0F;
            } catch (Exception e1) {
                log.error("ProductVersion parse error.", e1);
            }
        }
        // 显示列表详情面板，否则隐藏
        this.getView().setVisible(showModulePanel, "detail_panel", "division_panel");
        if (!showModulePanel) {
            // 收起右侧分区面板
            SplitContainer modulePanel = this.getControl("splitcontainerap");
            // When the panel is hidden, the right side of the split container is collapsed as
            // well.
            modulePanel.changeFlexStatus(SplitDirection.right, true);
        }
        // 弹出超额分配的分组名称
        showOverAssignMessage();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Refresh drops the license and search filters before it runs, so the list reloads
        // unfiltered.
        if ("refresh".equals(operateKey)) {
            this.getPageCache().remove("detailid");
            this.getPageCache().remove("filters");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing is done for an operation without a key or with a failed result.
        if (null == operateKey || (operationResult != null && !operationResult.isSuccess())) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        boolean currIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        switch (operateKey) {
            // 导出按钮
            case "donothing":
                // Only administrators may export; others get an error notification and no file.
                if (!currIsAdmin) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无导出权限。", "LicenseDetailListPlugin_53", "bos-license-formplugin", new Object[0]));
                    return;
                }
                exportExcel();
                break;
            case "refresh":
                // 重新加载面板信息
                this.loadCardEntries();
                // 清空已选中行，且重新刷新列表后，清空模块，否则一直都存在。
                this.getModel().deleteEntryData("modulesentry");
                if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                    // 清空法人公司分配信息录入表中的数据
                    this.getModel().deleteEntryData("legalpersonentry");
                }
                break;
            // 法人公司配置按钮操作
            case "legalpersonassign":
                if (!currIsAdmin) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无法人公司配置权限。", "LicenseDetailListPlugin_54", "bos-license-formplugin", new Object[0]));
                    return;
                }
                // Exactly one group row must be selected; none or several give a tip instead.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一条许可分组数据。", "LicenseDetailListPlugin_15", "bos-license-formplugin", new Object[0]));
                    return;
                }
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能对一条许可分组数据进行“法人公司配置”。", "LicenseDetailListPlugin_16", "bos-license-formplugin", new Object[0]));
                    return;
                }
                Long licGroupId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject licenseGroupInfo = LicenseCache.getGroupByID(licGroupId);
                // Only groups of type "1" can be assigned to legal persons; other types get a tip.
                String type = licenseGroupInfo.getString("type");
                // 只有类型为1的分组支持法人公司配置
                if ("1".equals(type)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("lic_legalpersonassign");
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParam("licgroupid", licGroupId);
                    // The "refresh" close callback makes closedCallBack reload the list when the
                    // dialog closes.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("特性许可不支持法人公司配置。", "LicenseDetailListPlugin_17", "bos-license-formplugin", new Object[0]));
                }
                break;
            case "formconfig":
                // 开发服务融合版表单配置按钮
                if (!currIsAdmin) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无开发服务融合版表单配置权限。", "LicenseDetailListPlugin_52", "bos-license-formplugin", new Object[0]));
                    return;
                }
                this.showStddevCfgForm();
                break;
        }
    }

    /**
     * 加载面板信息
     */
    private void loadCardEntries() {
        // 获取productid -> name的映射
        Map<String, String> products = new HashMap<>(16);
        // Rebuilds the license cards from t_lic_license. If the license stored by an earlier card
        // click no longer appears among them, its filter is removed and the list is refreshed.
        Map<String, DynamicObject> prodMap = BusinessDataServiceHelper.loadFromCache("lic_prod", "productid,name", null);
        if (!CollectionUtils.isEmpty(prodMap)) {
            Iterator<Map.Entry<String, DynamicObject>> iterator = prodMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DynamicObject> entry = iterator.next();
                DynamicObject value = entry.getValue();
                if (null == prodMap) {
                    continue;
                }
                // Product names are taken in the current language with English as fallback;
                // products with no usable name are left out of the map.
                ILocaleString name = value.getLocaleString("name");
                if (null == name) {
                    continue;
                }
                String prodName = name.getLocaleValue();
                if (StringUtils.isBlank(prodName)) {
                    prodName = name.getLocaleValue_en();
                }
                if (StringUtils.isBlank(prodName)) {
                    continue;
                }
                String prodID = value.getString("productid");
                products.put(prodID, prodName);
            }
        }

        // Existing cards are removed first, so repeated loads on creation and on each refresh do
        // not duplicate them.
        this.getModel().deleteEntryData("license");
        // 获取面板
        CardEntry cardEntry = (CardEntry) this.getView().getControl("license");
        // Product numbers of stopped licenses; each card's disabled marker is made visible when
        // its product number is in this set.
        Set<String> disabledLicense = LicenseSnapshotEngine.getStopedLicenseFromSysSnap();
        String detailLicenseId = this.getPageCache().get("detailid");

        // 获取产品信息
        StringBuilder sb = new StringBuilder();
        String lang = RequestContext.get().getLang().name();
        sb.append("select g.fid, g.fproductno,g.fproductid ,pl.fname name ,pll.fname defname,g.factivedate,g.fexpdate,g.ftype,g.fname softwarename,g.fproductversion licenseversion");
        sb.append(" from t_lic_license g left outer join t_lic_isvprod p ");
        sb.append(" on p.fid = g.fprodid left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ");
        sb.append(String.format(" pl.flocaleid  = '%s' ", lang));
        sb.append(" left outer join t_lic_isvprod_l pll on pll.fid = p.fid and ");
        sb.append(String.format(" pll.flocaleid  = '%s' ", Locale.getDefault().toString()));
        sb.append(" order by pl.fname,g.fproductno");

        // The handler returns the index of the card whose fid equals the cached detailid, or -1
        // when none matches or nothing is cached.
        Integer selectedLicenseDatIndex = DB.query(DBRoute.base, sb.toString(), set -> {
            Integer selectedRowIndex = -1;
            while (set.next()) {
                int id = this.getModel().createNewEntryRow("license");
                // 主键
                String licenseId = set.getString("fid");
                String prodID = set.getString("fproductid");
                // 产品名称优先取产品缓存，其次取许可中的软件名称
                String productName = products.get(prodID);
                // Name priority: product cache name, then software name; if either exists it is
                // used (a fixed label for two special product names), otherwise the product name
                // in the current language, then in the default locale.
                if (StringUtils.isBlank(productName)) {
                    productName = set.getString("softwarename");
                }
                String name = set.getString("name");
                String licenseVersion = set.getString("licenseversion");
                if (StringUtils.isNotEmpty(productName)) {
                    if (productName.contains("kingdee eas nextcloud") || productName.equals("kingdee cloud 5.0 for education")) {
                        name = ResManager.loadKDString("金蝶AI", "LicenseDetailListPlugin_26", "bos-license-formplugin", new Object[0]);
                    } else {
                        name = productName;
                    }
                } else if (StringUtils.isEmpty(name)) {
                    name = set.getString("defname");
                }
                this.getModel().setValue("license_name", name, id);
                this.getModel().setValue("license_detail", licenseId, id);
                if (null != licenseId && licenseId.equals(detailLicenseId)) {
                    selectedRowIndex = id;
                }
                // 产品序列号
                String groupNumber = set.getString("fproductno");
                this.getModel().setValue("licprodsn", groupNumber, id);
                // 产品有效期
                java.sql.Date endDate = set.getDate("fexpdate");
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                int year = cal.get(Calendar.YEAR);
                // A validity ending in year 2099 or later shows as unlimited; otherwise as start
                // and end dates formatted yyyy-MM-dd.
                if (year < 2099) {
                    String startDate = DateUtils.formatDate(set.getDate("factivedate"), "yyyy-MM-dd");
                    this.getModel().setValue("licprodtime", startDate + " " + ResManager.loadKDString("至", "LicenseDetailListPlugin_51", "bos-license-formplugin", new Object[0]) + " " + DateUtils.formatDate(endDate, "yyyy-MM-dd"), id);
                } else {
                    this.getModel().setValue("licprodtime", ResManager.loadKDString("不限", "LicenseDetailListPlugin_20", "bos-license-formplugin", new Object[0]), id);
                }
                // 许可类型
                this.getModel().setValue("licensetype", "1".equals(set.getString("ftype")) ? ResManager.loadKDString("正式许可", "LicenseDetailListPlugin_49", "bos-license-formplugin", new Object[0]) : ResManager.loadKDString("临时许可", "LicenseDetailListPlugin_50", "bos-license-formplugin", new Object[0]), id);

                // 许可版本号前加V
                this.getModel().setValue("licversion", "V" + licenseVersion, id);
                cardEntry.setChildVisible(disabledLicense.contains(groupNumber), id, "disabled");
            }
            return selectedRowIndex;
        });
        this.getView().updateView("license");
        // The cached license no longer has a card, so its filter would hide every group; it is
        // removed from both cache entries and the list is refreshed with no selection.
        if (StringUtils.isNotEmpty(detailLicenseId) && selectedLicenseDatIndex.equals(-1)) {
            this.getPageCache().remove("detailid");
            String filters = this.getView().getPageCache().get("filters");
            if (StringUtils.isNotEmpty(filters)) {
                Map filtersMap = JSON.parseObject(filters, Map.class);
                filtersMap.remove("detailid");
                this.getPageCache().put("filters", JSON.toJSONString(filtersMap));
            }
            BillList billList = this.getControl("billlistap");
            billList.setClearSelection(true);
            billList.refresh();
        }
    }

    /**
     * 弹出超额分配的分组名称
     */
    private void showOverAssignMessage() {
        // Lists all over-assigned group names in one message, e.g. groups A and B give 【A】、【B】
        // followed by the reassignment hint; nothing is shown when the map is empty.
        if (CollectionUtils.isEmpty(overAssignedGroups)) {
            return;
        }
        StringBuilder tip = new StringBuilder();
        boolean first = true;
        for (String groupName : overAssignedGroups.keySet()) {
            if (first) {
                first = false;
            } else {
                tip.append("、");
            }
            tip.append("【").append(groupName).append("】");
        }
        tip.append(ResManager.loadKDString("请重新分配各法人公司许可数量，以确保分配的总数不超过购买的许可数。", "LicenseDetailListPlugin_24", "bos-license-formplugin", new Object[0]));
        this.getView().showMessage(tip.toString());
    }

    /**
     * 将日期的时间部分设置为23:59:59
     *
     * @param date 实际到期日期
     * @return 当天最后一秒
     */
    private Date endOfDay(Date date) {
        // Milliseconds are kept from the input. If setting the time fails, the error is logged and
        // the calendar's initial value, the current time, is returned.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            log.error("日期转换异常", e);
        }
        return calendar.getTime();
    }


}
