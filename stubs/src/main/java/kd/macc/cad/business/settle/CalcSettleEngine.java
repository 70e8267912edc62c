/*
 * Stand-in for the settlement calculation engine, which is not rebuilt here. dispatchTask only
 * records a running task (cad_settletask) for the report's cost account and period in the store;
 * no settlement is calculated, and a task never finishes.
 */
package kd.macc.cad.business.settle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CalcSettleEngine {
    private static final String TASK = "cad_settletask";

    public static void dispatchTask(long reportId, long taskId, String type, Object param) {
        DynamicObject report = Store.find("cad_settlereport", reportId);
        DynamicObject task = new DynamicObject(new DynamicObjectType(TASK));
        task.set("report", reportId);
        task.set("costaccount", report.getLong("costaccount.id"));
        task.set("period", report.getLong("period.id"));
        task.set("type", type);
        task.set("status", "running");
        Store.save(task);
    }

    public static Set<Long> getRunningSettleReport(List<Long> costaccountIds, Long periodId) {
        QFilter filter = new QFilter("costaccount", "in", costaccountIds);
        filter.and("period", "=", periodId).and("status", "=", "running");
        Set<Long> running = new HashSet<>();
        for (DynamicObject task : Store.select(TASK, new QFilter[]{filter})) {
            running.add(task.getLong("costaccount.id"));
        }
        return running;
    }
}
