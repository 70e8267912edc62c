/*
 * Stand-in for the host platform (kd.bos): loads whole records from the store, as copies.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Looks up stored records by id or by filters and drops ids that are not found; the fields
 * argument is ignored, whereas the platform loads only those fields.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = Store.find(type.getName(), id);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.select(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return Store.find(entity, id);
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        return Store.find(type.getName(), id);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Store.select(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }
}
