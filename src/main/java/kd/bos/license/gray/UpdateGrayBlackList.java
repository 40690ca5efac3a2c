/*
 * Marks the cloud, app and object entries of gray feature schemes as blacklisted, finding the
 * schemes by number. Unknown numbers are ignored as long as at least one scheme is found.
 */
package kd.bos.license.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

/**
 * 灰度黑名单
 */
public class UpdateGrayBlackList {

    /**
     * The three entry tables are all updated with the same scheme ids through their fid column.
     */
    private static final String[] ENTRY_TABLES = {"t_lic_grayfeatschecld", "t_lic_grayfeatscheapp", "t_lic_grayfeatscheobj"};

    /**
     * 把编码在列表中的灰度特性方案的云、应用、对象分录加入黑名单
     */
    public void saveBlackListByFeatures(List<String> featureNumbers) {
        List<Object> schemeIds = DB.query(DBRoute.base, new SqlBuilder().append("select fid from t_lic_grayfeaturescheme where ")
                .appendIn("fnumber", featureNumbers), rs -> {
            List<Object> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("fid"));
            }
            return ids;
        });
        // When no number matches, a business error lists every requested number joined by "、".
        if (schemeIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到灰度特性：%s", "UpdateGrayBlackList_0",
                    "bos-license-formplugin", String.join("、", featureNumbers)));
        }
        // All three updates share one transaction; an error rolls it back and is rethrown as
        // KDBizException carrying the original message, so no table is left partly flagged.
        try (TXHandle tx = TX.required()) {
            try {
                for (String table : ENTRY_TABLES) {
                    // The "1" binds the fisblack placeholder.
                    DB.execute(DBRoute.base, new SqlBuilder().append("update " + table + " set fisblack = ? where ", "1")
                            .appendIn("fid", schemeIds));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw new KDBizException(ResManager.loadKDString("加入黑名单失败：%s", "UpdateGrayBlackList_1",
                        "bos-license-formplugin", e.getMessage()));
            }
        }
    }
}
