/*
 * Reruns failed settlement reports for the operations "dofailitem" and "dofailclass". Before the
 * operation runs, it loads the fields that the validator needs and registers that validator. After
 * the transaction it dispatches one settlement task for each entity that passed. The rerun type
 * sent with each task depends on the operation key.
 */
package kd.macc.cad.opplugin.settle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;

public class SettleReportReCalcOpPlugin extends AbstractOperationServicePlugIn {
    
    /**
     * These fields must be loaded here, because SettleReportReCalcOpValidate reads costaccount,
     * period and status, and without them those reads would find no data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SettleReportReCalcOpValidate());

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        for(DynamicObject dyn : dyns){
            // Any operation key other than the two checked here dispatches nothing, and the loop
            // over entities has no effect.
            if("dofailitem".equals(e.getOperationKey())){
                // Each call passes the report id, a second id of 0 and the error-rerun type, so a
                // batch of three reports starts three separate tasks.
                CalcSettleEngine.dispatchTask(dyn.getLong("id"), 0L, CalcSettleEnum.SETTLE_INTYPE_RUNERREXEC.getValue(), null);
            }else if("dofailclass".equals(e.getOperationKey())){
                CalcSettleEngine.dispatchTask(dyn.getLong("id"), 0L, CalcSettleEnum.SETTLE_INTYPE_RUNERRCLAEXEC.getValue(), null);
            }

        }


    }
}
