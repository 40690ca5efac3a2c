/*
 * Builds an xlsx workbook with a localized header row and one row per user map, then stores the
 * bytes in the temp file cache and returns the download URL. Column positions come from KEYS, so
 * the header array and KEYS must stay in the same order.
 */
package kd.bos.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出全部用户的许可分组
 */
public class ExportAllUserHelper {
    /**
     * Index i here must match header i in execute; reordering one without the other puts values
     * under the wrong heading.
     */
    private static final String[] KEYS = {"number", "name", "username", "phone", "email", "groups"};
    private final String fileName;

    public ExportAllUserHelper(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 写出 xlsx 存入临时文件缓存，返回下载地址
     */
    public String execute(List<Map<String, Object>> users) throws IOException {
        // The buffer is created outside the workbook's try block, so its bytes are read only after
        // the workbook has been written and closed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            String[] heads = {ResManager.loadKDString("工号", "ExportAllUserHelper_0", "bos-license-formplugin"),
                    ResManager.loadKDString("姓名", "ExportAllUserHelper_1", "bos-license-formplugin"),
                    ResManager.loadKDString("用户名", "ExportAllUserHelper_2", "bos-license-formplugin"),
                    ResManager.loadKDString("手机号", "ExportAllUserHelper_3", "bos-license-formplugin"),
                    ResManager.loadKDString("邮箱", "ExportAllUserHelper_4", "bos-license-formplugin"),
                    ResManager.loadKDString("许可分组", "ExportAllUserHelper_5", "bos-license-formplugin")};
            Row head = sheet.createRow(0);
            for (int i = 0; i < heads.length; i++) {
                head.createCell(i).setCellValue(heads[i]);
            }
            // Data rows start at 1 because row 0 holds the header; three users fill rows 1 to 3.
            int r = 1;
            for (Map<String, Object> user : users) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < KEYS.length; i++) {
                    Object v = user.get(KEYS[i]);
                    // A missing key or null value gives an empty cell; any other value is written
                    // as text via String.valueOf, so the number 42 becomes "42".
                    row.createCell(i).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            wb.write(out);
        }
        byte[] data = out.toByteArray();
        // An empty user list still yields a workbook with only the header row.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, data, data.length);
    }
}
