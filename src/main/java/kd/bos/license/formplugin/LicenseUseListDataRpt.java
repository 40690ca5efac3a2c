/*
 * Builds the data set behind the license usage report with a single SQL statement. For each user
 * and license group pair in t_lic_userlicensegroup, it counts the usage log entries in the chosen
 * date range and finds the latest one. Group and user filters are inlined as id lists, and the
 * usage count filter becomes a HAVING clause. User, department and group names are joined in the
 * current user's language, falling back to the base table's value. The result is then sorted and
 * narrowed by the grid header filters before it is returned.
 */
package kd.bos.license.formplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class LicenseUseListDataRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 获取当前登录用户的语言
        String languageId = RequestContext.get().getLang().name();
        FilterInfo filter = reportQueryParam.getFilter();
        // 获取筛选项
        DynamicObjectCollection groupFilterDYCol = filter.getDynamicObjectCollection("groupfilter");
        DynamicObjectCollection userFilterDYCol = filter.getDynamicObjectCollection("userfilter");
        Date startDate = filter.getDate("datefilter_startdate");
        Date endDate = filter.getDate("datefilter_enddate");
        Object useFreqFilterValue = filter.getValue("usefreqfilter");

        if (startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("时间范围不能为空。", "LicenseUseListDataRpt_0", "bos-license-formplugin", new Object[0]));
        }

        // 子查询统计权限组使用频率及最后使用时间
        StringBuilder sqlBuilder = new StringBuilder();
        // The usage log is LEFT JOINed with the date condition placed in the ON clause. Because of
        // this, pairs with no log entries in the range still appear, with usefreq 0 and
        // lastusedate null, instead of being dropped.
        sqlBuilder.append("SELECT gl.fname AS groupname, ")
        .append("gl.fid AS groupid, ")
        .append("case when ul.ftruename is null then u.ftruename else ul.ftruename end AS username, ")
        .append("u.fnumber AS userno, ")
        .append("case when osl.ffullname is null then os.ffullname else osl.ffullname end AS deptname, ")
        .append("ug.fusefreq AS usefreq, ")
        .append("ug.flastusedate AS lastusedate, ")
        .append("uu.flastlogintime AS lastlogintime ")
        .append("FROM ( ")
        .append("    SELECT ")
        .append("        ulg.fgroupid, ")
        .append("        ulg.fuserid, ")
        .append("        COUNT(l.fusedate) AS fusefreq, ")
        .append("        MAX(l.fusedate) AS flastusedate ")
        .append("    FROM t_lic_userlicensegroup ulg ")
        .append("    LEFT JOIN t_lic_licuselog l ")
        .append("        ON ulg.fuserid = l.fuserid ")
        .append("        AND ulg.fgroupid = l.fgroupid ")
        .append("        AND l.fusedate BETWEEN ? AND ? ");

        // Records whether a WHERE has already been written, so the user condition is joined with
        // AND rather than starting a second WHERE.
        boolean isApplyFilter = false;
        // 按权限组和用户过滤
        if (groupFilterDYCol != null && !groupFilterDYCol.isEmpty()) {
            isApplyFilter = true;
            sqlBuilder.append(" WHERE ulg.fgroupid in ").append(toInClause(groupFilterDYCol));
        }
        if (userFilterDYCol != null && !userFilterDYCol.isEmpty()) {
            sqlBuilder.append(isApplyFilter ? " and " : " where ");
            sqlBuilder.append(" ulg.fuserid in ").append(toInClause(userFilterDYCol));
        }

        sqlBuilder.append("    GROUP BY ulg.fgroupid, ulg.fuserid ");

        // 权限组使用频率过滤条件
        if (useFreqFilterValue != null) {
            // The value is parsed to an int before it is inlined, so only a number reaches the
            // SQL, and non-numeric input throws NumberFormatException. Example: 0 keeps only pairs
            // that had no use in the range.
            sqlBuilder.append("HAVING COUNT(l.fusedate) = ").append(Integer.parseInt(useFreqFilterValue.toString()));
        }

        // 关联用户、部门及权限组信息
        sqlBuilder.append(") ug ")
        .append("INNER JOIN t_sec_user u ")
        .append("    ON ug.fuserid = u.fid ")
        .append("LEFT JOIN t_sec_user_l ul ")
        .append("    ON u.fid = ul.fid ")
        .append("    AND ul.flocaleid = ? ")
        .append("LEFT JOIN t_sec_user_u uu ")
        .append("    ON u.fid = uu.fid ")
        .append("LEFT JOIN t_sec_userposition up ")
        .append("    ON u.fid = up.fid ")
        .append("    AND up.fispartjob = '0' ")
        .append("LEFT JOIN t_org_structure os ")
        .append("    ON up.forgstructureid = os.fid ")
        .append("LEFT JOIN t_org_structure_l osl ")
        .append("    ON os.fid = osl.fid ")
        .append("    AND osl.flocaleid = ? ")
        .append("LEFT JOIN t_lic_group g ")
        .append("    ON ug.fgroupid = g.fid ")
        .append("LEFT JOIN t_lic_group_l gl ")
        .append("    ON g.fid = gl.fid ")
        .append("    AND gl.flocaleid = ?; ");

        // Parameters bind in placeholder order: first the range start and end as timestamps for
        // BETWEEN, then the language once each for the user, department and group name joins.
        DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sqlBuilder.toString(),
                new Object[]{new Timestamp(startDate.getTime()), new Timestamp(endDate.getTime()),
                        languageId, languageId, languageId});

        // 表头排序
        DataSet result;
        String sortInfo = reportQueryParam.getSortInfo();
        if (StringUtils.isNotEmpty(sortInfo)) {
            // A header sort replaces the default order completely. Otherwise groups are sorted by
            // name, with the most frequent users first inside each group and ties sorted by user
            // name.
            result = ds.orderBy(new String[]{sortInfo});
        } else {
            result = ds.orderBy(new String[]{"groupname asc", "usefreq desc", "username asc"});
        }

        // 表头过滤
        List<QFilter> headFilters = filter.getHeadFilters();
        if (!headFilters.isEmpty()) {
            for (QFilter headFilter : headFilters) {
                // Each header filter is applied to the output of the previous one, so several
                // filters combine as AND.
                result = result.filter(headFilter.toString());
            }
        }

        return result;
    }

    /**
     * Turns a collection of records, or an ArrayList of Long ids, into a parenthesised comma list;
     * for example, ids 3 and 7 give (3,7). Record primary keys are cast to Long, so they must be
     * Long values.
     */
    private String toInClause(Object ids) {
        StringBuilder sb = new StringBuilder("(");
        if (ids == null) {
            return "()";
        }
        if (ids instanceof DynamicObjectCollection) {
            DynamicObjectCollection dyCol = (DynamicObjectCollection) ids;
            if (dyCol.isEmpty()) {
                return "()";
            }
            for (DynamicObject row : dyCol) {
                sb.append(((Long) row.getPkValue()).longValue()).append(",");
            }
        } else if (ids instanceof ArrayList) {
            List<Long> list = (ArrayList<Long>) ids;
            if (list.isEmpty()) {
                return "()";
            }
            for (Long id : list) {
                sb.append(id.longValue()).append(",");
            }
        }
        // 去除最后一个逗号
        sb.deleteCharAt(sb.length() - 1).append(")");
        return sb.toString();
    }

}
