/*
 * Resolves a cost account's current period by loading its cal_bd_costaccount record and reading
 * the currentperiod reference.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间：成本账簿的当前期间。
 */
public final class PeriodHelper {
    private PeriodHelper() {
    }

    /** 成本账簿的当前期间；账簿或期间不存在时返回 null。 */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        // A null id returns at once without a query.
        if (costAccountId == null) {
            return null;
        }
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        return costAccount == null ? null : costAccount.getDynamicObject("currentperiod");
    }
}
