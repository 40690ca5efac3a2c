// Stand-in for the host platform: a single-row import plug-in; by default a row passes and is saved by the platform.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.host.Importer;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /** The platform's save of the row: the keys of the saved rows (empty when it failed, with a log entry). */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return Importer.save(data, option, importlogs);
    }

    default void afterImportData(List<Object> pks, List<ImportLogger.ImportLog> importlogs) {
    }
}
