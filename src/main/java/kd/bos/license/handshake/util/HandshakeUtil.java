/*
 * Reads reminder texts saved by the last license handshake from t_lic_handshakenotice, split by
 * ftype: every handshake text in fid order, or the first verifytime text.
 */
package kd.bos.license.handshake.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可握手：上次握手保存的提醒信息
 */
public class HandshakeUtil {

    /**
     * 许可即将更新/停用的提醒文本；没有时为空列表
     */
    public static List<String> getHandshakeInfo() {
        return DB.query(DBRoute.base, "select ftext from t_lic_handshakenotice where ftype = ? order by fid", new Object[]{"handshake"}, rs -> {
            List<String> texts = new ArrayList<>();
            while (rs.next()) {
                texts.add(rs.getString("ftext"));
            }
            return texts;
        });
    }

    /**
     * 正版验证提醒文本；没有时为空串
     */
    public static String getVerifyTimeText() {
        // When several verifytime rows exist, only the one with the lowest fid is returned.
        return DB.query(DBRoute.base, "select ftext from t_lic_handshakenotice where ftype = ? order by fid", new Object[]{"verifytime"},
                rs -> rs.next() ? rs.getString("ftext") : "");
    }
}
