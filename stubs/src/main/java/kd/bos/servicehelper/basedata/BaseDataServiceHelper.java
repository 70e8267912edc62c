/*
 * Stand-in for the host platform (kd.bos): base-data control strategy, read from the store's
 * bos_ctrlstrategy records (entity, org, ctrlstrategy).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static String getBdCtrlStrgy(String entity, String orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_ctrlstrategy", "ctrlstrategy",
                new QFilter[]{new QFilter("entity", "=", entity), new QFilter("org", "=", orgId)});
        return row == null ? null : row.getString("ctrlstrategy");
    }
}
