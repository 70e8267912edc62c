/*
 * Validates cost objects by operation: unaudit goes to isRelated, while save and submit go to
 * check with a localized failure prefix that most of its messages carry. check rejects a missing
 * required auxiliary property, a null or zero allocation weight, and a missing product group or
 * product type for the FL business type. It also rejects duplicates with the same cost center,
 * org, material, BOM version and auxiliary property (plus produce number for SO), and, for RO, a
 * product type that differs from the source manufacturing order row. isRelated blocks unaudit of
 * objects whose business status is not A, and of A-status objects for which CostObjectHelper
 * reports referencing information.
 */
package kd.macc.cad.opplugin.costobject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 成本核算对象操作校验器
 * 1、反审核校验
 * 2、保存校验辅助属性
 */
public class CostObjectOpValidator extends AbstractValidator {

    /**
     * Used only to log the referencing information found during unaudit.
     */
    private static final Log logger = LogFactory.getLog(CostObjectOpValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;

        // Other operation keys pass with no checks.
        switch (this.getOperateKey()) {
            case "unaudit":
                isRelated(datas);
                break;
            case "save":
                check(datas, ResManager.loadKDString("保存失败。", "CostObjectOpValidator_13", "macc-cad-opplugin"));
                break;
            case "submit":
                check(datas, ResManager.loadKDString("提交失败。", "CostObjectOpValidator_14", "macc-cad-opplugin"));
                break;
            default:
                break;
        }

    }

    /**************** 保存、提交校验 ****************/
    protected void check(ExtendedDataEntity[] dataEntitys, String opSaveErr) {

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject item = dataEntity.getDataEntity();
            DynamicObject mat = item.getDynamicObject("material");
            DynamicObject auxpty = item.getDynamicObject("auxpty");
            if (BomRouterHelper.isEnableAuxprop(mat)) {
                // A non-empty string from the helper is the failure reason, appended after
                // opSaveErr.
                String error = BomRouterHelper.validateAuxptyMustInput(mat, auxpty);
                if (StringUtils.isNotEmpty(error)) {
                    // 保存时校验必录辅助属性信息
                    addErrorMessage(dataEntity, opSaveErr + error);
                }
            }

            BigDecimal weight = item.getBigDecimal("weight");
            if (weight == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s分配权重不能为空。", "CostObjectOpValidator_9", "macc-cad-opplugin"), opSaveErr));
            } else if (BigDecimal.ZERO.compareTo(weight) == 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s分配权重不能为0。", "CostObjectOpValidator_10", "macc-cad-opplugin"), opSaveErr));
            }


            String calMethod = item.getString("biztype");
            // For the FL business type both product group and product type must be set, and each
            // missing one adds its own error.
            if (CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)) {
                DynamicObject productGroup = item.getDynamicObject("productgroup");
                String productType = item.getString("producttype");
                if (productGroup == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s产品组不能为空。", "CostObjectOpValidator_11", "macc-cad-opplugin"), opSaveErr));

                }
                if (productType == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s产品类型不能为空。", "CostObjectOpValidator_12", "macc-cad-opplugin"), opSaveErr));

                }
            }

            List<QFilter> filters = new ArrayList<>();
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)) {
                // Excluding the object's own id lets an existing object be saved again without
                // matching itself.
                filters.add(new QFilter("id", "!=", item.getPkValue()));
                filters.add(new QFilter("costcenter", "=", item.getLong("costcenter.id")));
                filters.add(new QFilter("org", "=", item.getLong("org.id")));
                filters.add(new QFilter("material", "=", item.getLong("material.id")));
                filters.add(new QFilter("producenum", "=", item.getString("producenum")));
                filters.add(new QFilter("bomversion", "=", item.getLong("bomversion.id")));
                filters.add(new QFilter("auxpty", "=", item.getLong("auxpty.id")));
                // For SO, another cad_costobject with the same cost center, org, material, produce
                // number, BOM version and auxiliary property id counts as a duplicate.
                if (QueryServiceHelper.exists("cad_costobject", filters.toArray(new QFilter[0]))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s在该核算组织和成本中心下，该物料+生产编号已存在成本核算对象。", "CostObjectOpValidator_15", "macc-cad-opplugin"), opSaveErr));

                }
            }

            if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)) {
                // The list is reused from the SO branch, so it is cleared first; the PZ and FL key
                // is the SO key without the produce number, and an FL object gets this check in
                // addition to the product group checks.
                filters.clear();
                filters.add(new QFilter("id", "!=", item.getPkValue()));
                filters.add(new QFilter("costcenter", "=", item.getLong("costcenter.id")));
                filters.add(new QFilter("org", "=", item.getLong("org.id")));
                filters.add(new QFilter("material", "=", item.getLong("material.id")));
                filters.add(new QFilter("bomversion", "=", item.getLong("bomversion.id")));
                filters.add(new QFilter("auxpty", "=", item.getLong("auxpty.id")));
                if (QueryServiceHelper.exists("cad_costobject", filters.toArray(new QFilter[0]))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s在该核算组织和成本中心下，该物料已存在成本核算对象。", "CostObjectOpValidator_16", "macc-cad-opplugin"), opSaveErr));

                }
            }




            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod)) {
                String producttype = item.getString("producttype");
                Boolean isoutsource = item.getBoolean("isoutsource");
                String srcBillNumber = item.getString("srcbillnumber");
                String srcBillrow = item.getString("srcbillrow");
                QFilter filter = new QFilter("billno", "=", srcBillNumber);
                // The source row is located by bill number and the entry's seq, parsed from
                // srcbillrow as a long.
                filter.and(new QFilter("treeentryentity.seq", "=", Long.parseLong(srcBillrow)));
                DynamicObject mftOrder = null;
                // Outsourced objects look up om_mftorder and others pom_mftorder, reading the
                // row's product type under the alias producttype.
                if (isoutsource) {
                    mftOrder = QueryServiceHelper.queryOne("om_mftorder", "treeentryentity.producttype producttype", new QFilter[]{filter});
                } else {
                    mftOrder = QueryServiceHelper.queryOne("pom_mftorder", "treeentryentity.producttype producttype", new QFilter[]{filter});
                }

                // The object passes only if the order row is found and its product type equals the
                // object's; a row that is not found also produces the error below.
                if (mftOrder != null && mftOrder.getString("producttype").equals(producttype)) {
                    continue;
                }

                String tips = ResManager.loadKDString("保存失败，成本核算对象与源单对应行的产品类型不一致，请重新设置。", "CostObjectOpValidator_7", "macc-cad-opplugin");
                addErrorMessage(dataEntity, tips);
            }

        }

    }


    /**
     * @Description 反审核：业务确认状态为已结算或被使用的核算对象不允许反审核
     * @Param [dataEntitys]
     * @Return void
     */
    protected void isRelated(ExtendedDataEntity[] dataEntitys) {

        // Both maps are keyed by primary key as a long, so repeated entities with one id keep only
        // the last.
        Map<Long, ExtendedDataEntity> settledMap = new HashMap<>(16);
        Map<Long, ExtendedDataEntity> noSettledMap = new HashMap<>(16);

        for (ExtendedDataEntity dataEntity : dataEntitys) {

            DynamicObject item = dataEntity.getDataEntity();
            // Status A counts as not settled; any other status is treated as settled and is always
            // blocked.
            if (item.getString("bizstatus").equals("A")) {

                noSettledMap.put(Long.parseLong(item.getPkValue().toString()), dataEntity);

            } else {
                settledMap.put(Long.parseLong(item.getPkValue().toString()), dataEntity);
            }
        }


        //被使用的成本核算对象
        Map<ExtendedDataEntity, String> infoMap = CostObjectHelper.getCostObjectRelatedInfo(noSettledMap);
        logger.info("成本核算对象反审核操作-引用成本核算对象的集合：" + infoMap.values());
        // Nothing to report when no not-settled object is referenced and none is settled.
        if (CadEmptyUtils.isEmpty(infoMap) && CadEmptyUtils.isEmpty(settledMap)) {
            return;
        }

        String aTips;
        // Every settled object fails with the same message, whatever its references.
        for (Map.Entry<Long, ExtendedDataEntity> settled : settledMap.entrySet()) {
            aTips = ResManager.loadKDString("反审核失败，当前成本核算对象已结算。", "CostObjectOpValidator_0", "macc-cad-opplugin");
            addErrorMessage(settled.getValue(), aTips);
        }

        // Each referenced object gets one error whose %s is filled with the String that
        // CostObjectHelper mapped to it.
        for (Map.Entry<ExtendedDataEntity, String> info : infoMap.entrySet()) {
            aTips = ResManager.loadKDString("反审核失败，当前成本核算对象已经被%s引用。", "CostObjectOpValidator_1", "macc-cad-opplugin");
            addErrorMessage(info.getKey(), String.format(aTips, info.getValue()));
        }


    }

}
