/*
 * Operation plugin for cost objects: it registers CostObjectOpValidator, asks the framework to
 * load the fields it and the validator read, and rewrites each object's auxiliary property at the
 * end of a save or submit transaction. When isEnableAuxprop is true for the material, resetAuxpty
 * strips from the auxiliary property JSON every key whose property is flagged as not affecting
 * price; otherwise the auxiliary property is cleared. The changed entities are then written back
 * with SaveServiceHelper.update.
 */
package kd.macc.cad.opplugin.costobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 成本核算对象操作插件
 * 1、保存、提交时处理辅助属性
 */
public class CostObjectOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Registers the validator that handles the save, submit and unaudit checks for these objects.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostObjectOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields missing from this list may not be loaded on the data entities given to the
        // validator and to endOperationTransaction, so a new field read there must be added here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("material");
        fieldKeys.add("bomversion");
        fieldKeys.add("auxpty");
        fieldKeys.add("bizstatus");
        fieldKeys.add("biztype");
        fieldKeys.add("productgroup");
        fieldKeys.add("producttype");
        fieldKeys.add("srcbillnumber");
        fieldKeys.add("org");
        fieldKeys.add("costcenter");
        fieldKeys.add("srcbillrow");
        fieldKeys.add("isoutsource");
        fieldKeys.add("producenum");
        fieldKeys.add("projectnumber");
        fieldKeys.add("tracknumber");
        fieldKeys.add("configuredcode");
        fieldKeys.add("lot");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only save and submit touch the auxiliary property; other operations pass through
        // unchanged.
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            for (DynamicObject data : dataEntities) {
                DynamicObject material = data.getDynamicObject("material");
                if (BomRouterHelper.isEnableAuxprop(material)) {
                    resetAuxpty(material, data);
                } else {
                    //物料不启用辅助属性，将辅助属性设置为null
                    data.set("auxpty", null);
                }
            }

            // The edits above are made in this late event, so they are written to the database
            // with an explicit update of all entities.
            SaveServiceHelper.update(dataEntities);

        }
    }

    /**
     * 剔除是否影响价格为False 的辅助属性
     */
    private void resetAuxpty(DynamicObject mat, DynamicObject data) {
        Set<Long> auxptyIdSet = new HashSet<>(16);
        // Collects the ids of the material's auxiliary properties whose isaffectprice flag is
        // false; their flexfield keys are the ones to drop.
        DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject auxptyEntry : auxptyEntries) {
            Long auxptyId = auxptyEntry.getLong("auxpty.id");
            if (!auxptyEntry.getBoolean("isaffectprice")) {
                auxptyIdSet.add(auxptyId);
            }
        }
        // When no entry is flagged false there is nothing to strip, so auxpty keeps its current
        // value.
        if (CadEmptyUtils.isEmpty(auxptyIdSet)) {
            return;
        }

        DynamicObject auxpty = (DynamicObject) data.get("auxpty");
        if (auxpty == null) {
            return;
        }

        String auxStr = (String) auxpty.get(1);

        JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
        DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield", new QFilter[]{new QFilter("id", "in", auxptyIdSet)});

        for (DynamicObject aux : auxproperty) {
            // Removes each such property's flexfield key; for example JSON {"a":1,"b":2}, where b
            // belongs to a property that does not affect price, becomes {"a":1}.
            auxptyJsonObject.remove(aux.getString("flexfield"));
        }
        String jsonString = auxptyJsonObject.toJSONString();

        auxpty.set("value", jsonString);

        data.set("auxpty", auxpty);


    }
}
