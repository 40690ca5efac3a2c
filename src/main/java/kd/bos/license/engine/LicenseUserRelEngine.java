package kd.bos.license.engine;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.roaringbitmap.RoaringBitmap;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.LocalCache.UserIndexLocalCache;

/**
 * 用户与许可分组的位图关系
 */
public class LicenseUserRelEngine {

    /**
     * 各分组已分配的用户数（t_lic_userlicensegroup 按 fgroupid 计数），没有用户的分组不在结果中
     */
    public static java.util.Map<Long, Integer> getLicAllocateNumberByGroupIds(java.util.List<Long> groupIds) {
        java.util.Map<Long, Integer> counts = new java.util.HashMap<>(16);
        if (groupIds == null || groupIds.isEmpty()) {
            return counts;
        }
        kd.bos.db.SqlBuilder sql = new kd.bos.db.SqlBuilder();
        sql.append("select fgroupid, count(1) fcount from t_lic_userlicensegroup where ");
        sql.appendIn("fgroupid", groupIds.toArray());
        sql.append(" group by fgroupid");
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, sql, rs -> {
            while (rs.next()) {
                counts.put(rs.getLong("fgroupid"), rs.getInt("fcount"));
            }
            return counts;
        });
    }


    /**
     * 用户 id → 位图下标；没有下标的用户取下一个空闲下标并保存
     */
    public static Map<Long, Integer> getUserBitMapIndex(Set<Long> userIds) {
        Map<Long, Integer> result = new HashMap<>(16);
        Map<Long, Integer> cache = UserIndexLocalCache.getCache();
        for (Long userId : userIds) {
            Integer index = cache.get(userId);
            if (index == null) {
                index = DB.query(DBRoute.base, "select fbitmapindex from t_lic_userbitmapindex where fid = ?",
                        new Object[] {userId}, rs -> rs.next() ? rs.getInt(1) : null);
            }
            if (index == null) {
                index = DB.query(DBRoute.base, "select coalesce(max(fbitmapindex), 0) + 1 from t_lic_userbitmapindex",
                        rs -> rs.next() ? rs.getInt(1) : 1);
                DB.execute(DBRoute.base, "insert into t_lic_userbitmapindex (fid, fbitmapindex) values (?, ?)",
                        new Object[] {userId, index});
            }
            cache.put(userId, index);
            result.put(userId, index);
        }
        return result;
    }

    public static void removeLicUserGroup(Map<Long, List<Integer>> groupToIndexes) {
        groupToIndexes.forEach((groupId, indexes) -> {
            RoaringBitmap bitmap = load(groupId);
            indexes.forEach(bitmap::remove);
            save(groupId, bitmap);
        });
    }

    public static void addLicUserGroup(Map<Long, List<Integer>> groupToIndexes) {
        groupToIndexes.forEach((groupId, indexes) -> {
            RoaringBitmap bitmap = load(groupId);
            indexes.forEach(bitmap::add);
            save(groupId, bitmap);
        });
    }

    /** 分组 id → 持有该分组的用户下标位图 */
    public static Map<Long, RoaringBitmap> getCurrLicRelBitByVersionMode(Object mode) {
        List<Long> groupIds = DB.query(DBRoute.base, "select fgroupid from t_lic_groupbitmap", rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
        Map<Long, RoaringBitmap> map = new HashMap<>(16);
        groupIds.forEach(id -> map.put(id, load(id)));
        return map;
    }

    private static RoaringBitmap load(Long groupId) {
        byte[] bytes = DB.query(DBRoute.base, "select fbitmap from t_lic_groupbitmap where fgroupid = ?", new Object[] {groupId},
                rs -> rs.next() ? rs.getBytes(1) : null);
        RoaringBitmap bitmap = new RoaringBitmap();
        if (bytes != null) {
            try {
                bitmap.deserialize(new DataInputStream(new ByteArrayInputStream(bytes)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return bitmap;
    }

    private static void save(Long groupId, RoaringBitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            bitmap.serialize(new DataOutputStream(out));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DB.execute(DBRoute.base, "merge into t_lic_groupbitmap (fgroupid, fbitmap) key (fgroupid) values (?, ?)",
                new Object[] {groupId, out.toByteArray()});
    }
}
