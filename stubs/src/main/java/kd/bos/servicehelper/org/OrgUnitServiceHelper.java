/*
 * Stand-in for the host platform (kd.bos): organisation lookups.
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The bos_org that has no parent. */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.all("bos_org")) {
            if (org.get("parent") == null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
