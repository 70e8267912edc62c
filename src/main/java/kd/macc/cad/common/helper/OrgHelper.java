/*
 * Reads an org's multi-factory flag from bos_org by id, answering false when the org is not found.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的设置。
 */
public final class OrgHelper {
    private OrgHelper() {
    }

    /** 核算组织是否启用多工厂。 */
    public static boolean isOrgEnableMultiFactory(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enablemultifactory",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org != null && org.getBoolean("enablemultifactory");
    }
}
