/*
 * Builds the rows of a license-group consumption list, one per limited group of type "1", with
 * total, used, unsynced and warning counts. Names get a suffix when a group is not yet effective
 * or has expired. getData reads license details, counts user-group rows per group and sync status,
 * optionally for one legal person taken from the page cache, sorts the groups, then fills the
 * rows. If a recomputed usage exceeds a group's total, it restores the license snapshot with the
 * highest type, first downloading license users when no snapshot exists. Results go to the page
 * cache for the form and to the list query result.
 */
package kd.bos.license.formplugin.dataprovider;

import com.ibm.icu.util.Calendar;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class LicenseGroupConsumeProvider extends ListDataProvider {
    private static final String SNAPSHOT_ENTITY = "lic_snapshot";
    private static final String CONSUME_DETAIL_ENTITY = "lic_groupconsumedetail";
    private static final String GROUP_NAME = "group_name";
    private static final String GROUP_TOTAL = "group_total";
    private static final String GROUP_USED = "group_used";
    private static final String GROUP_UNSYNC = "group_unsync";
    private static final String GROUP_WARN = "group_warn";
    private static final String BOS_LICENSE_FORMPLUGIN = "bos-license-formplugin";

    /**
     * Optional form view; without it no legal person is read and nothing is written to the page
     * cache.
     */
    private IFormView view = null;

    /**
     * Reset and recounted on every getData call, and returned by all four count getters.
     */
    private int dataCount = 0;

    private String expiredSuffix = ResManager.loadKDString("（已过期）", "UserLicenseGroupListPlugin_103",
        BOS_LICENSE_FORMPLUGIN, new Object[0]);
    private String notEffectiveSuffix =
        ResManager.loadKDString("（未生效）", "UserLicenseGroupListPlugin_104", BOS_LICENSE_FORMPLUGIN, new Object[0]);

    // 总数为该值的分组不参与消耗统计
    private static final int UNLIMITED_COUNT = 999999;
    private static final Log LOG = LogFactory.getLog(LicenseGroupConsumeProvider.class);

    public LicenseGroupConsumeProvider() {
        super();
    }

    public LicenseGroupConsumeProvider(IFormView view) {
        this.view = view;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // start and limit are ignored, so the full list is always built and returned.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(CONSUME_DETAIL_ENTITY);
        DynamicObjectCollection lists = new DynamicObjectCollection(dataEntityType, null);
        Map<String, DynamicObject> groupInfo = new HashMap<>(16);
        Set<Integer> colorColumn = new HashSet<>(16);
        Map<String, String> keyAndBeginDate = new HashMap<>(16);
        String legalPersonId = null;
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (null != view && enableLegalPersonAssign) {
            legalPersonId = (String)this.view.getPageCache().get("legalpersonId");
        }
        DynamicObjectCollection groupDOs = QueryServiceHelper.query("lic_license",
            "lic_licensedetail.group.id,lic_licensedetail.group.name,lic_licensedetail.group.type,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.begindate,lic_licensedetail.enddate", null);
        // With legal-person assignment on but no legal person chosen, an empty collection is
        // returned before the page cache or query result is touched.
        if (enableLegalPersonAssign && StringUtils.isEmpty(legalPersonId)) {
            return lists;
        }
        // A legal person id of "0" means no legal-person filtering, so the global counts are used.
        boolean legalFlag = enableLegalPersonAssign && !"0".equals(legalPersonId);
        // 【1】查询激活和未激活的
        Map<String, Integer> licenseGroupActive = new HashMap<>(16);
        Map<String, Integer> licenseGroupNotActive = new HashMap<>(16);
        Map<String, Integer> licenseGroupUnSync = new HashMap<>(16);
        Map<String, Integer> legalGroupMap = new HashMap<>(16);
        // Per group id, three slots: [0] holds the count with sync status "1", [1] the count with
        // status "2", and [2] the sum of every other status. A slot stays null if its status never
        // occurs.
        HashMap<String, Integer[]> groupInfoCurrDCMap = new HashMap<>(16);
        List<Long> groupIds = new ArrayList<>(16);
        StringBuilder groupList = new StringBuilder();
        Object[] groupListParams = new Object[0];
        if (legalFlag) {
            groupList.append(
                "select fgroupid,fsyncstatus,count(1) fcount from t_lic_userlicensegroup where forgid = ?");
            groupList.append(" group by fgroupid ,fsyncstatus");
            groupListParams = new Object[] {legalPersonId};
            // In legal mode, each group's assigned number for this legal person later replaces the
            // license total, and groups absent from this table are skipped.
            DB.query(DBRoute.base, "select fgroupid,fassignednum,fusednum from T_LIC_LEGALASSIGN where forgid = ?",
                new Object[] {legalPersonId}, rs -> {
                while (rs.next()) {
                    legalGroupMap.put(rs.getString("fgroupid"), rs.getInt("fassignednum"));
                }
                return null;
            });
        } else {
            groupList.append(
                "select fgroupid,fsyncstatus,count(1) fcount from t_lic_userlicensegroup  group by fgroupid ,fsyncstatus");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DB.query(DBRoute.base, groupList.toString(), groupListParams, rs -> {
            while (rs.next()) {
                String fgroupid = rs.getString("fgroupid");
                String fsyncstatus = rs.getString("fsyncstatus");
                int fcount = rs.getInt("fcount");
                Integer[] groupInfoCurrDC = groupInfoCurrDCMap.computeIfAbsent(fgroupid, s -> new Integer[3]);
                if ("1".equals(fsyncstatus)) {
                    groupInfoCurrDC[0] = fcount;
                    licenseGroupActive.put(fgroupid, fcount);
                    continue;
                }
                if ("2".equals(fsyncstatus)) {
                    groupInfoCurrDC[1] = fcount;
                    licenseGroupUnSync.put(fgroupid, fcount);
                    continue;
                }
                // Statuses other than "1" and "2" are summed. For example, rows (g1,"0",3) and
                // (g1,"3",2) leave 5 in both slot [2] and licenseGroupNotActive for g1.
                Integer unActive = licenseGroupNotActive.get(fgroupid);
                if (null == unActive) {
                    groupInfoCurrDC[2] = fcount;
                    licenseGroupNotActive.put(fgroupid, fcount);
                } else {
                    groupInfoCurrDC[2] = groupInfoCurrDC[2] + fcount;
                    licenseGroupNotActive.put(fgroupid, fcount + unActive);
                }
            }
            return null;
        });
        // Drops the per-thread cached license environment entry for the current account before
        // group names are looked up.
        ThreadCache.remove(String.format("%s%s", "LicenseEnvironmentUtil#getLicEnvironmentalInfoFromThreadCache_",
            RequestContext.get().getAccountId()));
        // Localized group names keyed by group id; when a name is empty, the group's own name is
        // used instead.
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        if (null != groupDOs && !groupDOs.isEmpty()) {
            Collator collator = Collator.getInstance(Locale.CHINESE);
            // Groups are ordered by computeStatus descending, so effective (1) comes before not
            // yet effective (0) and then expired (-1). Ties are broken by a Chinese-locale
            // collator on the names, with null names last.
            groupDOs.sort((o1, o2) -> {
                Date startTime1 = o1.getDate("lic_licensedetail.begindate");
                Date endTime1 = o1.getDate("lic_licensedetail.enddate");
                Date startTime2 = o2.getDate("lic_licensedetail.begindate");
                Date endTime2 = o2.getDate("lic_licensedetail.enddate");
                int status1 = computeStatus(startTime1, endTime1);
                int status2 = computeStatus(startTime2, endTime2);
                if (status1 == status2) {
                    String name1 = licenseGroup.get(o1.getString("lic_licensedetail.group.id"));
                    if (StringUtils.isEmpty(name1)) {
                        name1 = o1.getString("lic_licensedetail.group.name");
                    }
                    String name2 = licenseGroup.get(o2.getString("lic_licensedetail.group.id"));
                    if (StringUtils.isEmpty(name2)) {
                        name2 = o2.getString("lic_licensedetail.group.name");
                    }
                    if (name1 == null && name2 == null) {
                        return 0;
                    }
                    if (name1 == null) {
                        return 1;
                    }
                    if (name2 == null) {
                        return -1;
                    }
                    return collator.compare(name1, name2);
                }
                return status1 > status2 ? -1 : 1;
            });
            int totalCount;
            // 【2】重新计算消耗
            Map<Long, Integer> userBindConsume = new HashMap<>(0);
            boolean hasSnapRecovery = false;
            // Usage is recomputed from user bindings only when amount control does not ignore time
            // and no specific legal person is selected. The input is every licensed group whose
            // type is '1'.
            if (!LicenseCache.isCtrlAmountIgnoreTime() && !legalFlag) {
                DB.query(DBRoute.base, "select b.fgroupid from t_lic_group a join t_lic_licensedetail b on a.fid  =  b.fgroupid where a.ftype = '1'", rs -> {
                    while (rs.next()) {
                        groupIds.add(rs.getLong("fgroupid"));
                    }
                    return null;
                });
                userBindConsume = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
            }
            int count = 0;
            dataCount = 0;
            for (DynamicObject dataEntity : groupDOs) {
                DynamicObject group = new DynamicObject(dataEntityType);
                // Skipped groups do not advance count, so the indexes saved in colorColumn match
                // row positions in lists.
                if (!isValidGroup(dataEntity)) {
                    continue;
                }
                String groupId = dataEntity.getString("lic_licensedetail.group.id");
                group.set("id", groupId);
                String groupName = licenseGroup.get(groupId);
                if (StringUtils.isEmpty(groupName)) {
                    groupName = dataEntity.getString("lic_licensedetail.group.name");
                }
                group.set(GROUP_NAME, groupName);
                totalCount = dataEntity.getInt("lic_licensedetail.totalcount");
                int assignedCount = dataEntity.getInt("lic_licensedetail.assignedcount");
                // In legal mode the legal person's assigned number becomes the total, and used
                // becomes the synced count (status "1"), or 0 if there is none.
                if (legalFlag) {
                    Integer legalTotalCount = legalGroupMap.get(groupId);
                    if (null == legalTotalCount) {
                        continue;
                    }
                    totalCount = legalTotalCount;
                    Integer consumeCount = licenseGroupActive.get(groupId);
                    assignedCount = null == consumeCount ? 0 : consumeCount;
                }
                if (null != userBindConsume) {
                    // Group ids must parse as longs. A recomputed count replaces the assigned
                    // count and is capped at the total; for example, a total of 10 with 12
                    // recomputed shows 10 used and flags a snapshot restore.
                    Integer consumeNumber = userBindConsume.get(Long.parseLong(groupId));
                    if (null != consumeNumber) {
                        assignedCount = consumeNumber;
                        if (consumeNumber > totalCount) {
                            hasSnapRecovery = true;
                            assignedCount = totalCount;
                        }
                    }
                }
                group.set(GROUP_TOTAL, totalCount);
                group.set(GROUP_USED, assignedCount);
                Integer unSync = licenseGroupUnSync.get(groupId);
                group.set(GROUP_UNSYNC, null == unSync ? 0 : unSync);
                Integer unEffect = licenseGroupNotActive.get(groupId);
                // The warning column shows the summed count of statuses other than "1" and "2".
                group.set(GROUP_WARN, null == unEffect ? 0 : unEffect);

                Date startTime = dataEntity.getDate("lic_licensedetail.begindate");
                Date endTime = dataEntity.getDate("lic_licensedetail.enddate");
                // Only groups with both dates get a suffix; the end date is adjusted the same way
                // as in computeStatus before the comparison.
                if (null != startTime && null != endTime) {
                    Date now = TimeServiceHelper.now();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endTime);
                    cal.set(Calendar.HOUR, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    endTime = cal.getTime();
                    if (now.before(startTime)) {
                        group.set(GROUP_NAME, groupName + notEffectiveSuffix);
                        colorColumn.add(count);
                        // Not-yet-effective groups also record their begin date as yyyy-MM-dd
                        // under the group id.
                        keyAndBeginDate.put(groupId, sdf.format(startTime));
                    } else if (now.after(endTime)) {
                        colorColumn.add(count);
                        group.set(GROUP_NAME, groupName + expiredSuffix);
                    }
                }
                count++;
                dataCount++;
                lists.add(group);
                groupInfo.put(groupId, group);
            }
            // 【3】若计算的结果已超过许可总数，则需要恢复快照，忽略时间的方案不用回复快照
            if (hasSnapRecovery) {
                LicenseSyncLog log = new LicenseSyncLog();
                // If no snapshot exists, license users are downloaded and updated first, and the
                // query is repeated.
                DynamicObjectCollection snaps = QueryServiceHelper.query(SNAPSHOT_ENTITY, "data, snapshottype", null);
                if (snaps == null || snaps.size() == 0) {
                    updateLicenseUser(true, log);
                    snaps = QueryServiceHelper.query(SNAPSHOT_ENTITY, "data, snapshottype", null);
                }
                int maxSnapshotType = Integer.MIN_VALUE;
                String data = "";
                // The snapshot with the largest numeric snapshottype wins; a non-numeric type
                // makes parseInt throw.
                for (DynamicObject snap : snaps) {
                    int snapshottype = Integer.parseInt(snap.getString("snapshottype"));
                    if (snapshottype > maxSnapshotType) {
                        maxSnapshotType = snapshottype;
                        data = snap.getString("data");
                    }
                }
                LicenseSnapshotEngine.restoreSnap(data, true);
            }
            // The form reads these page cache keys: rows by group id, highlighted row indexes,
            // begin dates and the per-status counts.
            if (null != view) {
                IPageCache cache = view.getPageCache();
                cache.put("groupInfo", SerializationUtils.toJsonString(groupInfo));
                cache.put("colorColumn", SerializationUtils.toJsonString(colorColumn));
                cache.put("keyAndBeginDate", SerializationUtils.toJsonString(keyAndBeginDate));
                cache.put("groupInfoCurrDC", SerializationUtils.toJsonString(groupInfoCurrDCMap));
            }
            // The query result is updated only on this path, when license detail rows exist.
            getQueryResult().setDataCount(dataCount);
            getQueryResult().setCollection(lists);
            return lists;
        }
        // Without any license detail rows, only the per-status counts are cached, and an empty
        // collection is returned.
        if (null != view) {
            view.getPageCache().put("groupInfoCurrDC", SerializationUtils.toJsonString(groupInfoCurrDCMap));
        }
        return lists;
    }

    /**
     * A group counts only if its type is "1" and its total is not the UNLIMITED_COUNT marker.
     */
    private boolean isValidGroup(DynamicObject group) {
        if (!"1".equals(group.getString("lic_licensedetail.group.type"))) {
            return false;
        }
        if (UNLIMITED_COUNT == group.getInt("lic_licensedetail.totalcount")) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 before the begin date, -1 after the adjusted end date, and 1 otherwise, including
     * when either date is missing.
     */
    private int computeStatus(Date startTime, Date endTime) {
        if (null != startTime && null != endTime) {
            Date now = TimeServiceHelper.now();
            Calendar cal = Calendar.getInstance();
            cal.setTime(endTime);
            cal.set(Calendar.HOUR, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            endTime = cal.getTime();
            if (now.before(startTime)) {
                return 0;
            }
            if (now.after(endTime)) {
                return -1;
            }
        }
        return 1;
    }

    /**
     * 更新授权用户
     *
     * @throws KDBizException
     */
    private static void updateLicenseUser(boolean isMglByIamAfterDoOp, LicenseSyncLog log) {
        // A thrown exception is logged and treated as a false result, which is then raised as a
        // business exception; the log operator is set to -10000 either way.
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        boolean result = false;
        try {
            result = updateLicGroupUser.downloadAndUpdateLicUser(true, log, isMglByIamAfterDoOp);
        } catch (Exception e) {
            LOG.error("更新许可异常", e);
        }
        if (null != log) {
            log.setOperator(-10000L);
        }
        if (!result) {
            LOG.error("更新许可异常");
            throw new KDBizException(
                ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business", new Object[0]));
        }
    }

    public int getDataCount() {
        return this.dataCount;
    }

    public int getRealCount() {
        return this.dataCount;
    }

    /**
     * True only when both dates exist and now lies between the effect date and the adjusted expiry
     * date. Unlike computeStatus, missing dates give false.
     */
    public boolean isEffect(Date effectDate, Date expireDate) {
        if (null != effectDate && null != expireDate) {
            Date now = TimeServiceHelper.now();
            Calendar cal = Calendar.getInstance();
            cal.setTime(expireDate);
            cal.set(Calendar.HOUR, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            expireDate = cal.getTime();
            if (!now.before(effectDate) && !now.after(expireDate)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public int getMaxCount() {
        return this.dataCount;
    }

    public int getMaxReturnData() {
        return this.dataCount;
    }

}
