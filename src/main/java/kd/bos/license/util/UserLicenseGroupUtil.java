/*
 * Keeps license-group counts in step with user assignments and reports them. It adjusts a group's
 * assigned and remaining counts on the lic_license entities, checks whether a group still has
 * seats left, and writes "(assigned/total)" onto group tree nodes, greying out groups that are
 * outside their validity dates. In high-availability mode the assigned counts come from the
 * assignment engine or the current account rather than from the stored detail rows. It also reads
 * the legal-person assignment switch and checks that per-group legal assignments stay within each
 * group's total.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class UserLicenseGroupUtil {
   private static final String REMAIN_COUNT_KEY = "remaincount";
   private static final String GROUP_KEY = "group";
   private static final String LICENSE_DETAIL = "lic_licensedetail";
   private static final String LICENSE_DETAIL_GROUP = "lic_licensedetail.group";
   private static final String LICENSE_FIELDS = "id,group,assignedCount,totalCount,remaincount,begindate,enddate";
   public static final String LIC_LICENSE = "lic_license";
   public static final String SPLIT = "_SPLIT_";
   private static Log LOG = LogFactory.getLog(UserLicenseGroupUtil.class);

   /**
    * Loads every license holding a detail for groupId and shifts that detail's assigned count by
    * updateValue, which may be negative. Remaining is recomputed as total minus the new assigned
    * count. For example, with 3 assigned, updateValue -1 and a total of 10, assigned becomes 2 and
    * remaining 8. If any matching detail would drop below zero, nothing is saved.
    */
   public static void updateLicenseDetail(Long groupId, int updateValue) {
      DynamicObject[] dataNew = BusinessDataServiceHelper.load("lic_license", "id,group,assignedCount,totalCount,remaincount,begindate,enddate", new QFilter[]{new QFilter("lic_licensedetail.group", "=", groupId)});
      if (null != dataNew && dataNew.length >= 1) {
         DynamicObject[] licenses = dataNew;
         int length = dataNew.length;

         for(int i = 0; i < length; ++i) {
            DynamicObject licenseNew = licenses[i];
            DynamicObjectCollection collection = (DynamicObjectCollection)licenseNew.get("lic_licensedetail");
            Iterator detailIterator = collection.iterator();

            while(detailIterator.hasNext()) {
               DynamicObject detailNew = (DynamicObject)detailIterator.next();
               DynamicObject relGroup = (DynamicObject)detailNew.get("group");
               if (groupId.equals(relGroup.getLong("id"))) {
                  int finalCount = (Integer)detailNew.get("assignedcount") + updateValue;
                  int remainCount = getTotalNumberNoUpdateCache(groupId) - finalCount;
                  // Both totals come from getTotalNumberNoUpdateCache, so the stored totals are
                  // read directly and the license cache is left as it is.
                  if (finalCount >= 0 && remainCount <= getTotalNumberNoUpdateCache(groupId)) {
                     detailNew.set("assignedcount", finalCount);
                     detailNew.set("remaincount", remainCount);
                     continue;
                  }

                  // out-of-range counts abort the update without saving
                  return;
               }
            }
         }

         // All loaded licenses are saved in one call, using the entity type of the first.
         SaveServiceHelper.save(dataNew[0].getDataEntityType(), dataNew);
      }
   }

   /**
    * Uses the groupId parameter when present, otherwise resolves the group id from the "number"
    * parameter. It returns true only when the group resolves and has more than zero seats
    * remaining; an empty map or an unknown number gives false.
    */
   public static boolean checkLicenseNumber(Map<String, ?> params) {
      if (CollectionUtils.isEmpty(params)) {
         return false;
      } else {
         String groupId = (String)params.get("groupId");
         if (StringUtils.isEmpty(groupId)) {
            String numStr = (String)params.get("number");
            groupId = (String) LicenseGroupUtil.getAllLicGroupNumberAndId().get(numStr);
         }

         return StringUtils.isEmpty(groupId) ? false : getRemainNumber(groupId) > 0;
      }
   }

   /**
    * Wraps the node in a list and returns that same node after its text and colour have been
    * updated.
    */
   public static TreeNode getLicenseNum(TreeNode treeNode) {
      return getLicenseNum(Collections.singletonList(treeNode)).get(0);
   }

   /**
    * Updates each node in place, whose id must be a group id, and returns the same list. Every
    * node id needs an entry both in the detail query and in LicenseCache.getGroupTotal, because
    * those values are unboxed without a null check.
    */
   public static List<TreeNode> getLicenseNum(List<TreeNode> treeNodeList) {
      Date nowDate = TimeServiceHelper.now();
      boolean isHAMode = LicenseUtil.isHighAvailabilityMode();
      boolean isCtrlAmountLic = LicenseCache.isCtrlAmountIgnoreTime();
      String isPubTenantType = LicenseServiceHelper.getPubTenantType();
      LOG.info("highAvailabilityMode:" + isHAMode + ",isCtrlAmountLic:" + isCtrlAmountLic + ",isPubTenantType:" + isPubTenantType);
      String sql = "select lld.fassignedcount assignedCount,lld.fbegindate begindate,lld.fenddate enddate,lg.ftype type,lg.fid groupId from t_lic_licensedetail lld  left join t_lic_group lg on lld.fgroupid = lg.fid ";
      List<Map<String, Object>> res = (List)DB.query(DBRoute.base, sql, (resultSet) -> {
         List<Map<String, Object>> list = new ArrayList(16);

         while(resultSet.next()) {
            Map<String, Object> map = new HashMap(5);
            map.put("assignedCount", resultSet.getInt("assignedCount"));
            map.put("type", resultSet.getString("type"));
            map.put("begindate", resultSet.getDate("begindate"));
            map.put("enddate", resultSet.getDate("enddate"));
            map.put("groupId", resultSet.getString("groupId"));
            list.add(map);
         }

         return list;
      });
      Map<String, Integer> assignedCountMap = new HashMap(16);
      Map<String, Boolean> flagMap = new HashMap(16);
      Set<Long> groupIdSetNew = new HashSet(16);
      if (!CollectionUtils.isEmpty(res)) {
         Iterator resIterator = res.iterator();

         while(resIterator.hasNext()) {
            Map<String, Object> resMap = (Map)resIterator.next();
            String groupId = (String)resMap.get("groupId");
            String type = (String)resMap.get("type");
            // Only groups of type "1" are collected here; they are the ones used for the engine
            // lookup when the amount is not controlled irrespective of time.
            if ("1".equals(type)) {
               groupIdSetNew.add(Long.valueOf(groupId));
            }

            // Keys are group ids as strings so they match TreeNode ids. If a group has several
            // detail rows, the last row read wins for both the count and the active flag.
            assignedCountMap.put(groupId, (Integer)resMap.get("assignedCount"));
            Date beginDate = (Date)resMap.get("begindate");
            Date endDate = (Date)resMap.get("enddate");
            // Sets the end date's time to 23:59:59 so a license stays active for the whole of its
            // last day. A group is active when now lies between begindate and that adjusted end.
            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            c.set(10, 23);
            c.set(12, 59);
            c.set(13, 59);
            Date updateEnddate = c.getTime();
            if (nowDate.before(beginDate) || nowDate.after(updateEnddate)) {
               flagMap.put(groupId, false);
            } else {
               flagMap.put(groupId, true);
            }
         }
      }

      Map<Long, Integer> totalCountMap = LicenseCache.getGroupTotal();
      Map licensedCountMap;
      // In high-availability mode the stored counts are overwritten with live assignment numbers.
      // The Long keys are turned into strings so they replace the matching entries.
      if (isHAMode) {
         if (!isCtrlAmountLic) {
            licensedCountMap = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(new ArrayList(groupIdSetNew));
         } else {
            licensedCountMap = LicenseGroupUtil.getCurAccountAssignByGroupIds(new ArrayList(assignedCountMap.keySet()));
         }

         Iterator<Map.Entry> entryIterator = licensedCountMap.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry<Long, Integer> entry = entryIterator.next();
            Long groupIdNew = entry.getKey();
            Integer newAssignedCount = entry.getValue();
            assignedCountMap.put(groupIdNew.toString(), newAssignedCount);
         }
      }

      Iterator nodeIterator = treeNodeList.iterator();

      while(true) {
         String text;
         int totalCount;
         while(nodeIterator.hasNext()) {
            TreeNode node = (TreeNode)nodeIterator.next();
            String id = node.getId();
            text = node.getText();
            int assignedCount = assignedCountMap.get(id);
            totalCount = totalCountMap.get(Long.valueOf(id));
            int index;
            // Text is cut at the first "(" so that repeated calls replace the old count instead of
            // appending a second one. For example, "Group(3/10)" becomes "Group(4/10)".
            if ((index = text.indexOf("(")) >= 0) {
               node.setText(text.substring(0, index) + "(" + assignedCount + "/" + totalCount + ")");
            } else {
               node.setText(node.getText() + "(" + assignedCount + "/" + totalCount + ")");
            }

            // Groups outside their validity window are shown grey, but their counts are still
            // displayed.
            if (!(Boolean)flagMap.get(id)) {
               node.setColor("#cccccc");
            }
         }

         return treeNodeList;
      }
   }

   public static int getTotalNumberNoUpdateCache(Object groupId) {
      return LicenseServiceHelper.getTotalNumberNoUpdateCache(groupId);
   }

   public static int getRemainNumber(Object groupId) {
      return LicenseServiceHelper.getRemainNumber(groupId);
   }

   /**
    * A missing parameter, or any value other than "true" (case ignored), yields false.
    */
   private static boolean getBooleanAppParam(String key) {
      Object value = getAppParam(key);
      return value != null && Boolean.parseBoolean(value.toString());
   }

   /**
    * Reads the app parameters from cache for a fixed app id and view type, the parameter root org
    * and book 0. It returns null if none are loaded.
    */
   private static Object getAppParam(String key) {
      AppParam param = new AppParam();
      param.setAppId("83bfebc8000037ac");
      param.setViewType("15");
      param.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
      param.setActBookId(0L);
      Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
      return params == null ? null : params.get(key);
   }

   public static boolean isEnableLegalPersonAssign() {
      return getBooleanAppParam("legal_person_assign");
   }

   /**
    * Returns false as soon as a group's summed legal-person assignments exceed that group's total
    * count. For example, a total of 10 and assignments summing to 12 give false. Groups with no
    * detail row are skipped.
    */
   public static boolean checkLegalPersonAssignData() {
      final HashMap<Long, Long> groupNums = new HashMap(16);
      DB.query(DBRoute.base, "select fgroupid,ftotalcount from t_lic_licensedetail ", (resultSet) -> {
         while(resultSet.next()) {
            // When a group has several detail rows, the last total read is kept.
            groupNums.put(resultSet.getLong("fgroupid"), resultSet.getLong("ftotalcount"));
         }

         return true;
      });
      Object res = DB.query(DBRoute.base, "select fgroupid, sum(fassignednum) sumcount from t_lic_legalassign group by fgroupid", (resultSet) -> {
         while(resultSet.next()) {
            Long groupid = resultSet.getLong("fgroupid");
            Long sumcount = resultSet.getLong("sumcount");
            Long totalCount = (Long)groupNums.get(groupid);
            if (totalCount != null && sumcount > totalCount) {
               return Boolean.FALSE;
            }
         }

         return Boolean.TRUE;
      });
      return (Boolean)res;
   }
}
