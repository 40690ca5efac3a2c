// Stand-in for the host platform: the import of a rows file through the import plug-ins of an entity, and its default save.
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Importer {
    /**
     * Reads the rows (a JSON array; a reference given as {"number": ..} or {"id": ..}), lets the batch
     * plug-ins drop rows, then runs each remaining row through the row plug-ins (beforeImportData,
     * importData whose ["-1"] skips the row, afterImportData) and prints the import log.
     */
    public static void run(Host host, String entity, String file, boolean override) {
        JSONArray rows;
        try {
            rows = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file);
        }
        FormMeta meta = FormMeta.load(entity);
        List<BatchImportPlugin> batchPlugins = new ArrayList<>();
        List<IImportPlugin> rowPlugins = new ArrayList<>();
        for (String type : meta == null ? List.<String>of() : meta.importPlugins) {
            try {
                Object p = Class.forName(type).getDeclaredConstructor().newInstance();
                if (p instanceof BatchImportPlugin) {
                    batchPlugins.add((BatchImportPlugin) p);
                }
                if (p instanceof IImportPlugin) {
                    rowPlugins.add((IImportPlugin) p);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", override ? "override" : batchPlugins.isEmpty() ? "new" : batchPlugins.get(0).getDefaultImportType());
        option.put("billformid", entity);
        option.put("keyfields", batchPlugins.isEmpty() ? null : batchPlugins.get(0).getDefaultKeyFields());
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            for (Object v : row.values()) {
                if (v instanceof JSONObject && !((JSONObject) v).containsKey("importprop")) {
                    ((JSONObject) v).put("importprop", ((JSONObject) v).containsKey("number") ? "number" : "id");
                }
            }
            datas.add(new ImportBillData(row, i + 1));
        }
        String tag = "[import] ";
        host.emit(tag + entity + ": " + datas.size() + " rows, type " + option.get("importtype"));
        ImportLogger logger = new ImportLogger();
        batchPlugins.forEach(p -> p.fireBeforeSave(datas, logger));
        logger.getEntries().forEach(e -> host.emit(tag + "row " + e[0] + ((boolean) e[2] ? " failed: " : ": ") + e[1]));
        int saved = 0;
        for (ImportBillData data : datas) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            List<Object> pks = null;
            String failure = null;
            try {
                if (rowPlugins.isEmpty()) {
                    pks = save(data.getData(), option, logs);
                }
                for (IImportPlugin p : rowPlugins) {
                    if (!p.beforeImportData(data.getData(), option, logs)) {
                        failure = "not imported";
                        break;
                    }
                    pks = p.importData(data.getData(), option, logs);
                    p.afterImportData(pks, logs);
                }
            } catch (RuntimeException e) {
                failure = String.valueOf(e);
            }
            for (ImportLogger.ImportLog log : logs) {
                host.emit(tag + "row " + data.getStartIndex() + ": " + log.getMessage());
            }
            if (failure == null && pks != null && !pks.isEmpty() && !"-1".equals(pks.get(0))) {
                saved++;
                host.emit(tag + "row " + data.getStartIndex() + " saved " + pks);
            } else {
                host.emit(tag + "row " + data.getStartIndex() + (failure != null ? " failed: " + failure : " skipped"));
            }
        }
        host.emit(tag + entity + ": " + saved + " saved");
    }

    /**
     * The platform's save of one row: references resolved by number or id; with the import type
     * override or overridenew a row matching the key fields is updated, else a new row is added.
     */
    public static List<Object> save(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        String entity = (String) option.get("billformid");
        EntityMeta meta = EntityMeta.load(entity);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String ref = meta.refEntity(e.getKey());
            if (meta.column(e.getKey()) == null) {
                continue;
            }
            if (ref == null || !(e.getValue() instanceof Map)) {
                obj.set(e.getKey(), e.getValue());
                continue;
            }
            Map<?, ?> value = (Map<?, ?>) e.getValue();
            String prop = "id".equals(value.get("importprop")) ? "id" : "number";
            DynamicObject found = QueryServiceHelper.queryOne(ref, "id", new QFilter[] {new QFilter(prop, "=", value.get(prop))});
            if (found == null) {
                logs.add(new ImportLogger.ImportLog(e.getKey(), e.getKey() + " " + value.get(prop) + " 不存在"));
                return new ArrayList<>();
            }
            obj.set(e.getKey(), found.get("id"));
        }
        String keys = (String) option.get("keyfields");
        String type = (String) option.get("importtype");
        if (keys != null && ("override".equals(type) || "overridenew".equals(type))) {
            List<QFilter> filters = new ArrayList<>();
            for (String key : keys.split(",")) {
                filters.add(new QFilter(key, "=", obj.get(key)));
            }
            DynamicObject old = QueryServiceHelper.queryOne(entity, "id", filters.toArray(new QFilter[0]));
            if (old != null) {
                obj.set("id", old.get("id"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        List<Object> pks = new ArrayList<>();
        pks.add(obj.getPkValue());
        return pks;
    }
}
