/*
 * Stand-in for the host platform (kd.bos): an import plug-in. importData returning null leaves
 * the saving to the host.
 */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return null;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }
}
