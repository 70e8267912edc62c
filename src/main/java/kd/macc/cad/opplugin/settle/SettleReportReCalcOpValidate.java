/*
 * Lets a rerun go ahead only for settlement reports that belong to the current period of their
 * cost account, have a failed status and have no running settlement task for that account. Each
 * entity is checked in that order, and the first failed check adds a non-fatal error to it.
 * Current periods are looked up once for each cost account and kept in a map held by the
 * validator.
 */
package kd.macc.cad.opplugin.settle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 结算表操作校验
 */
public class SettleReportReCalcOpValidate extends AbstractValidator {

    /**
     * This cache lasts as long as the validator instance. If a batch holds two reports for the
     * same account, only the first one queries PeriodHelper.
     */
    Map<Long, Long> accCurPeriodMap = new HashMap<>();

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for(ExtendedDataEntity dataEntity : datas){
            DynamicObject dyn = dataEntity.getDataEntity();
            Long costaccountId = dyn.getLong("costaccount.id");
            // If no current period is found, the id stays 0 and nothing is cached. Each later
            // report for that account then queries again.
            Long curPeriodId = 0L;
            if(!accCurPeriodMap.containsKey(costaccountId)){
                DynamicObject periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);
                if(periodDyn != null){
                    curPeriodId = periodDyn.getLong("id");
                    accCurPeriodMap.put(costaccountId,periodDyn.getLong("id"));
                }
            }else{
                curPeriodId = accCurPeriodMap.get(costaccountId);
            }
            // The period comparison comes first, and continue skips the status check. Because of
            // this, a report from a past period gets only the period error.
            if(!curPeriodId.equals(dataEntity.getDataEntity().getLong("period.id"))){
                String tips = ResManager.loadKDString("操作失败。不允许对非当前期间数据进行操作", "SettleReportReCalcOpValidate_0", "macc-cad-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, tips);
                continue;
            }
            String status = dyn.getString("status");
            // The running-task check runs only when the status is the failed value, so a report
            // whose status is not failed never triggers the engine query.
            if(!CalcSettleEnum.SETTLESTATUS_FAIL.getValue().equals(status)){
                String tips = ResManager.loadKDString("操作失败。状态不为失败，不允许执行。", "SettleReportReCalcOpValidate_1", "macc-cad-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, tips);
            }else{
                // The running-task query takes a list, so it is built here with only this report's
                // account. It is checked against the current period id, not the report's own
                // field, although the two are already equal here.
                List<Long> costaccountIds = new ArrayList<>(10);
                costaccountIds.add(costaccountId);
                Set<Long> runCostaccountIds = CalcSettleEngine.getRunningSettleReport(costaccountIds, curPeriodId);
                if(!CadEmptyUtils.isEmpty(runCostaccountIds)){
                    String tips = ResManager.loadKDString("操作失败。当前账簿存在运行中的任务，不允许执行。", "SettleReportReCalcOpValidate_2", "macc-cad-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, tips);
                }
            }
        }
    }
}
