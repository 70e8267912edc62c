/*
 * Save operation for cad_resourceout records: it makes the framework load the listed fields,
 * registers ResourceOutSaveOpValidate, and at the end of the transaction runs CommonOp.updateData,
 * then recomputes each record's calculation key from its material and auxiliary property and saves
 * the records again.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ResourceOutSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // keycol, keycolid, material and auxpty are listed because keyColUpdate reads or writes
        // them on these loaded entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("element");
        fieldKeys.add("calcbasis");
        fieldKeys.add("resourceunit");
        fieldKeys.add("pricerule");
        fieldKeys.add("material");
        fieldKeys.add("datasrc");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("keycol");
        fieldKeys.add("keycolid");
        fieldKeys.add("auxpty");
        fieldKeys.add("seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ResourceOutSaveOpValidate());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        CommonOp.updateData(e, "cad_resourceout", true, false);
        keyColUpdate(e);
    }

    /**
     * Records with an empty material id are skipped and left out of the save; for the rest,
     * CalcKeyHelper.getCalcKey builds a Keycol from the material and auxiliary-property ids, and
     * its key text and id are written before one batch save of all updated records.
     */
    private void keyColUpdate(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> saveList = new ArrayList(16);
        for (DynamicObject data : dynamicObjects) {
            long materialId =data.getLong("material.id");
            if(CadEmptyUtils.isEmpty(materialId)){
                continue;
            }
            Map<String, Object> keycolMap = new HashMap(16);
            keycolMap.put("material", materialId);
            keycolMap.put("auxproperty", data.getLong("auxpty.id"));
            Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true);
            data.set("keycol", calcKey.getKeycol());
            data.set("keycolid", calcKey.getId());
            // The key id is written under both keycolid and keycolid_id so the reference and its
            // raw id field carry the same value.
            data.set("keycolid_id", calcKey.getId());
            saveList.add(data);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

}
