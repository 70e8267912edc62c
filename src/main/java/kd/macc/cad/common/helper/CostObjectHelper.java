/*
 * Finds the audited, enabled cost object rule for a cost center, builds unsaved cad_costobject
 * records from production order entries or from materials, and reports which cost objects other
 * bills reference. Both builders share prefix for the leading part of the number and newCostObject
 * for the fields taken from the rule, then fill source fields of their own. wrapBillObject4Save
 * expects the map from getExistCostObjectManuEntryIdsMap, keyed by cost center id as text, to skip
 * entries that already have a cost object. Nothing here saves the built records.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象：核算对象规则、按规则生成核算对象、核算对象的引用。
 */
public final class CostObjectHelper {
    private static final String COSTOBJECT = "cad_costobject";
    /** 通过 costobject 字段引用成本核算对象的单据。 */
    private static final List<String> REFERENCING_BILLS = Arrays.asList("cad_mfgfeebill", "sca_diycostdriver", "sca_workqtycollec");

    private CostObjectHelper() {
    }

    /** 成本中心已审核、可用的核算对象规则，没有时取核算组织的；都没有时返回 null。 */
    public static DynamicObject getRuleBy(Object orgId, Object costCenterId) {
        String fields = "id,biztype,rulenumberext,objruleass,accountorg";
        // The shared filter keeps only status C, enabled rules of the given accounting org; each
        // query adds its own cost center condition.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", true).and("accountorg", "=", orgId);
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("cad_costobjectrule", fields,
                new QFilter[]{filter, new QFilter("costcenter", "=", costCenterId)});
        // A rule stored with cost center 0 serves as the org-wide fallback when the cost center
        // has none of its own.
        if (rule == null) {
            rule = BusinessDataServiceHelper.loadSingle("cad_costobjectrule", fields,
                    new QFilter[]{filter, new QFilter("costcenter", "=", 0L)});
        }
        return rule;
    }

    /** 已生成核算对象的工单分录id，按成本中心id分组；entryIds 不为空时只取其中的分录。 */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(long orgId, List<Long> costCenterIds, Collection<Long> entryIds) {
        QFilter filter = new QFilter("org", "=", orgId).and("costcenter", "in", costCenterIds);
        // A null entryIds means every entry of the listed cost centers; an empty collection is
        // still added as a filter.
        if (entryIds != null) {
            filter.and("manuentryid", "in", entryIds);
        }
        Map<String, Set<Long>> existMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(COSTOBJECT, "costcenter,manuentryid", new QFilter[]{filter})) {
            // Rows whose manufacturing entry id is 0 are skipped, since CadEmptyUtils counts zero
            // as empty.
            if (!CadEmptyUtils.isEmpty(row.getLong("manuentryid"))) {
                // Keys are cost center ids as text, matching the String.valueOf lookup in
                // wrapBillObject4Save.
                existMap.computeIfAbsent(row.getString("costcenter"), k -> new HashSet<>()).add(row.getLong("manuentryid"));
            }
        }
        return existMap;
    }

    /** 由工单分录生成核算对象；分录为空或已有核算对象时返回 null。 */
    public static DynamicObject wrapBillObject4Save(Long costCenterId, DynamicObject rule, DynamicObject probill, Map<String, Set<Long>> existMap) {
        // A cost center missing from the map counts as having no existing entries.
        if (probill == null || existMap.getOrDefault(String.valueOf(costCenterId), new HashSet<>()).contains(probill.getLong("entryId"))) {
            return null;
        }
        List<String> ruleNumberExt = numberExt(rule);
        // The number is prefix, bill number and entry sequence, extended by CR_CPBM with the
        // material number and by CR_GGXH with the model number when those are not blank. Example:
        // prefix CC01-, bill MO001, row 1, CR_CPBM and material M01 give CC01-MO001-1-M01.
        String billno = prefix(rule, costCenterId) + probill.getString("billno") + "-" + probill.getString("entryseq");
        if (ruleNumberExt.contains("CR_CPBM") && !CadEmptyUtils.isEmpty(probill.getString("materialNumber"))) {
            billno = billno + "-" + probill.getString("materialNumber");
        }
        if (ruleNumberExt.contains("CR_GGXH") && !CadEmptyUtils.isEmpty(probill.getString("materialModelnum"))) {
            billno = billno + "-" + probill.getString("materialModelnum");
        }
        DynamicObject costObject = newCostObject(costCenterId, rule, billno);
        costObject.set("manuorg", probill.get("org"));
        costObject.set("material", probill.get("material"));
        costObject.set("auxpty", probill.get("auxpty"));
        costObject.set("producttype", probill.get("producttype"));
        costObject.set("bomversion", probill.get("bom"));
        costObject.set("configuredcode", probill.get("configuredcode"));
        costObject.set("tracknumber", probill.get("tracknumber"));
        costObject.set("srcbilltype", probill.get("billtype"));
        // Only source bill type om_mftorder marks the cost object as outsourced.
        costObject.set("isoutsource", "om_mftorder".equals(probill.getString("billtype")));
        costObject.set("srcbillnumber", probill.get("billno"));
        costObject.set("srcbillrow", probill.getString("entryseq"));
        costObject.set("manuentryid", probill.get("entryId"));
        costObject.set("bookdate", probill.get("transmittime"));
        return costObject;
    }

    /** 由物料生成核算对象，编码规则与引入校验相同。 */
    public static DynamicObject wrapMaterialObject4Save(Map<Long, Long> costCenterAndManuOrgMap, Long costCenterId, DynamicObject rule,
                                                       Map<String, Object> params, DynamicObject material) {
        // Only business type SO appends the produce number to the code and keeps it on the record;
        // other types store null for it.
        boolean isSo = CostObjectEnum.BIZTYPE_SO.getValue().equals(rule.getString("biztype"));
        // Example: objruleass ORG, cost center CC04 and material M03 under type PZ give
        // ORG-CC04-M03.
        String billno = prefix(rule, costCenterId) + material.getString("number");
        if (isSo) {
            billno = billno + "-" + params.get("producenum");
        }
        // Material-based numbers check the extension CRN_GGXH, not the CR_GGXH used for bill-based
        // numbers.
        if (numberExt(rule).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
            billno = billno + "-" + material.getString("modelnum");
        }
        DynamicObject costObject = newCostObject(costCenterId, rule, billno);
        Long manuOrg = costCenterAndManuOrgMap.get(costCenterId);
        // A cost center with no mapped org, or one mapped to 0, leaves manuorg null.
        costObject.set("manuorg", CadEmptyUtils.isEmpty(manuOrg) ? null : manuOrg);
        costObject.set("material", material);
        costObject.set("auxpty", params.get("auxpty"));
        costObject.set("producenum", isSo ? params.get("producenum") : null);
        costObject.set("bookdate", params.get("bookdate"));
        return costObject;
    }

    /** 被成本单据引用的核算对象及引用它的第一张单据的编号。 */
    public static Map<ExtendedDataEntity, String> getCostObjectRelatedInfo(Map<Long, ExtendedDataEntity> costObjects) {
        Map<ExtendedDataEntity, String> infoMap = new HashMap<>(16);
        // Null or empty input returns the empty map without querying.
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return infoMap;
        }
        // Bills are queried in list order and putIfAbsent keeps the first bill number found for
        // each cost object, so earlier bills in REFERENCING_BILLS win.
        for (String bill : REFERENCING_BILLS) {
            QFilter filter = new QFilter("costobject", "in", costObjects.keySet());
            for (DynamicObject row : QueryServiceHelper.query(bill, "costobject,billno", new QFilter[]{filter})) {
                // The result is keyed by the entity looked up from the row's costobject id.
                infoMap.putIfAbsent(costObjects.get(row.getLong("costobject")), row.getString("billno"));
            }
        }
        return infoMap;
    }

    private static List<String> numberExt(DynamicObject rule) {
        String ext = rule.getString("rulenumberext");
        // Null extension text gives an empty list; codes are split on commas without trimming, so
        // a space beside a code stops it matching.
        return Arrays.asList(ext == null ? new String[0] : ext.split(","));
    }

    /** 编码前缀：核算对象规则辅助编码-成本中心编码-，辅助编码为空时为成本中心编码-。 */
    private static String prefix(DynamicObject rule, Long costCenterId) {
        // The cost center is loaded on every call, that is once per built cost object.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingle(costCenterId, "bos_costcenter");
        String ccNumber = costCenter.getString("number") + "-";
        String objRuleAss = rule.getString("objruleass");
        // Example: objruleass ORG and cost center CC04 give ORG-CC04-; a blank objruleass gives
        // CC04-.
        return CadEmptyUtils.isEmpty(objRuleAss) ? ccNumber : (objRuleAss + "-" + ccNumber);
    }

    private static DynamicObject newCostObject(Long costCenterId, DynamicObject rule, String billno) {
        DynamicObject costObject = new DynamicObject(EntityMetadataCache.getDataEntityType(COSTOBJECT));
        costObject.set("billno", billno);
        costObject.set("org", rule.get("accountorg"));
        costObject.set("costcenter", costCenterId);
        costObject.set("costobjectrule", rule.getPkValue());
        costObject.set("biztype", rule.getString("biztype"));
        // New cost objects start with weight 1 and business status A.
        costObject.set("weight", java.math.BigDecimal.ONE);
        costObject.set("bizstatus", "A");
        return costObject;
    }
}
