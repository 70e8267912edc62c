/*
 * Checks a cost BOM setting before it is saved, unless the record is already audited. It checks
 * that the product material is producible and that the material version and auxiliary property are
 * filled in when the material and cost type call for them. It checks that the BOM type, version
 * and auxiliary property agree with the chosen BOM, that the BOM belongs to the product's material
 * master, and that a chosen fee sub-element has a non-zero rate. While checking, it adds material,
 * version and auxiliary-property filters to a shared list. If no blocking check has cleared the
 * canCheckRepeat flag, it queries cad_bomsetting with that list and rejects a duplicate setting.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CadBomSettingSaveOpValidator extends BaseSettingSaveOpValidate {

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity) {
        List<QFilter> filters = new ArrayList<>();
        // The base-class result seeds the flag that decides whether the duplicate query runs at
        // the end, and each blocking error below sets it to false.
        boolean canCheckRepeat = validateCommon(dataEntity, filters);
        DynamicObject item = dataEntity.getDataEntity();
        if(item == null) {
            return;
        }
        String status = item.getString("status");
        if("C".equals(status)) { //状态为审核，不处理
            return;
        }
        DynamicObject mat = item.getDynamicObject("material");
        // This error is reported but does not clear canCheckRepeat, so the duplicate lookup can still
        // run for a non-producible material.
        if(!mat.getBoolean("enableproduct")) {
            String tips = ResManager.loadKDString("产品必须包含可生产属性", "CadBomSettingSaveOpValidator_0","macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
        }
        // The material filter is added unconditionally, so the duplicate query is always scoped to
        // this product.
        filters.add(new QFilter("material", "=", mat.getPkValue()));

        boolean isBomVersion = BomRouterHelper.isEnableMatversion(mat);
        DynamicObject version = item.getDynamicObject("bomversion");

        DynamicObject costType = item.getDynamicObject("costtype");
        // The version is required only when the material enables versions and the cost type uses
        // material versions. An empty cost type is passed to the helper as id 0.
        if(isBomVersion && CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costType)? 0L:costType.getLong("id"))) {
            if (version != null) {
                filters.add(new QFilter("bomversion", "=", version.getPkValue()));
            } else {
                String tips = ResManager.loadKDString("请填写“明细信息”“物料版本”字段", "CadBomSettingSaveOpValidator_1", "macc-cad-opplugin", new Object[0]);
                addErrorMessage(dataEntity, tips);
                canCheckRepeat = false;
            }
        }

        boolean isAuxprop = BomRouterHelper.isEnableAuxprop(mat);
        DynamicObject auxprop = item.getDynamicObject("auxprop");
        if(isAuxprop) {
            if (auxprop != null) {
                filters.add(new QFilter("auxprop", "=", auxprop.getPkValue()));
            } else {
                String tips = ResManager.loadKDString("请填写“明细信息”“辅助属性”字段", "CadBomSettingSaveOpValidator_2", "macc-cad-opplugin", new Object[0]);
                addErrorMessage(dataEntity, tips);
                canCheckRepeat = false;
            }
        }

        DynamicObject bom = item.getDynamicObject("bom");
        DynamicObject bomType = item.getDynamicObject("bomtype");
        if(bomType == null) {
            String tips = ResManager.loadKDString("请填写“BOM类型”字段", "CadBomSettingSaveOpValidator_3", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
            canCheckRepeat = false;
        }
        // Runs only when a BOM type is present, so a missing type yields just the earlier message.
        // The setting's type id must equal the type id stored on the selected BOM.
        if(bomType != null && bomType.getLong("id") != bom.getDynamicObject("type").getLong("id")) {
            String tips = ResManager.loadKDString("BOM类型与BOM不匹配", "CadBomSettingSaveOpValidator_4", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
            canCheckRepeat = false;
        }

        // A missing version becomes 0 for comparison. For example, if no version is chosen and the
        // BOM's version id is 123, then 0 != 123 and a mismatch is reported.
        long verId = Optional.ofNullable(version).map(s -> s.getLong("id")).orElse(0L);
        DynamicObject bomVsr = bom.getDynamicObject("version");
        // This can fire in addition to the missing-version message above, because it is evaluated
        // even when version was null.
        if(isBomVersion && (bomVsr == null || verId != bomVsr.getLong("id"))){
            // As with the required-version rule, the mismatch only counts when the cost type uses
            // material versions.
            if (CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costType)? 0L:costType.getLong("id"))) {
                String tips = ResManager.loadKDString("物料版本与BOM的版本不匹配", "CadBomSettingSaveOpValidator_5", "macc-cad-opplugin", new Object[0]);
                addErrorMessage(dataEntity, tips);
                canCheckRepeat = false;
            }
        }

        long auxPropId = Optional.ofNullable(auxprop).map(s -> s.getLong("id")).orElse(0L);
        DynamicObject bomAux = bom.getDynamicObject("auxproperty");
        // Unlike the version rule, this auxiliary-property match does not depend on the cost type.
        if(isAuxprop && (bomAux == null || auxPropId != bomAux.getLong("id"))){
            String tips = ResManager.loadKDString("辅助属性与BOM的辅助属性不匹配", "CadBomSettingSaveOpValidator_6", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
            canCheckRepeat = false;
        }

        // 校验 bom编号 与 物料编码
        QFilter filterId = new QFilter("id", "=", bom.getPkValue());
        // The match is made through the material master id, so the BOM's material only needs to
        // share the master of the setting's product. The query must find a cad_costbom with this
        // id and that master.
        QFilter filter = new QFilter("material.masterid", "=", mat.getLong("masterid"));
        if(!QueryServiceHelper.exists("cad_costbom", new QFilter[] {filterId, filter})){
            String tips = ResManager.loadKDString("产品编码与BOM不匹配", "CadBomSettingSaveOpValidator_7", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
            canCheckRepeat = false;
        }
        DynamicObject subEle = (DynamicObject)item.get("chargedefsubelement");
        BigDecimal stdRate = (BigDecimal)item.get("chargestdrate");
        // compareTo treats 0 and 0.00 alike, so any zero-valued rate is rejected once a
        // sub-element is chosen.
        if( subEle != null && stdRate.compareTo(new BigDecimal("0")) == 0) {
            String errMsg = ResManager.loadKDString("选择物料“费用默认子要素”后须填写“物料费用标准费率”", "CadBomSettingSaveOpValidator_8", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, errMsg);
            canCheckRepeat = false;
        }

        // Skips the database duplicate lookup when any blocking error was recorded, since the
        // filters may be incomplete.
        if(!canCheckRepeat) {
            return;
        }
        // The helper receives the same filter list, and the text it returns is inserted at %s in
        // the duplicate message.
        String repeatErrStrBody = BaseSettingOpHelper.checkBomSettingRepeated(item, version, filters);
        // Any existing cad_bomsetting row matching every filter in the list counts as a repeat.
        if(QueryServiceHelper.exists("cad_bomsetting", filters.toArray(new QFilter[0]))) {
            repeatErrStrBody = String.format(ResManager.loadKDString("%s已经设置了成本BOM，不允许重复设置",
                    "CadBomSettingSaveOpValidator_10", "macc-cad-opplugin", new Object[0]), repeatErrStrBody);
            addErrorMessage(dataEntity, repeatErrStrBody);
        }
    }
}
