/*
 * Stand-in for the host platform (kd.bos): read-only queries over the store. A query row is a
 * flat record of the selected paths ("path alias" or "path AS alias"), one per entry row when a
 * path goes into an entry; references come out as their ids.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            columns.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]});
            paths.add(parts[0]);
        }
        paths.addAll(Store.paths(filters));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : Store.all(entity)) {
            for (DynamicObject row : Store.rows(record, paths)) {
                if (!Store.matches(row, filters)) {
                    continue;
                }
                DynamicObject out = DynamicObject.flatRow(entity);
                for (String[] column : columns) {
                    Object value = row.get(column[0]);
                    out.putStored(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(out);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }
}
