/*
 * Validates and normalizes a resource rate record before save, through the validateSave hook of
 * ImportSaveOpValidate. It first rewrites fields in place: the price rule for manual records, the
 * effective date to midnight, and the amount or quantity zeroed according to the calculation
 * basis. It then adds error messages for a manual cost type, for a unit that does not fit the
 * calculation basis, and for missing amounts on the header and on the additional-overhead rows.
 * Errors accumulate rather than stopping the method, and the final resource-unit check runs only
 * when no required value was found missing.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class ResourceRateSaveOpValidate
    extends ImportSaveOpValidate {

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        DynamicObject entity = dataEntity.getDataEntity();
        String dataSrc = entity.getString("datasrc");
        if (CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)) {
            // 手工单据固定取手工价格规则
            entity.set("pricerule_id", PriceRuleConstants.SELFRES_MANUALLY_ID);
        }

        // 生效日期取0点
        entity.set("effectdate", DateUtils.getDayStartTime(entity.getDate("effectdate")));

        DynamicObject costtype = (DynamicObject)dataEntity.getValue("costtype");
        DynamicObject resource = (DynamicObject)dataEntity.getValue("resource");
        String calcbasis = (String)dataEntity.getValue("calcbasis");
        DynamicObject resourceUnit = (DynamicObject)dataEntity.getValue("resourceunit");
        // A missing unit yields id 0, which fails the unit-id checks for basis 001, 002 and 003
        // below, so such a record always gets the unit error.
        long unitId = resourceUnit == null ? 0L : resourceUnit.getLong("id");
        //成本类型为手工不允许添加
        if ("0".equals(costtype.getString("type"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("不能手工新增”。", "ResourceRateSaveOpValidate_0",
                "macc-cad-opplugin", new Object[0]));
        }

        //是否存在必填项为空
        boolean hasNull = false;
        // A missing resource only marks the record as incomplete. No message is added for it here,
        // but it suppresses the resource-unit check at the end.
        if (resource == null) {
            hasNull = true;
        }
        BigDecimal amount = (BigDecimal)dataEntity.getValue("amount");

        BigDecimal zeroDy = new BigDecimal(0);
        //当计算依据=“001-资源工时”时，金额保存默认值：0，单位：时/分/秒
        if ("001".equals(calcbasis)) {
            entity.set("amount", BigDecimal.ZERO);
            if ((unitId != 8L) && (unitId != 9L) && (unitId != 10L)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                    "计算依据为资源工时，资源单位必须=时或分或秒，请修改。", "ResourceRateSaveOpValidate_10", "macc-cad-opplugin",
                        new Object[0]));
            }
        }
        //当计算依据=“002-物料”或“003-批次”时，数量默认0，金额必填，单位：个
        if (("002".equals(calcbasis)) || ("003".equals(calcbasis))) {
            entity.set("qty", BigDecimal.ZERO);
            // The zero is rescaled to the amount's own scale because BigDecimal.equals also
            // compares scale. For example, an entered 0.00 (scale 2) is compared against 0.00 and
            // matches, while a plain 0 would not equal it.
            if (zeroDy.setScale(amount.scale()).equals(amount)) {
                hasNull = true;
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("请填写单据头的 “金额”。", "ResourceRateSaveOpValidate_1", "macc-cad-opplugin",
                        new Object[0]));
            }
            if (unitId != 11L) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                    "计算依据为物料或批次，资源单位必须=个，请修改。", "ResourceRateSaveOpValidate_11", "macc-cad-opplugin",
                        new Object[0]));
            }
        }
        //校验分录行
        DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            //计算依据为资源工时时金额默认0
            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            if ("001".equals(calcbasis)) {
                entry.set("attaamt", BigDecimal.ZERO);
            }
            //附加制造费用 当计算依据=“002-物料”或“003-批次”时，数量默认0，金额必填
            if (("002".equals(calcbasis)) || ("003".equals(calcbasis))) {
                entry.set("attaqty", BigDecimal.ZERO);
                if (BigDecimal.ZERO.compareTo(attaAmt) == 0) {
                    hasNull = true;
                    addErrorMessage(dataEntity,
                        String.format(
                            ResManager.loadKDString("请填写 “附加制造费用.金额” 第%s行。", "ResourceRateSaveOpValidate_7",
                                    "macc-cad-opplugin", new Object[0]),
                            entry.getInt("seq")));
                }
            }
        }
        //校验必填项是否填参
        if (hasNull) {
            // A missing required value stops here, so the unit-number check below runs only on
            // otherwise complete records.
            return;
        }

        DynamicObject resourceunit = (DynamicObject)dataEntity.getValue("resourceunit");
        String resourceUnitNumber = "";
        if (resourceunit != null) {
            resourceUnitNumber = resourceunit.getString("number");
        }
        // Under basis 001 an absent unit has already failed the unit-id check, so such a record
        // receives both messages.
        if (("001".equals(calcbasis)) && ("".equals(resourceUnitNumber))) {
            addErrorMessage(dataEntity,
                ResManager.loadKDString("当计算依据选择资源工时情况下，资源单位为必录项。",
                    "ResourceRateSaveOpValidate_6", "macc-cad-opplugin", new Object[0]));
        }
    }
}
