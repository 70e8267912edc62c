/*
 * Validates a purchase price record before save, normalising some header fields and attaching
 * messages to the entity rather than throwing. validateSave sets the manual price rule for blank
 * or manual sources and cuts the effective date to day start. It then checks the bill number
 * against cad_purprices, the cost type, the material's price-affecting auxiliary properties
 * (through checkAuxptyExist), the header amount, and finally the cost sub-element rows. A missing
 * material ends validation early, so the amount and row checks run only when a material is set.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * MATTYPE is the sub-element type whose prices are summed; MATCOST is the type whose rows get the
 * rate check against that sum.
 */
public class PurPriceSaveOpValidate extends ImportSaveOpValidate {
    private static final String MATTYPE = "001";
    private static final String MATCOST = "002";

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        // 1.单据编号查重
        DynamicObject item = dataEntity.getDataEntity();
        String dataSrc = item.getString("datasrc");
        if (CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)) {
            item.set("pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
            item.set("pricerule_id", PriceRuleConstants.PUR_MANUALLY_ID);
        }
        item.set("effectdate", DateUtils.getDayStartTime(item.getDate("effectdate")));
        // Excluding the record's own id lets a saved record be saved again under its own bill
        // number; only another record with the same number counts as a duplicate.
        QFilter qfId = new QFilter("id", "!=", item.getPkValue());
        String billNo = item.getString("billno");
        if (StringUtils.isEmpty(billNo)) {
            addMessage(dataEntity, ResManager.loadKDString("请填写“单据编号”。", "PurPriceSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
        }
        QFilter qfBillNo = new QFilter("billno", "=", billNo);
        if (QueryServiceHelper.exists("cad_purprices", new QFilter[]{qfId, qfBillNo})) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("已存在单据编号%s。", "PurPriceSaveOpValidate_26", "macc-cad-opplugin", new Object[0]), item.getString("billno")));
        }

        // 0.成本类型为核算成本的不能引入
        DynamicObject costType = item.getDynamicObject("costtype");
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            String tips = ResManager.loadKDString("不支持成本类型为“核算成本”的引入。", "PurPriceSaveOpValidate_2", "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, tips);
        }

        // 1.若物料启用了影响价格的辅助属性：单据上辅助属性必填
        DynamicObject mat = item.getDynamicObject("material");
        if (mat == null) {
            return;
        }
        // auxptyId holds only the auxiliary properties the material marks as affecting price;
        // isAuxprop turns true when at least one exists, and only then is the record's auxpty
        // required.
        Set<Long> auxptyId = new HashSet();
        Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
        Boolean isAuxprop = false;
        if (isUseAuxpty) {
            DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
            for (DynamicObject auxptyEntry : auxptyEntries) {
                if (auxptyEntry.getBoolean("isaffectprice")) {
                    auxptyId.add(auxptyEntry.getLong("auxpty.id"));
                    isAuxprop = true;
                }
            }
        }
        DynamicObject auxpty = item.getDynamicObject("auxpty");
        if (isAuxprop) {
            if (auxpty == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。", "PurPriceSaveOpValidate_7", "macc-cad-opplugin", new Object[0]));
            } else {
                // auxpty.get(1) reads the second property of the chosen object as a string; a true
                // result, meaning some required property's flexfield is absent from it, gets the
                // same message as a missing value.
                Boolean notAuxpty = this.checkAuxptyExist(auxptyId, (String) auxpty.get(1));
                if (notAuxpty) {
                    // 返回true表示辅助属性不存在于选中物料上
                    addErrorMessage(dataEntity, ResManager.loadKDString("辅助属性未填写。", "PurPriceSaveOpValidate_7", "macc-cad-opplugin", new Object[0]));
                }
            }
        }

        /// 2.标准金额：整数位最多13位数；
        String amountStr = item.getString("amount");
        // Counts the characters before the decimal point, e.g. "12345678901234.50" has a
        // 14-character integer part and fails; a leading minus sign counts too.
        String[] amountInfos = amountStr.split("\\.");
        if (amountInfos.length > 0 && amountInfos[0].length() > 13) {
            addErrorMessage(dataEntity, ResManager.loadKDString("“标准金额”已超过可存储的数据范围，请调整费率。", "PurPriceSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
        }

        //标准金额必须>=0
        BigDecimal amount = item.getBigDecimal("amount");
        if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
            String msg = ResManager.loadKDString("“标准金额”不能小于0，请调整成本子要素的标准单价。",
                    "PurPriceSaveOpValidate_25",
                    "macc-cad-opplugin", new Object[0]);
            addErrorMessage(dataEntity, msg);
        }

        // 3.分录不能为空，分录行中所有成本子要素均须唯一
        DynamicObjectCollection entry = item.getDynamicObjectCollection("entryentity");
        if (entry.size() == 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("物料对应成本子要素信息的分录为空，请完善该分录的数据后再试。", "PurPriceSaveOpValidate_11", "macc-cad-opplugin", new Object[0]));
        }
        // The MATTYPE price total is built over all rows first because every MATCOST row is
        // checked against it in the next loop.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject en : entry) {
            if (MATTYPE.equals(en.getString("subelement.type"))) {
                sum = sum.add(en.getBigDecimal("price"));
            }
        }
        // index is the 1-based row number for messages; it is incremented before the type filter's
        // continue, so index - 1 below is the current row.
        int index = 1;
        Set<Long> innerSubElement = new HashSet();
        for (DynamicObject en : entry) {
            // 分录中不能存在重复的成本要素
            long subElement = en.getLong("subelement.id");
            // The first row with a sub-element id is kept; each later row repeating that id gets
            // its own message.
            if (innerSubElement.contains(subElement)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行成本要素与成本子要素重复。", "PurPriceSaveOpValidate_15", "macc-cad-opplugin", new Object[0]), index));
            } else {
                innerSubElement.add(subElement);
            }
            index++;
            // 类型为002的子要素勾选了“supmaterielcount”时，单价须等于材料子要素单价合计*比率
            if (!MATCOST.equals(en.getString("subelement.type"))) {
                continue;
            }
            int priceprecision = costType.getInt("currency.priceprecision");
            // Rate is a percentage divided by 100 at scale 10 with HALF_UP, applied to
            // the sum, rounded to the currency's price precision, then to the row price's scale;
            // e.g. sum 200.55, rate 10, precision 4 gives 20.0550, and a price of 20.06 then
            // matches as 20.06.
            BigDecimal priceCalc = sum.multiply(en.getBigDecimal("rate").divide(new BigDecimal(100), 10, RoundingMode.HALF_UP)).setScale(priceprecision, RoundingMode.HALF_UP);
            priceCalc = priceCalc.setScale(en.getBigDecimal("price").scale(), RoundingMode.HALF_UP);
            // The mismatch is an error only when the sub-element has supmaterielcount checked;
            // other type-002 rows pass whatever their price.
            if (en.getBoolean("subelement.supmaterielcount") && en.getBigDecimal("price").compareTo(priceCalc) != 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行 ≠物料子要素*比率。", "PurPriceSaveOpValidate_16", "macc-cad-opplugin", new Object[0]), (index - 1)));
            }
        }
    }

    /**
     * Loads the ids as bd_auxproperty objects and returns true at the first whose flexfield is not
     * a substring of flex, otherwise false.
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId, String flex) {
        Boolean isNotExist = false;
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            if (!flex.contains(aux.getString("flexfield"))) {
                isNotExist = true;
                break;
            }
        }
        return isNotExist;
    }

}
