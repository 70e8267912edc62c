/*
 * Validates a resource-out record before save, normalising fields and collecting error messages.
 * Blank or manual sources get the manual price rule and the effective date is cut to day start.
 * calcbasis then decides whether amount or qty is zeroed on the header, and attaamt or attaqty on
 * each row, and which unit ids are accepted. The price-affecting auxiliary property check follows.
 * The final resource-unit check runs only when no missing resource, zero amount or zero row amount
 * was found.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class ResourceOutSaveOpValidate extends ImportSaveOpValidate {

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity,List<String> repeatKeyList) {
        DynamicObject entity = dataEntity.getDataEntity();
        String dataSrc = entity.getString("datasrc");
        if (CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)) {
            entity.set("pricerule_id", PriceRuleConstants.OUTRES_MANUALLY_ID);
        }
        entity.set("effectdate", DateUtils.getDayStartTime(entity.getDate("effectdate")));
        DynamicObject costtype = (DynamicObject) dataEntity.getValue("costtype");
        DynamicObject resource= (DynamicObject) dataEntity.getValue("resource");
        String calcbasis = (String) dataEntity.getValue("calcbasis");
        DynamicObject resourceUnit = (DynamicObject) dataEntity.getValue("resourceunit");
        // A missing resource unit becomes id 0, which fails both unit-id checks below.
        long unitId = resourceUnit == null ? 0L : resourceUnit.getLong("id");
        // Reading the type assumes costtype is set; a type of "0" is rejected.
        if("0".equals(costtype.getString("type"))){
            addErrorMessage(dataEntity, ResManager.loadKDString("不能手工新增”。","ResourceOutSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
        }
        // hasNull marks a missing resource or a zero amount; once set, the method returns before
        // the resource-unit number check at the end.
        boolean hasNull=false;
        if(resource == null){
            hasNull=true;
        }
        BigDecimal amount = (BigDecimal) dataEntity.getValue("amount");
        BigDecimal zeroDy=new BigDecimal(0);
        // For "001" the header amount is forced to zero and only unit ids 8, 9 or 10 pass.
        if("001".equals(calcbasis)){ // 计算依据为资源工时时
            entity.set("amount",BigDecimal.ZERO);
            // 资源单位须为时或分或秒
            if(unitId !=8L && unitId !=9L && unitId !=10L){
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为资源工时，资源单位必须=时或分或秒，请修改。",
                        "ResourceOutSaveOpValidate_1", "macc-cad-opplugin", new Object[0]));
            }
        }
        if("002".equals(calcbasis) || "003".equals(calcbasis)){ // 计算依据为物料或批次时
            entity.set("qty",BigDecimal.ZERO);
            // BigDecimal.equals compares scale, so zero is rescaled to the amount's scale first;
            // e.g. 0.00 equals the rescaled 0.00 and is reported, while 0.01 passes. The amount
            // must be non-null here.
            if(zeroDy.setScale(amount.scale()).equals(amount)){ // 金额为0
                hasNull = true;
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写单据头的 “金额”。","ResourceOutSaveOpValidate_2",
                        "macc-cad-opplugin", new Object[0]));
            }
            // For "002" and "003" qty is zeroed and only unit id 11 passes.
            if(unitId != 11L){ // 资源单位须为个
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为物料或批次，资源单位必须=个，请修改。","ResourceOutSaveOpValidate_3",
                        "macc-cad-opplugin", new Object[0]));
            }
        }

        // 若物料启用了影响价格的辅助属性，单据上辅助属性必填
        DynamicObject mat = entity.getDynamicObject("material");
        if(mat != null) {
            Set<Long> auxptyId = new HashSet<>();
            Set<Long> allAuxptyId = new HashSet<>();
            Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
            Boolean isAuxprop = false;
            if(isUseAuxpty){
                DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
                for (DynamicObject auxptyEntry : auxptyEntries){
                    if(auxptyEntry.getBoolean("isaffectprice")){
                        auxptyId.add(auxptyEntry.getLong("auxpty.id"));
                        isAuxprop = true;
                    }
                    allAuxptyId.add(auxptyEntry.getLong("auxpty.id"));
                }
            }
            DynamicObject auxpty = entity.getDynamicObject("auxpty");
            if(isAuxprop){
                if (auxpty == null) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("辅助属性未填写。","ResourceOutSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
                } else {
                    // True when some price-affecting property's flexfield is absent from the
                    // second property of the chosen auxpty; that case gets the same message as a
                    // missing value.
                    Boolean notAuxpty = this.checkAuxptyExist(auxptyId,(String) auxpty.get(1));
                    if(notAuxpty){
                        // 返回true表示辅助属性不存在于选中物料上
                        addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。","ResourceOutSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
                    }
                }
            }
        }
        DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            // attaAmt is read before any reset, so the entered row amount is checked; compareTo
            // treats 0 and 0.00 alike, and the message cites the row's seq.
            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            if("001".equals(calcbasis)){ // 计算依据为资源工时时
                entry.set("attaamt",BigDecimal.ZERO);
            }
            if("002".equals(calcbasis) || "003".equals(calcbasis)){ // 计算依据为物料或批次时
                entry.set("attaqty",BigDecimal.ZERO);
                if(BigDecimal.ZERO.compareTo(attaAmt)==0){
                    hasNull = true;
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写 “附加制造费用.金额” 第%s行。","ResourceOutSaveOpValidate_4", "macc-cad-opplugin", new Object[0]), entry.getInt("seq")));
                }
            }
        }
        if(hasNull){
            return;
        }

        // =当计算依据选择资源工时,资源单位为必录项
        DynamicObject  resourceunit = (DynamicObject) dataEntity.getValue("resourceunit");
        // Starts empty so a missing unit also trips the "001" check below.
        String resourceUnitNumber="";
        if(resourceunit != null){
            resourceUnitNumber=resourceunit.getString("number");
        }
        if("001".equals(calcbasis) && "".equals(resourceUnitNumber)){
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("当计算依据选择资源工时情况下，资源单位为必录项。",
                            "ResourceOutSaveOpValidate_9",
                            "macc-cad-opplugin", new Object[0]));
        }

    }

    /**
     * Loads the ids as bd_auxproperty objects and returns true at the first whose flexfield is not
     * contained in flex, otherwise false.
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId,String flex) {
        Boolean isNotExist = false;
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(),
                EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            if (!flex.contains(aux.getString("flexfield"))) {
                isNotExist = true;
                break;
            }
        }
        return isNotExist;
    }
}
