/*
 * Reads whether a cost type has material versions enabled by querying cad_costtype by id.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型的设置。
 */
public final class CostTypeHelper {
    private CostTypeHelper() {
    }

    /** 成本类型是否启用物料版本；找不到成本类型时为否。 */
    public static boolean isUseMatVersion(long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isusematversion",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        // A cost type that is not found counts as not using material versions rather than failing.
        return costType != null && costType.getBoolean("isusematversion");
    }
}
