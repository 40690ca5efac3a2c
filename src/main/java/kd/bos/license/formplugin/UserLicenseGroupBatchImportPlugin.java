/*
 * Validates the rows of a batch import that assigns users to license groups before they are saved,
 * drops each invalid row from the batch and logs why. beforeSave makes two passes over the rows.
 * The first pass checks that each row has a group, a user and, when legal-person assignment is on,
 * an org, each matched by id or by number, and collects the numbers and ids to resolve. The helper
 * methods then turn numbers into ids and ids into user records. The second pass fails rows whose
 * user is unknown, disabled or outside the current user's admin scope, or whose group cannot be
 * resolved. The helpers share a per-account local memory cache that keeps user and org lookups
 * between batches.
 */
package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.bean.User;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/*
  功能: 用户分组导入,校验当前用户对导入用户的用户管理权
 */
public class UserLicenseGroupBatchImportPlugin extends BatchImportPlugin {

    /**
     * Cache name; together with the account id it selects the local memory cache that all the
     * lookup helpers use.
     */
    private static final String CACHE_NAME = "UserLicenseGroupBatchImportLocalCache";

    /**
     * Shared settings for that cache, filled once by the static block below.
     */
    private static final CacheConfigInfo CACHE_CONFIG = new CacheConfigInfo();

    /**
     * Cache key for the map from user number to User, which converUserIdByNumber reads and
     * extends.
     */
    private static final String USER_NUM_TO_USER_INFO_KEY = "USERNUMTOUSERINFO";

    /**
     * Cache key for the map from user id to User, which getUserInfoById reads and extends.
     */
    private static final String USER_ID_TO_USER_INFO_KEY = "USERIDUSERINFO";

    /**
     * Cache key for the map from org number to org id, which converOrgIdByNumber reads and
     * extends.
     */
    private static final String ORG_NUM_TO_ID_KEY = "ORGNUMTOID";

    private static final String DEFAULT_IMPORT_TYPE = "overridenew";

    private static final String GROUP_KEY = "group";

    private static final String USER_KEY = "user";

    private static final String IMPORT_PROP_KEY = "importprop";

    private static final String NUMBER_KEY = "number";

    private static final String ID_KEY = "id";

    static {
        // Sets the timeout to 300 (5 * 60) and keeps at most 10000 items.
        CACHE_CONFIG.setTimeout(5 * 60);
        CACHE_CONFIG.setMaxItemSize(10000);
    }
    //获取本地缓存
    private static LocalMemoryCache getLocalCache() {
        // Returns one cache per account id, created on first use and then reused by every instance
        // of this plugin.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CACHE_NAME, RequestContext.get().getAccountId(), CACHE_CONFIG);
    }

    public String getDefaultKeyFields() {
        // Rows are keyed by the pair of group and user, which gives the string "group,user".
        return GROUP_KEY.concat(",").concat(USER_KEY);
    }

    @Override
    public List<String> getDefaultLockUIs() {
        // Adds the panel flexpanelap1 to the inherited list, so the list the parent returns must
        // accept additions.
        List<String> list = super.getDefaultLockUIs();
        list.add("flexpanelap1");
        return list;
    }

    public String getDefaultImportType() {
        return DEFAULT_IMPORT_TYPE;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The parent runs first. Rows dropped below are removed from billdatas, so they never
        // reach the save.
        super.beforeSave(billdatas, logger);
        if (CollectionUtils.isEmpty(billdatas)) {
            return;
        }

        // An explicit iterator is needed because invalid rows are removed during the loop;
        // removing them inside a for-each loop would throw ConcurrentModificationException.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        //记录用户的id
        Set<Long> userIds = new HashSet<>(16);
        // Groups, users and orgs matched by number are first stored with a null id and filled in
        // bulk after the loop, so each kind is looked up once per batch instead of once per row.
        Map<String, Long> groupNumberToId = new HashMap<>(16);
        Map<String, Long> userNumberToId = new HashMap<>(16);
        Map<String, Long> orgNumberToId = new HashMap<>(16);
        //是否启用法人组织分配
        boolean enableOrg = LicenseServiceUtil.isEnableLegalPersonAssign();
        //当前用户有用户管理权的用户ID
        List<Long> adminChargeUserIds = getAdminChargeUsers();

        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            if (null == importBillData) {
                continue;
            }

            JSONObject dataJson = importBillData.getData();
            if (CollectionUtils.isEmpty(dataJson)) {
                continue;
            }

            //group
            JSONObject groupJson = dataJson.getJSONObject(GROUP_KEY);
            if (null == groupJson) {
                //分组为空,日志打印:分组为空,引入失败
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("分组为空，引入失败。", "UserLicenseGroupBatchImportPlugin_0", "bos-license-formplugin", new Object[0])).fail();
                //清除billdatas的当前数据
                iterator.remove();
                continue;
            }
            //分组导入
            String groupImportProp = groupJson.getString(IMPORT_PROP_KEY);
            //按编码匹配
            if (NUMBER_KEY.equals(groupImportProp)) {
                // Because importprop equals number, the key is the group's number value.
                // converGroupIdByNumber replaces the null placeholder later, and it stays null if
                // no group has that number.
                groupNumberToId.put(groupJson.getString(groupImportProp), null);

            } else if (!ID_KEY.equals(groupImportProp)) {
                //既不是按分组内码匹配又不是按分组编码匹配,日志打印:缺少分组内码或编码属性,清除billdatas当前的数据
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("缺少分组内码或编码属性。", "UserLicenseGroupBatchImportPlugin_1", "bos-license-formplugin", new Object[0])).fail();
                iterator.remove();
                continue;
            }

            //user
            JSONObject userJson = dataJson.getJSONObject(USER_KEY);
            if (null == userJson) {
                //逻辑同group,日志打印:人员为空。
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("人员为空。", "UserLicenseGroupBatchImportPlugin_2", "bos-license-formplugin", new Object[0])).fail();
                iterator.remove();
                continue;
            }
            String userImportProp = userJson.getString(IMPORT_PROP_KEY);
            if (NUMBER_KEY.equals(userImportProp)) {

                userNumberToId.put(userJson.getString(userImportProp), null);

            } else if (ID_KEY.equals(userImportProp)) {

                //按内码匹配,内码可能不是长整型,先判断类型
                Object idObj = userJson.get(userImportProp);
                // The id may arrive as a Long or as another type. For example, the string "1001"
                // parses to 1001, while "abc", or a missing id turned into the text "null", throws
                // and fails the row.
                if (idObj instanceof Long) {
                    userIds.add((Long) idObj);
                } else {
                    try {
                        long id = Long.valueOf(String.valueOf(idObj));
                        userIds.add(id);
                    } catch (Exception e) {
                        logger.log(importBillData.getStartIndex(), ResManager.loadKDString("类型错误，人员内码类型要求是长整型。", "UserLicenseGroupBatchImportPlugin_3", "bos-license-formplugin", new Object[0])).fail();
                        iterator.remove();
                        continue;
                    }
                }

            } else {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("缺少用户内码或编码属性。", "UserLicenseGroupBatchImportPlugin_4", "bos-license-formplugin", new Object[0])).fail();
                iterator.remove();
                continue;
            }

            // The org is required only when legal-person assignment is enabled; otherwise the org
            // column is ignored.
            if (enableOrg) {
                JSONObject orgJson = dataJson.getJSONObject("org");
                if (null == orgJson) {
                    logger.log(importBillData.getStartIndex(), ResManager.loadKDString("法人组织为空。", "UserLicenseGroupBatchImportPlugin_5", "bos-license-formplugin", new Object[0])).fail();
                    iterator.remove();
                    continue;
                }
                String orgImportProp = orgJson.getString(IMPORT_PROP_KEY);
                if (NUMBER_KEY.equals(orgImportProp)) {
                    // Same null placeholder as for groups, filled later by converOrgIdByNumber.
                    orgNumberToId.put(orgJson.getString(orgImportProp), null);
                } else if (!ID_KEY.equals(orgImportProp)) {
                    logger.log(importBillData.getStartIndex(), ResManager.loadKDString("缺少法人组织内码或编码属性。", "UserLicenseGroupBatchImportPlugin_6", "bos-license-formplugin", new Object[0])).fail();
                    iterator.remove();
                }
            }
        }
        //获取分组id
        converGroupIdByNumber(groupNumberToId);
        //获取用户id
        converUserIdByNumber(userNumberToId);
        //获取法人组织id
        converOrgIdByNumber(orgNumberToId);
        //key:userId,value:用户信息
        Map<Long, User> userInfo = null;
        //按内码填写的用户,及通过编码找到的userid,一并获取用户信息
        userIds.addAll(userNumberToId.values());
        userInfo = getUserInfoById(userIds);
        // The second pass runs only over rows that survived the first, so every row here has a
        // group object and a user object with a valid importprop.
        Iterator<ImportBillData> userIterator = billdatas.iterator();
        while (userIterator.hasNext()) {
            ImportBillData next = userIterator.next();
            if (null == next) {
                continue;
            }

            JSONObject dataJson = next.getData();
            if (CollectionUtils.isEmpty(dataJson)) {
                continue;
            }
            //user
            JSONObject userJson = dataJson.getJSONObject(USER_KEY);
            //人员id
            Long userId = null;
            // A user matched by id gives its id here. A user matched by number has no id and falls
            // back to the map filled by converUserIdByNumber, where an unknown number still maps
            // to null.
            userId = userJson.getLong(ID_KEY);
            String userNumber = userJson.getString(NUMBER_KEY);
            if(null == userId){
                //获取人员
                userId = userNumberToId.get(userNumber);
            }
            if( null == userId){
                logger.log(next.getStartIndex(), ResManager.loadKDString("人员信息不存在，引入失败。", "UserLicenseGroupBatchImportPlugin_7", "bos-license-formplugin", new Object[0])).fail();
                userIterator.remove();
                continue;
            }
            // userInfo holds only ids found in bos_user, so a missing entry means the user does
            // not exist.
            User user = userInfo.get(userId);
            if(null == user){
                //不存在该用户的信息
                logger.log(next.getStartIndex(), ResManager.loadKDString("人员信息不存在，引入失败。", "UserLicenseGroupBatchImportPlugin_7", "bos-license-formplugin", new Object[0])).fail();
                userIterator.remove();
                continue;
            }
            // A user passes only when enabled and not forbidden, and then only if the current user
            // has admin charge over them. The message names the user by number, or by id when the
            // row matched by id.
            if (!user.isForbidden() && user.isEnable()) {
                //用户是否有权限管理
                if (!adminChargeUserIds.contains(userId)) {
                    logger.log(next.getStartIndex(), String.format(ResManager.loadKDString("无%1$s用户管理权，导入失败。", "UserLicenseGroupBatchImportPlugin_9", "bos-license-formplugin", new Object[0]), null == userNumber ? String.valueOf(userId) : userNumber)).fail();
                    userIterator.remove();
                    continue;
                }
            } else {
                logger.log(next.getStartIndex(), String.format(ResManager.loadKDString("用户%1$s已禁用，导入失败。", "UserLicenseGroupBatchImportPlugin_8", "bos-license-formplugin", new Object[0]), null == userNumber ? String.valueOf(userId) : userNumber)).fail();
                userIterator.remove();
                continue;
            }

            JSONObject groupJson = dataJson.getJSONObject(GROUP_KEY);

            //获取分组id
            Long groupId = null;
            // Group id parsing follows the same rule as the user id in the first pass. groupId
            // stays null when the group was matched by number.
            Object groupIdObj = groupJson.get(ID_KEY);
            if (null != groupIdObj) {
                if (groupIdObj instanceof Long) {
                    groupId = (Long) groupIdObj;
                } else {
                    try {
                        groupId = Long.valueOf(String.valueOf(groupIdObj));
                    } catch (Exception e) {
                        logger.log(next.getStartIndex(), ResManager.loadKDString("类型错误，分组内码类型要求是长整型。", "UserLicenseGroupBatchImportPlugin_10", "bos-license-formplugin", new Object[0])).fail();
                        userIterator.remove();
                        continue;
                    }
                }
            }
            if(null == groupId){
                // For groups matched by number, this is the id that converGroupIdByNumber found,
                // or null when no license group has that number.
                groupId = groupNumberToId.get(groupJson.getString(NUMBER_KEY));
            }

            if( null == groupId){
                // This is the last check of the loop, so no continue is needed after removing the
                // row.
                logger.log(next.getStartIndex(), ResManager.loadKDString("分组不存在，引入失败。", "UserLicenseGroupBatchImportPlugin_11", "bos-license-formplugin", new Object[0])).fail();
                userIterator.remove();
            }
        }

    }

    /**
     * 通过设置的编码获取分组内码
     * @param groupNumberToId
     */
    public void converGroupIdByNumber(Map<String, Long> groupNumberToId) {
        // Nothing to resolve when no row matched its group by number.
        if (CollectionUtils.isEmpty(groupNumberToId)) {
            return;
        }
        // Loads every license group as a number mapped to id text and keeps only the requested
        // numbers. For example, requested {G01=null} with all groups {G01="55", G02="56"} gives
        // {G01=55}.
        Map<String, String> allGroupNumberAndId = LicenseGroupUtil.getAllLicGroupNumberAndId();
        Set<Map.Entry<String, String>> entries = allGroupNumberAndId.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String groupNumber = entry.getKey();
            if (groupNumberToId.containsKey(groupNumber)) {
                groupNumberToId.put(groupNumber, Long.valueOf(entry.getValue()));
            }
        }
    }
    //获取用户id
    public void converUserIdByNumber(Map<String, Long> usernumberToId) {
        if (CollectionUtils.isEmpty(usernumberToId)) {
            return;
        }

        // Cached number-to-User map from earlier batches. A fresh empty map is used when the cache
        // holds none or the entry has expired.
        Map<String, User> userNumberUserInfo = (Map<String, User>) getLocalCache().get(USER_NUM_TO_USER_INFO_KEY);

        if (null == userNumberUserInfo) {

            userNumberUserInfo = new HashMap<>(16);
        }
        Map<String, User> finalUserNumberUserInfo = userNumberUserInfo;
        // Fills ids for numbers already in the cache without querying the database; the enable and
        // forbidden flags of these users are the ones stored when they were cached.
        userNumberUserInfo.forEach((number, userinfo) -> {

            if (usernumberToId.containsKey(number)) {
                usernumberToId.put(number, userinfo.getUserId());
            }
        });

        // Numbers that still have no id after the cache pass. If none remain, no query is made.
        List<String> noUerNumbers = usernumberToId.entrySet().stream().filter(item -> item.getValue() == null).map(Map.Entry::getKey).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(noUerNumbers)) {
            return;
        }

        Map<String, User> beAddCacheLocal = new HashMap<>(noUerNumbers.size());
        // One query with an in filter fetches all remaining users with their enable and forbidden
        // flags. Numbers absent from bos_user keep a null id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserLicenseGroupBatchImportPlugin.converUserIdByNumber", "bos_user", "id, number, isforbidden,enable",
                new QFilter[]{new QFilter(NUMBER_KEY, "in", noUerNumbers)}, "");) {

            Row row = null;
            String number = null;
            Long id = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                number = row.getString(NUMBER_KEY);
                id = row.getLong(ID_KEY);

                // 把用户信息加入缓存
                beAddCacheLocal.put(number, new User(row.getLong(ID_KEY), number, null, null, null, null, row.getBoolean("enable"), row.getBoolean("isforbidden")));
                usernumberToId.put(number, id);
            }
        }

        // 把查询到的用户信息放入缓存
        finalUserNumberUserInfo.putAll(beAddCacheLocal);
        // The merged map is written back under the same key, so the next batch for this account
        // can skip these users.
        getLocalCache().put(USER_NUM_TO_USER_INFO_KEY, finalUserNumberUserInfo);

        return;

    }

    /**
     * 获取法人组织id
     * @param orgNumberToId
     */
    public void converOrgIdByNumber(Map<String, Long> orgNumberToId) {
        //校验
        if (CollectionUtils.isEmpty(orgNumberToId)) {
            return;
        }
        //从本地缓存获取法人组织:orgid
        Map<String, Long> orgToIdLocal = (Map<String, Long>) getLocalCache().get(ORG_NUM_TO_ID_KEY);
        // Starts from an empty map when nothing is cached yet or the entry has expired.
        if (null == orgToIdLocal) {
            orgToIdLocal = new HashMap<>(16);
        }
        Map<String, Long> finalOrgToIdLocal = orgToIdLocal;
        //用缓存中的组织id填充
        orgToIdLocal.forEach((number, orgId) -> {

            if (orgNumberToId.containsKey(number)) {
                orgNumberToId.put(number, orgId);
            }
        });

        // Org numbers that still have no id after the cache pass decide whether the database is
        // queried.
        List<String> noOrgNumbers = orgNumberToId.entrySet().stream().filter(item -> item.getValue() == null).map(Map.Entry::getKey).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(noOrgNumbers)) {
            return;
        }
        //去数据库查询  orgid
        SqlBuilder builder = new SqlBuilder();
        // Queries t_org_org directly through the base route. Each row found overwrites the null
        // for its number.
        builder.append("select fid,fnumber from t_org_org where ");
        builder.appendIn("fnumber", orgNumberToId.keySet().toArray());
        DB.query(DBRoute.base, // 指定数据路由规则
                builder, // 查询 SQL 语句
                (ResultSet results) -> { //将查询到的组织id写入orgNumberToId

                    while (results.next()) {
                        orgNumberToId.put(results.getString("fnumber"), results.getLong("fid"));
                    }

                    return null;
                });
        // Every requested number goes into the cache, including those still mapped to null. Such
        // an entry counts as missing on the next lookup and is queried again.
        finalOrgToIdLocal.putAll(orgNumberToId);

        getLocalCache().put(ORG_NUM_TO_ID_KEY, finalOrgToIdLocal);
    }
    //通过人员ID获取用户信息
    public Map<Long, User> getUserInfoById(Collection<Long> userIds) {

        // An empty input returns an immutable empty map without touching the cache.
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }
        // Copies the ids into a set, which removes duplicates and lets the ids already found be
        // subtracted below.
        Set<Long> userIdSet = new HashSet<>(userIds);

        //查询本地缓存
        Map<Long, User> allUserInfoById = (Map<Long, User>) getLocalCache().get(USER_ID_TO_USER_INFO_KEY);

        if (null == allUserInfoById) {
            allUserInfoById = new HashMap<>(16);
        }
        Map<Long, User> result = new HashMap<>(16);
        // Cache hits go straight into the result. For example, asking for {1, 2, 3} with 1 and 2
        // cached leaves only 3 for the query.
        allUserInfoById.forEach((k, v) -> {
            if(userIdSet.contains(k)){
                result.put(k, v);
            }
        });
        userIdSet.removeAll(result.keySet());
        //缓存中没有的用户从数据库查询
        if (!CollectionUtils.isEmpty(userIdSet)) {
            Map<Long, User> beAddCache = new HashMap<>(16);
            // Ids not found in bos_user are absent from the result, and beforeSave reports them as
            // missing users.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserLicenseGroupBatchImportPlugin.converUserIdByNumber", "bos_user", "id, number, isforbidden,enable",
                    new QFilter[]{new QFilter(ID_KEY, "in", userIdSet)}, "");) {

                Row row = null;
                while (dataSet.hasNext()) {
                    row = dataSet.next();
                    Long id = row.getLong(ID_KEY);
                    beAddCache.put(id, new User(id, row.getString(NUMBER_KEY), null, null, null, null,
                            row.getBoolean("enable"), row.getBoolean("isforbidden")));
                }

            }
            result.putAll(beAddCache);

            allUserInfoById.putAll(beAddCache);
            // Newly loaded users are merged into the shared id map and written back for later
            // batches.
            getLocalCache().put(USER_ID_TO_USER_INFO_KEY, allUserInfoById);
        }

        return result;
    }
    //获取有管理权限的用户id
    public List<Long> getAdminChargeUsers() {
        // Ids of the users the current user may administer. A null answer becomes an empty list,
        // so contains in beforeSave never runs on null and every user then fails the admin check.
        List<Long> adminChargeUsers = PermissionServiceHelper.getAdminChargeUsers(RequestContext.get().getCurrUserId());

        return null == adminChargeUsers ? Collections.emptyList() : adminChargeUsers;
    }

}
