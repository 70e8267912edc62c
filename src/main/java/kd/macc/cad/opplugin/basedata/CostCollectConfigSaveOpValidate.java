/*
 * Validates a cost collection configuration on save by running three independent checks on each
 * entity: the field-mapping rows, the rows carrying cost-object information, and uniqueness of its
 * key combination against stored cad_costcollectconfig records. Each check adds its own error
 * messages and none stops the others, so one save can report several problems. Only the uniqueness
 * check queries the database; the other two look at the entity's own rows.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本收集配置单保存校验
 */
public class CostCollectConfigSaveOpValidate
        extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkFieldMap(dataEntity);
            checkCostRuleInfo(dataEntity);
            checkRepeatData(dataEntity);
        }
    }

    /**
     * Only records of app eca under a non-root organization are checked. The filter always matches
     * app, organization, source bill, cost bill and cost calculation dimension. It adds cost
     * driver, work activity or cost account depending on the cost bill, so the combination that
     * must be unique grows with the bill type.
     */
    private void checkRepeatData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // 产品
        String appNum = dynamicObject.getString("appnum");
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 成本单据
        String costBill = dynamicObject.getString("costbill.id");
        if (dynamicObject.getLong("org.id") == rootOrgId) {
            return;
        }
        if (!"eca".equals(appNum)) {
            return;
        }

        boolean isDiyCostDriver = "sca_diycostdriver".equals(costBill);
        boolean isWorkQty = "sca_workqtycollec".equals(costBill);

        String number = dynamicObject.getString("number");

        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and("org", "=", dynamicObject.getLong("org.id"));
        filter.and("sourcebill", "=", dynamicObject.getString("sourcebill.id"));
        filter.and("costbill", "=", costBill);
        filter.and("costcalcdimension", "=", dynamicObject.getLong("costcalcdimension.id"));

        if (isDiyCostDriver) {
            DynamicObject costDriver = dynamicObject.getDynamicObject("costdriver");
            // A missing cost driver is matched as id 0, so two records that both leave it blank
            // still collide; work activity is handled the same way below.
            long costDriverId = costDriver == null ? 0L : costDriver.getLong("id");
            filter.and("costdriver", "=", costDriverId);
        }

        if (isWorkQty) {
            DynamicObject workActivity = dynamicObject.getDynamicObject("workactivity");
            long workActivityId = workActivity == null ? 0L : workActivity.getLong("id");
            filter.and("workactivity", "=", workActivityId);
        }

        boolean isCostAccount = false;
        // The appnum test repeats the guard above, so here the cost account joins the key for
        // sca_diycostdriver and aca_matalloc bills.
        if (isDiyCostDriver || ("eca".equals(appNum) && "aca_matalloc".equals(costBill))) {
            filter.and("costaccount", "=", dynamicObject.getLong("costaccount.id"));
            isCostAccount = true;
        }

        // Only one matching record is fetched. A match carrying the same number is the record
        // being re-saved, and it passes.
        DynamicObject result = QueryServiceHelper.queryOne("cad_costcollectconfig", "number", new QFilter[]{filter});

        if (result == null) {
            return;
        }

        String resNumber = result.getString("number");

        if (number.equals(resNumber)) {
            return;
        }

        // The message is built in layers: base text (including the cost book when the cost account
        // was part of the key), then +成本动因 or +作业活动, then the closing sentence. For example, a
        // cost-driver clash with stored record X reads
        // 【X】配置单已存在当前核算组织+成本账簿+源单+成本单据+成本核算维度+成本动因的可用组合，请进行修改。
        String errorMsg;
        if (isCostAccount) {
            errorMsg = String.format(ResManager.loadKDString("【%s】配置单已存在当前核算组织+成本账簿+源单+成本单据+成本核算维度", "CostCollectConfigSaveOpValidate_12",
                    "macc-cad-opplugin", new Object[0]), resNumber);
        } else {
            errorMsg = String.format(ResManager.loadKDString("【%s】配置单已存在当前核算组织+源单+成本单据+成本核算维度", "CostCollectConfigSaveOpValidate_13",
                    "macc-cad-opplugin", new Object[0]), resNumber);
        }
        if (isDiyCostDriver) {
            errorMsg = String.format(ResManager.loadKDString("%s+成本动因", "CostCollectConfigSaveOpValidate_14",
                    "macc-cad-opplugin", new Object[0]), errorMsg);
        }
        if (isWorkQty) {
            errorMsg = String.format(ResManager.loadKDString("%s+作业活动", "CostCollectConfigSaveOpValidate_15",
                    "macc-cad-opplugin", new Object[0]), errorMsg);
        }

        errorMsg = String.format(ResManager.loadKDString("%s的可用组合，请进行修改。", "CostCollectConfigSaveOpValidate_16",
                "macc-cad-opplugin", new Object[0]), errorMsg);

        addErrorMessage(dataEntity, errorMsg);

    }

    /**
     * Checks each field-mapping row according to its selectvalue: 0 needs a source field name, 1 a
     * formula, 2 source data, and every row needs a cost-bill field name. An empty mapping is
     * reported once and the loop then has nothing to check.
     */
    private void checkFieldMap(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        // 字段映射
        DynamicObjectCollection fieldMap = dynamicObject.getDynamicObjectCollection("fieldmapentity");
        if (fieldMap.isEmpty()) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("单据【%s】字段映射关系不能为空。", "CostCollectConfigSaveOpValidate_1",
                            "macc-cad-opplugin", new Object[0]),
                    number)
            );
        }
        // Collects the distinct entry prefixes of source field codes; header fields without a dot
        // are not counted.
        Set<String> enTrys = new HashSet<>(5);

        for (DynamicObject dynObj : fieldMap) {
            // 序号
            String seq = dynObj.getString("seq");
            // 字段名称
            String costFieldName = dynObj.getString("costfieldname");
            // 源单字段名称
            String sourceFieldName = dynObj.getString("sourcefieldname");
            // 源单字段编码
            String sourceField = dynObj.getString("sourcefield");
            // 选取值
            String selectValue = dynObj.getString("selectvalue");
            // 来源数据
            String sourceData = dynObj.getString("sourcedata");
            // 计算公式
            String calcFormula = dynObj.getString("formuladesc");

            if (StringUtils.isNotBlank(sourceField)) {
                // The dot is escaped because split takes a regex. "a.qty" yields prefix a, while a
                // code with no dot adds nothing.
                String[] split = sourceField.split("\\.");
                if (split.length > 1) {
                    enTrys.add(split[0]);
                }
            }

            // Both conditions share one message, so a blank cost field name is reported the same
            // way as a selectvalue 0 row with no source field name.
            if (StringUtils.isBlank(costFieldName) || (StringUtils.isBlank(sourceFieldName) && "0".equals(selectValue))) {
                // 成本单据字段名称
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("单据【%1$s】字段映射中第 %2$s 行成本单据字段名称或源单字段名称不能为空，请检查。",
                                "CostCollectConfigSaveOpValidate_7", "macc-cad-opplugin", new Object[0]),
                        number, seq)
                );
            }

            if (StringUtils.isBlank(calcFormula) && "1".equals(selectValue)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("单据【%1$s】字段映射中第 %2$s 行计算公式不能为空，请检查。",
                                "CostCollectConfigSaveOpValidate_8", "macc-cad-opplugin", new Object[0]),
                        number, seq)
                );
            }

            if (StringUtils.isBlank(sourceData) && "2".equals(selectValue)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("单据【%1$s】字段映射中第 %2$s 行来源数据不能为空，请检查。",
                                "CostCollectConfigSaveOpValidate_9", "macc-cad-opplugin", new Object[0]),
                        number, seq)
                );
            }
        }

        // Mapping fields from two entries is rejected. a.qty and b.amt give {a, b} and fail, while
        // a.qty, a.amt and a header field give {a} and pass.
        if (enTrys.size() > 1) {

            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("单据【%s】字段映射中源单字段名称不能选多个分录的来源数据，请检查。",
                            "CostCollectConfigSaveOpValidate_5", "macc-cad-opplugin", new Object[0]),
                    number)
            );
        }
    }

    /**
     * Checks the cost-object rows; under app eca only manufacturing fee bills (cad_mfgfeebill)
     * reach the row checks.
     */
    private void checkCostRuleInfo(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        DynamicObjectCollection ruleInfo = dynamicObject.getDynamicObjectCollection("costruleinfoentity");
        String appNum = dynamicObject.getString("appnum");
        String costBill = dynamicObject.getString("costbill.id");
        if ("eca".equals(appNum) && !costBill.equals("cad_mfgfeebill")) {
            return;
        }
        // 成本单据不是制造费用单、成本动因、作业活动时，需校验成本核算对象携带信息
        boolean hasSrcValue = !costBill.equals("cad_mfgfeebill")
            && !costBill.equals("sca_diycostdriver")
            && !costBill.equals("sca_workqtycollec");

        // hasSrcValue starts true for any bill other than cad_mfgfeebill, sca_diycostdriver and
        // sca_workqtycollec. For cad_mfgfeebill it turns true only when some row names source
        // data. A fee bill with no source data on any row, and the driver and activity bills,
        // therefore raise no row errors.
        if (costBill.equals("cad_mfgfeebill") && !ruleInfo.isEmpty()) {
            for (DynamicObject dynObj : ruleInfo) {
                // 源单数据名称
                String srcBillName = dynObj.getString("srcbillname");
                if (StringUtils.isNotBlank(srcBillName)) {
                    hasSrcValue = true;
                    break;
                }
            }
        }

        if (!ruleInfo.isEmpty()) {
            for (DynamicObject dynObj : ruleInfo) {
                String seq = dynObj.getString("seq");
                // 成本核算对象
                String costObjName = dynObj.getString("costobjname");
                // 源单数据
                String srcBillName = dynObj.getString("srcbillname");
                // 携带的成本核算对象
                String costObjField = dynObj.getString("costobjfield");
                // A bomversion or auxpty row returns from the whole method, so rows after it are
                // not checked. The same holds for a material row when the source bill is
                // sfc_reportresource_adjust.
                if ("bomversion".equals(costObjField) || "auxpty".equals(costObjField)) {
                    return;
                }

                String sourceBill = dynamicObject.getString("sourcebill.id");
                // 源单为资源汇报调整单且携带物料时不再校验
                if ("sfc_reportresource_adjust".equals(sourceBill) && "material".equals(costObjField)) {
                    return;
                }

                // 成本核算对象和源单数据均已填写，或无需校验时跳过
                if (!StringUtils.isBlank(costObjName) && !StringUtils.isBlank(srcBillName) || !hasSrcValue) {
                    continue;
                }

                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("单据【%1$s】成本核算对象携带信息第 %2$s 行成本核算对象字段或源单字段名称不能为空，请检查。",
                                "CostCollectConfigSaveOpValidate_10", "macc-cad-opplugin", new Object[0]),
                        number, seq)
                );
            }
        }
    }
}
