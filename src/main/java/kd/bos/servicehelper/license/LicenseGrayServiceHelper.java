/*
 * Loads a resource file of gray feature scheme inserts and replays it into the four gray tables.
 * parseLicenseGrayControlFile reads the text through readFile, splits it into statements, and
 * checks each one against INSERT while collecting the scheme ids. Then, in one transaction, it
 * deletes every gray table's rows for those ids before running the inserts, so loading a file
 * again replaces its schemes instead of adding copies. Any bad statement stops the whole load
 * before the database is touched.
 */
package kd.bos.servicehelper.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

/**
 * 灰度许可服务：解析灰度预置信息文件（与本类同包的资源）
 */
public class LicenseGrayServiceHelper {

    /**
     * Only these tables may appear in the file; the same list feeds the regex and the per-scheme
     * delete.
     */
    private static final String[] GRAY_TABLES = {"t_lic_grayfeaturescheme", "t_lic_grayfeatschecld", "t_lic_grayfeatscheapp", "t_lic_grayfeatscheobj"};

    /** 文件中每条语句：INSERT INTO 灰度表 (字段) VALUES (fid, ...)，fid为方案id */
    private static final Pattern INSERT = Pattern.compile(
            "(?is)INSERT\\s+INTO\\s+(" + String.join("|", GRAY_TABLES) + ")\\s*\\(\\s*fid\\s*,[^)]*\\)\\s*VALUES\\s*\\(\\s*(\\d+)\\s*,.*\\)");

    /**
     * 把预置文件中的灰度特性方案及其云、应用、对象分录写入灰度表；文件中出现的方案先删除原有数据
     */
    public static void parseLicenseGrayControlFile(String fileName) {
        List<String> statements = new ArrayList<>();
        Set<Long> schemeIds = new LinkedHashSet<>();
        int statementNo = 0;
        // A statement ends at a semicolon followed by optional spaces and then a line break or the
        // end of text, so a semicolon inside a line does not split it.
        for (String statement : readFile(fileName).split(";\\s*(\\r?\\n|$)")) {
            // The number counts blank pieces too, so an error message reports the piece's position
            // in the split text.
            statementNo++;
            if (statement.isBlank()) {
                continue;
            }
            Matcher m = INSERT.matcher(statement.trim());
            if (!m.matches()) {
                throw new KDBizException(ResManager.loadKDString("灰度预置信息文件%1$s第%2$s条语句有误。",
                        "LicenseGrayServiceHelper_0", "bos-license-formplugin", fileName, statementNo));
            }
            statements.add(statement.trim());
            // The linked set keeps ids in file order and holds each scheme once, however many rows
            // it has across the tables.
            schemeIds.add(Long.valueOf(m.group(2)));
        }
        if (statements.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("灰度预置信息文件%s没有灰度特性。",
                    "LicenseGrayServiceHelper_1", "bos-license-formplugin", fileName));
        }
        // Deletes and inserts share one transaction; a failure marks it for rollback, so a scheme
        // is never left half replaced.
        try (TXHandle tx = TX.required()) {
            try {
                for (Long schemeId : schemeIds) {
                    for (String table : GRAY_TABLES) {
                        DB.execute(DBRoute.base, "delete from " + table + " where fid = ?", new Object[]{schemeId});
                    }
                }
                for (String statement : statements) {
                    DB.execute(DBRoute.base, statement);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw new KDBizException(ResManager.loadKDString("解析灰度预置信息文件%1$s失败：%2$s",
                        "LicenseGrayServiceHelper_2", "bos-license-formplugin", fileName, e.getMessage()));
            }
        }
    }

    private static String readFile(String fileName) {
        // A relative name resolves inside this class's package on the classpath; a missing
        // resource gives null and is reported as not existing.
        try (InputStream in = LicenseGrayServiceHelper.class.getResourceAsStream(fileName)) {
            if (in == null) {
                throw new KDBizException(ResManager.loadKDString("灰度预置信息文件%s不存在。",
                        "LicenseGrayServiceHelper_3", "bos-license-formplugin", fileName));
            }
            // The whole file is decoded as UTF-8 before splitting.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("读取灰度预置信息文件%1$s失败：%2$s",
                    "LicenseGrayServiceHelper_4", "bos-license-formplugin", fileName, e.getMessage()));
        }
    }
}
