/*
 * Stand-in for the host platform (kd.bos): entity metadata; an entity the store doesn't hold is
 * unknown (as one the user has no right to, or that isn't installed).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        if (!Store.isKnown(entity)) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return new DynamicObjectType(entity);
    }
}
