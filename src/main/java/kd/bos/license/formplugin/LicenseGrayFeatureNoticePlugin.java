/*
 * Builds a notice of gray features that are still flagged for a reminder, and lets the user open
 * the gray-feature form or stop further reminders. After data binding, loadNoticeData reads the
 * flagged feature rows and collects their distinct scheme ids. It fills the entry grid with one
 * row per scheme and stores every matched feature id in the page cache. Clicking the detail button
 * opens the gray-feature menu in app secm when the main view has a tab container, then closes the
 * notice. On close, if the no-show box is ticked, the cached feature ids are marked so the
 * reminder query no longer selects them.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.util.StringUtils;

/**
 * description: 灰度特性提示界面
 */
public class LicenseGrayFeatureNoticePlugin extends AbstractListPlugin {
    /**
     * Entry grid that receives one row per distinct scheme, not one per feature.
     */
    private final static String GRAY_FEATURE_ENTRY = "grayfeature";
    private final static String FEATURE_NAME = "feature_name";
    private final static String FEATURE_INTRODUCE = "feature_introduce";
    private final static String COLOR_MARK = "color_mark";
    private final static String INTRODUCE = "introduce";
    private final static String SHOW_DETAIL = "showdetail";
    private final static String NO_SHOW = "no_show";
    /**
     * Form id used both to find the runtime menu and as the formnumber passed when opening the
     * app.
     */
    private final static String GRAY_FEATURE_FORM = "lic_grayfeature";
    /**
     * Key of the tab control the main view must contain before the detail page is opened.
     */
    private final static String TAB_AP = "tabap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载许可方案数据
        loadNoticeData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only acts on showdetail; no_show is read as a value in beforeClosed.
        this.addClickListeners(SHOW_DETAIL, NO_SHOW);
    }

    private void loadNoticeData() {
        // Clears existing rows first so that binding the data again does not append duplicate
        // rows.
        this.getModel().deleteEntryData(GRAY_FEATURE_ENTRY);
        // Filled from inside the first query's callback and holds every matched feature id,
        // including several ids that share one scheme.
        List<Object> featureIds = new ArrayList<>(16);
        // Selects features with reminder sign '1' whose status is neither '10' nor '11'. The set
        // drops repeated scheme ids while the list keeps first-seen order: rows
        // (f1,s1),(f2,s1),(f3,s2) give featureIds [f1,f2,f3] and schemeIds [s1,s2].
        List<Object> schemeIds = DB.query(DBRoute.base, "select fid featureId,fschemeid from t_lic_grayfeature where fremindersign = '1' and fstatus <> '10' and fstatus <> '11' ",
                rs -> {
                    Set<Object> schemeIdSet = new HashSet<>(16);
                    List<Object> schemeIdList = new ArrayList<>(16);
                    while (rs.next()) {
                        Object schemeId = rs.getObject("fschemeid");
                        featureIds.add(rs.getObject("featureId"));
                        if (schemeIdSet.add(schemeId)) {
                            schemeIdList.add(schemeId);
                        }
                    }
                    return schemeIdList;
                });
        // With no matching feature, the grid stays empty, the introduction is not set and no
        // featureIds entry is cached, so beforeClosed updates nothing.
        if (null != schemeIds && !schemeIds.isEmpty()) {
            // Adds one entry row per returned scheme and returns the last row index plus one.
            // showCount therefore counts schemes, and it is 0 when no scheme row is found.
            int showCount = DB.query(DBRoute.base, new SqlBuilder().append("select fname featureName ,fintroduction featureIntroduction from t_lic_grayfeaturescheme where ")
                            .appendIn("fid", schemeIds),
                    rs -> {
                        int count = 0;
                        while (rs.next()) {
                            int rowIndex = this.getModel().createNewEntryRow(GRAY_FEATURE_ENTRY);
                            String featureName = rs.getString("featureName");
                            String featureIntroduction = rs.getString("featureIntroduction");
                            this.getModel().setValue(FEATURE_NAME, featureName, rowIndex);
                            this.getModel().setValue(FEATURE_INTRODUCE, featureIntroduction, rowIndex);
                            // The colour mark cycles through 0 to 4 by row index, so row 5 gets 0
                            // again and row 7 gets 2.
                            this.getModel().setValue(COLOR_MARK, rowIndex % 5, rowIndex);
                            count = rowIndex + 1;
                        }
                        return count;
                    });
            // Stored as JSON in the page cache because beforeClosed runs in a later request and
            // needs the same ids.
            getView().getPageCache().put("featureIds", SerializationUtils.toJsonString(featureIds));
            this.getModel().setValue(INTRODUCE, String.format(ResManager.loadKDString("现有%1$s个新增的灰度特性，你可以查看详情并申请灰度许可进行试用。", "LicenseGrayFeatureNoticePlugin_0", "bos-license-formplugin", new Object[0]), showCount));
            // Both controls are refreshed explicitly because their values were set in code after
            // binding.
            this.getView().updateView(GRAY_FEATURE_ENTRY);
            this.getView().updateView(INTRODUCE);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on only the two registered buttons raising click events here.
        Button control = (Button) evt.getSource();
        String key = control.getKey();
        if (SHOW_DETAIL.equals(key)) {
            openDetail();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // String.valueOf turns a null value into "null", which parses as false, so an unset box
        // sends no update.
        if (Boolean.parseBoolean(String.valueOf(this.getModel().getValue(NO_SHOW)))) {
            String featureIdsJson = this.getView().getPageCache().get("featureIds");
            if (!StringUtils.isEmpty(featureIdsJson)) {
                List featureIds = SerializationUtils.fromJsonString(featureIdsJson, List.class);
                SqlBuilder sb = new SqlBuilder();
                // Sign '2' moves these features out of loadNoticeData's '1' filter, so they are
                // not shown again.
                sb.append("update t_lic_grayfeature set fremindersign = '2' where ")
                        .appendIn("fid", featureIds);
                DB.execute(DBRoute.base, sb);
            }
        }
    }

    private void openDetail() {
        IFormView view = this.getView();

        IFormView mainView = view.getMainView();
        // Outside a main view with a tab container, the notice only closes.
        if (null == mainView || null == mainView.getControl(TAB_AP)) {
            view.close();
            return;
        }
        // Looks up the runtime menu of the gray-feature form in app secm and takes the first row's
        // id, or null if there is none.
        String menuId = DB.query(DBRoute.meta, "select fid menuId from t_meta_menuruntime where fformid = '" + GRAY_FEATURE_FORM + "' and fappid = 'secm'", rs -> {
            if (rs.next()) {
                return rs.getString("menuId");
            } else {
                return null;
            }
        });
        if (StringUtils.isNotEmpty(menuId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo("secm");
            AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo("secm", menuId);
            // If either metadata entry is missing, the notice closes without opening anything.
            if (null == appInfo || null == appMenuInfo) {
                this.getView().close();
                return;
            }
            // Carries the view, app name and home number, form id and menu parameters that
            // OpenPageUtils.openApp uses to open the menu page.
            Map<String, Object> data = new HashMap<>();
            data.put("view", this.getView());
            data.put("appname", appInfo.getName());
            data.put("appmainnumber", appInfo.getHomeNum());
            data.put("formnumber", GRAY_FEATURE_FORM);
            data.put("parametertype", appMenuInfo.getParamType());
            data.put("parameter", appMenuInfo.getParams());
            data.put("menuname", appMenuInfo.getName().getLocaleValue());

            OpenPageUtils.openApp("secm", menuId, data, this.getView());
        }
        // Reached whether or not a menu id was found, so the notice closes in every path.
        this.getView().close();
    }
}
