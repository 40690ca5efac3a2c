/*
 * Drives the license usage detail report form. It blocks non-admin users, configures the user and
 * group pickers, bounds and defaults the date range, validates the filters before a query runs,
 * and fills group names into rows. processRowData and preProcessExportData both call
 * fillGroupNames, so rows shown on screen and rows exported get the same group names. The date
 * range is limited to the last 180 days and defaults to the last 90, both counted from the start
 * of the day in the user's time zone.
 */
package kd.bos.license.formplugin;

import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class LicenseUseDetailRpt extends AbstractReportFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Long currUserId = RequestContext.get().getCurrUserId();
        // Cancelling in preOpenForm keeps the form from opening at all, and the cancel message is
        // shown instead.
        if (!PermissionServiceHelper.isAdminUser(currUserId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("非管理员，无查看权限。", "LicenseUseDetailRpt_0", "bos-license-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit userFilterEdit = this.getControl("userfilter");
        userFilterEdit.setF7MultipleSelect(true);
        userFilterEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = event.getFormShowParameter();
            // These custom parameters travel with the list form that the user picker opens;
            // externalUserType set to all asks that form to include every external user.
            parameter.setCustomParam("isOrgBaseAdmin", true);
            //查询所有外部用户
            parameter.setCustomParam("externalUserType", "all");
            event.setFormShowParameter(parameter);
        });

        BasedataEdit groupFilterEdit = this.getControl("groupfilter");
        groupFilterEdit.addBeforeF7SelectListener(event -> {
            // 只能选择类型为1的分组
            List<QFilter> qFilters = event.getCustomQFilters();
            qFilters.add(new QFilter("type", "=", "1"));
            // 只能选择许可明细中出现的分组
            Set<Long> idSet = DB.query(DBRoute.basedata, "select distinct fgroupid from t_lic_licensedetail", new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet resultSet) throws Exception {
                    Set<Long> set = new HashSet<>(16);
                    while (resultSet.next()) {
                        set.add(resultSet.getLong("fgroupid"));
                    }
                    return set;
                }
            });
            // When the detail table has no rows, no id filter is added, so every type 1 group
            // stays selectable instead of none.
            if (!idSet.isEmpty()) {
                qFilters.add(new QFilter("id", "in", idSet));
            }
        });
    }

    @Override
    public void initialize() {
        super.initialize();
        DateRangeEdit dateRangeEdit = this.getControl("datefilter");
        // Example: on day D the earliest selectable moment is midnight of D minus 180 days in the
        // user's zone, and the latest is the current moment, so future dates cannot be picked.
        Instant minDate = LocalDate.now().minusDays(180).atStartOfDay(TimeServiceHelper.getUserTimeZone().getTimeZone().toZoneId()).toInstant();
        dateRangeEdit.setMinDate(Date.from(minDate));
        dateRangeEdit.setMaxDate(new Date());
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // 默认时间范围为近90天
        Instant defaultStart = LocalDate.now().minusDays(90).atStartOfDay(TimeServiceHelper.getUserTimeZone().getTimeZone().toZoneId()).toInstant();
        // The default start is midnight 90 days back in the user's zone, and the default end is
        // now, which stays inside the 180-day bounds set in initialize.
        queryParam.getFilter().addFilterItem("datefilter_startdate", Date.from(defaultStart));
        queryParam.getFilter().addFilterItem("datefilter_enddate", new Date());
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        Date startDate = filter.getDate("datefilter_startdate");
        Date endDate = filter.getDate("datefilter_enddate");
        // Both dates are required, so a query is never run with an open-ended range; the business
        // exception stops it.
        if (startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("时间范围不能为空。", "LicenseUseDetailRpt_1", "bos-license-formplugin", new Object[0]));
        }

        // 最多允许选择1000名用户
        DynamicObjectCollection userDYCol = filter.getDynamicObjectCollection("userfilter");
        // A null collection means no user filter and passes. Exactly 1000 users are accepted, and
        // 1001 are rejected.
        if (userDYCol != null && userDYCol.size() > 1000) {
            throw new KDBizException(ResManager.loadKDString("用户选择不能超过1000个。", "LicenseUseDetailRpt_2", "bos-license-formplugin", new Object[0]));
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection data, ReportQueryParam queryParam) {
        super.processRowData(gridPK, data, queryParam);
        fillGroupNames(data);
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> selectHeadColumns, DynamicObjectCollection exportDatas, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(selectHeadColumns, exportDatas, numberFormatProvider);
        fillGroupNames(exportDatas);
    }

    private void fillGroupNames(DynamicObjectCollection data) {
        // Group names are loaded once per call into a map keyed by the group id as a string, then
        // looked up for each row.
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        String groupName;
        for (DynamicObject row : data) {
            groupName = licenseGroup.get(row.getString("groupid"));
            // A row whose group id has no name, or only an empty name, keeps whatever groupname
            // the query returned.
            if (StringUtils.isNotEmpty(groupName)) {
                row.set("groupname", groupName);
            }
        }
    }

}
