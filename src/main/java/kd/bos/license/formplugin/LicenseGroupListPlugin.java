/*
 * Shows user groups in a list, with each group's name replaced by its license group name where one
 * exists. afterBindData hides the isshowdisabled control. beforeCreateListDataProvider installs
 * the nested provider, which fetches each page normally and then overwrites names from
 * LicenseGroupUtil's map.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

/**
 *
 * 描述： 许可分组列表插件
 *
 **/
public class LicenseGroupListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, "isshowdisabled");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LicenseGroupListDataProvider());
    }

    /**
     * 重写分页取数，按主键将名称替换为许可分组名称
     */
    private static class LicenseGroupListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Fetches the page first; a null or empty page is returned as is, without loading the
            // map.
            DynamicObjectCollection userGroups = super.getData(start, limit);
            if (userGroups == null || userGroups.isEmpty()) {
                return userGroups;
            }
            // Loaded once per page, and the keys are matched against each row's primary key as a
            // string.
            Map licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
            for (DynamicObject userGroup : userGroups) {
                String userGroupName = (String) licenseGroup.get(userGroup.getPkValue().toString());
                // A missing or blank license group name keeps the row's original name.
                if (StringUtils.isNotBlank(userGroupName)) {
                    userGroup.set("name",userGroupName);
                }
            }
            return userGroups;
        }

    }
}
