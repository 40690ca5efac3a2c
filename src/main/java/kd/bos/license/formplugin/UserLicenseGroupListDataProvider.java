/*
 * Adds display data to each page of list rows after the base provider loads it. Each row gets its
 * license group name from the group lookup. Rows are then grouped by user id, so that one query on
 * bos_userposition, limited to rows where ispartjob is false, can copy each user's organization
 * name and structure full name into mainorg and mainorgfullname. The select-all-rows primary-key
 * switch is widened with a license-specific flag.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户主机授权访问控制
 */
public class UserLicenseGroupListDataProvider extends ListDataProvider {

    /**
     * 重写获取数据方法
     * @param startRowIndex 从第几条记录开始
     * @param pageRowCount 需要获取多少条数据
     * @return 用户访问组数据
     */
    @Override
    public DynamicObjectCollection getData(int startRowIndex, int pageRowCount) {
        // The base provider has already applied paging, so only the requested page is decorated; a
        // null or empty page is returned untouched.
        DynamicObjectCollection dynamicObjects = super.getData(startRowIndex, pageRowCount);
        // 没有数据时直接返回
        if (dynamicObjects == null || dynamicObjects.isEmpty()){
            return dynamicObjects;
        }
        // 构造空间大小的数据
        Map<Long, List<DynamicObject>> map = new HashMap<>(dynamicObjects.size());
        // 获取主机授权访问组数据
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        // 遍历获取到用户id
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Null rows are skipped but stay in the returned collection.
            if (null == dynamicObject) {
                continue;
            }
            // 尝试获取用户ID
            if (!dynamicObject.containsProperty("user_id")) {
                // This stops the whole loop, so the row lacking user_id and every row after it get
                // neither a group name nor main organization data.
                break; // 该字段不存在，将不展示主业信息
            }
            // 向map中存放用户id和数据
            long userId = dynamicObject.getLong("user_id");
            // Several rows can share one user id, so a list per id lets one position row update
            // all of them.
            map.computeIfAbsent(userId, k -> new ArrayList<>()).add(dynamicObject);
            // 设置用户访问组名称
            String groupName = licenseGroup.get(dynamicObject.getString("group.id"));
            // A group id missing from the lookup leaves the loaded group.name unchanged.
            if (StringUtils.isBlank(groupName)) {
                continue;
            }
            dynamicObject.set("group.name", groupName);
        }
        // Empty only when the first non-null row lacked user_id, so no query is needed.
        if (map.isEmpty()){
            return dynamicObjects;
        }
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("select_user_position","bos_userposition"
                , "user,org.name,orgstructure.fullname", new QFilter[]{new QFilter("ispartjob", "=", Boolean.FALSE),
                        new QFilter("user", "in", map.keySet())}, "")) {
            for (Row row : queryDataSet) {
                // A user with several matching position rows is written once per row, so the last
                // row read wins.
                List<DynamicObject> list = map.get(row.getLong("user"));
                if (list != null && !list.isEmpty()) {
                    for (DynamicObject dynamicObject : list) {
                        String fullname = row.getString("orgstructure.fullname");
                        // Each target field is set only if the row has that property and the value
                        // is non-empty.
                        if (StringUtils.isNotEmpty(fullname) && dynamicObject.containsProperty("mainorgfullname")) {
                            dynamicObject.set("mainorgfullname", fullname);
                        }
                        String name = row.getString("org.name");
                        if (StringUtils.isNotEmpty(name) && dynamicObject.containsProperty("mainorg")) {
                            dynamicObject.set("mainorg", name);
                        }
                    }
                }
            }
        }
        return dynamicObjects;
    }

    @Override
    protected boolean isOnlyPK4SelectedAllRows() {
        // Either the base setting or the LicenseUtil flag turns primary-key-only selection on.
        return super.isOnlyPK4SelectedAllRows() || LicenseUtil.isOnlyPK4SelectedAllRowsByUserGroupList();
    }
}
