/*
 * Stand-in for the host platform (kd.bos): saves records into the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

/**
 * Stores each record and returns the ids in order; the type is ignored.
 */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = Store.save(objects[i]);
        }
        return ids;
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
