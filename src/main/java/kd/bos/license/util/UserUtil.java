/*
 * Loads users from t_sec_user, left-joined to t_sec_user_u for the user name, and maps each row to
 * a User whose enabled flag is true only when the stored text is "1".
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.bean.User;

/**
 * 用户信息
 */
public class UserUtil {

    /**
     * 按用户id查询用户：id、姓名、用户名、工号、邮箱、手机、启用与禁用状态；查不到的id不返回
     */
    public static List<User> getUserInfoByIds(Set<Long> userIds) {
        // Null or empty input returns an immutable empty list without querying.
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select u.fid,u.fnumber,u.ftruename,uu.fusername,u.fphone,u.femail,u.fenable,u.fisforbidden "
                + "from t_sec_user u left join t_sec_user_u uu on uu.fid = u.fid where").appendIn("u.fid", userIds);
        return DB.query(DBRoute.base, sql, rs -> {
            List<User> users = new ArrayList<>();
            while (rs.next()) {
                // Ids with no t_sec_user row produce no User, so callers compare the returned ids
                // against their input to find missing users.
                users.add(new User(rs.getLong("fid"), rs.getString("fnumber"), rs.getString("ftruename"),
                        rs.getString("fusername"), rs.getString("fphone"), rs.getString("femail"),
                        "1".equals(rs.getString("fenable")), rs.getBoolean("fisforbidden")));
            }
            return users;
        });
    }
}
