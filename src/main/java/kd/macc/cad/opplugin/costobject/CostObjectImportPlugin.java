/*
 * Checks and imports spreadsheet rows as cost accounting objects saved to cad_costobject.
 * beforeImportData validates one row: it needs an enabled cost center with an accounting org and a
 * costing rule, a production org in one multi-factory case, an enabled material, and a source
 * order for order-based rules. It then builds the object number from the rule and rejects the row
 * if that number already exists; every rejection adds one message to importlogs. importData looks
 * up the cost center, rule, material and optional production org again. It builds the object to
 * save through CostObjectHelper, either from a production or outsourcing order entry or from the
 * material alone, then saves it and returns the new id. Both methods share only the logger and
 * getCostCenter, and setAuxptyParams turns an auxiliary property cell into a flexible property
 * object.
 */
package kd.macc.cad.opplugin.costobject;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 成本核算对象单引入插件
 */
public class CostObjectImportPlugin implements IImportPlugin {
    /**
     * Shared by all methods to record lookup, parse and save failures alongside the import log
     * entries.
     */
    private Log logger = LogFactory.getLog(CostObjectImportPlugin.class);

    /**
     * 引入数据校验处理
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Holds the one rejection text for this row; the finally block adds it to importlogs, so
        // each early return only needs to set it.
        String msg = null;
        try {
            // 校验成本中心
            if (data.get("costcenter") == null) {
                msg = ResManager.loadKDString("成本中心编码为空。", "CostObjectImportPlugin_12", "macc-cad-opplugin");
                return false;
            }
            // A null result means no cost center matched the number with enable true and orgduty
            // 4, or the cell could not be parsed.
            DynamicObject costCenter = getCostCenter(data);
            if (costCenter == null) {
                msg = ResManager.loadKDString("成本中心不存在或不可用。", "CostObjectImportPlugin_0", "macc-cad-opplugin");
                return false;
            }
            // The accounting org drives the rule lookup, the multi-factory check and the duplicate
            // check at the end.
            Object orgId = costCenter.get("accountorg");
            if (orgId == null) {
                msg = ResManager.loadKDString("成本中心没有对应的核算组织，请先设置。", "CostObjectImportPlugin_1", "macc-cad-opplugin");
                return false;
            }
            // 根据组织，成本中心获取核算对象方案
            DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costCenter.get("id"));
            if (rule == null) {
                msg = ResManager.loadKDString("该成本中心没有可用的核算规则，请先配置。", "CostObjectImportPlugin_2", "macc-cad-opplugin");
                return false;
            }
            String bizTypeStr = rule.getString("biztype");
            // Going through String.valueOf lets any numeric id type parse; text that is not a
            // number throws, and the outer catch then rejects the row.
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(orgId)));
            if (orgEnableMultiFactory && CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                // 当启用多工厂时，判断是否填写了生产组织，如果没有填写不可保存,编码为空则错误
                Object manuOrgData = data.get("manuorg");
                // The production org cell arrives as JSON text, and only its number key is
                // required to be non-blank.
                HashMap<String, Object> manuOrg = manuOrgData == null ? null : JSONUtils.cast(manuOrgData.toString(), HashMap.class);
                if (manuOrg == null || StringUtils.isBlank(manuOrg.get("number"))) {
                    msg = ResManager.loadKDString("没有设置生产组织，请先设置。", "CostObjectImportPlugin_3", "macc-cad-opplugin");
                    return false;
                }
            }
            //校验产品编码
            HashMap<String, Object> matMap = JSONUtils.cast(data.get("material").toString(), HashMap.class);
            List<QFilter> matFilters = new ArrayList<>();
            matFilters.add(new QFilter("number", "=", matMap.get("number")));
            matFilters.add(new QFilter("status", "=", "C"));
            matFilters.add(new QFilter("enable", "=", true));
            DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum", matFilters.toArray(new QFilter[0]));
            if (material == null) {
                msg = ResManager.loadKDString("产品编码在该成本中心对应的核算组织下不存在或不可用，请先配置。", "CostObjectImportPlugin_4", "macc-cad-opplugin");
                return false;
            }
            // These flags record whether metadata for the production order and outsourcing order
            // F7 entities can be loaded; the row is rejected only when neither can.
            Boolean isLimit = true;
            Boolean isWLimit = true;
            String billno = null;
            // Number extension codes are stored comma-separated, e.g. "CR_CPBM,CR_GGXH" yields two
            // codes, and each adds a part to the generated number.
            String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
            // The earlier query fetched only id and accountorg, so the full cost center is loaded
            // to get its number.
            costCenter = BusinessDataServiceHelper.loadSingle(costCenter.get("id"), "bos_costcenter");
            String ccNumber = costCenter.getString("number") + "-";
            String objRuleAss = rule.getString("objruleass");
            // Prefix example: objruleass "A" with cost center "CC01" gives "A-CC01-"; an empty
            // objruleass gives "CC01-".
            objRuleAss = StringUtils.isEmpty(objRuleAss) ? ccNumber : (objRuleAss + "-" + ccNumber);
            // 如果是生产订单
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                try {
                    MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
                } catch (Exception e) {
                    isLimit = false;
                }
                try {
                    MetadataServiceHelper.getDataEntityType("om_mftorder_f7");
                } catch (Exception e) {
                    isWLimit = false;
                }
                if (!isLimit && !isWLimit) {
                    msg = ResManager.LoadKDString(ResManager.loadKDString("工单/委外工单没有权限查看，请联系管理员。", "CostObjectImportPlugin_5", "macc-cad-opplugin"), "CostObjectEditPlugin_0");
                    return false;
                }
                Object srcNum = data.get("srcbillnumber");
                if (srcNum == null) {
                    msg = ResManager.loadKDString("源单单号为空。", "CostObjectImportPlugin_6", "macc-cad-opplugin");
                    return false;
                }
                Object srcRow = data.get("srcbillrow");
                if (srcRow == null) {
                    msg = ResManager.loadKDString("源单行号为空。", "CostObjectImportPlugin_7", "macc-cad-opplugin");
                    return false;
                }
                List<QFilter> billFilters = new ArrayList<>();
                billFilters.add(new QFilter("headbillno", "=", srcNum));
                billFilters.add(new QFilter("planstatus", "=", "C"));
                // The row text must be a whole number, e.g. "2" becomes 2; anything else throws
                // and the outer catch rejects the row.
                billFilters.add(new QFilter("entryseq", "=", Long.valueOf(String.valueOf(srcRow))));
                // The entry's material master id is compared with the id of the material found
                // above.
                billFilters.add(new QFilter("material.masterid", "=", material.getLong("id")));
                // The row passes if a released entry exists in either order entity that can be
                // loaded; it fails only when no such query finds one.
                if ((!isLimit || !QueryServiceHelper.exists("pom_mftorder_f7", billFilters.toArray(new QFilter[0]))) && (!isWLimit || !QueryServiceHelper.exists("om_mftorder_f7", billFilters.toArray(new QFilter[0])))) {
                    msg = ResManager.loadKDString("工单/委外工单不存在或未下达，请检查。", "CostObjectImportPlugin_8", "macc-cad-opplugin");
                    return false;
                }
                // Example: prefix "A-CC01-", order "MO001", row 2 gives "A-CC01-MO001-2", and with
                // CR_CPBM and material number "M1" it becomes "A-CC01-MO001-2-M1".
                billno = objRuleAss + srcNum + "-" + srcRow;
                // 按编码规则追加产品编码和规格型号
                if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(material.getString("number"))) {
                    billno = billno + "-" + material.getString("number");
                }
                if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                    billno = billno + "-" + material.getString("modelnum");
                }
            } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(bizTypeStr)) {
                Object srcNum = data.get("producenum");
                if (srcNum == null) {
                    msg = ResManager.loadKDString("生产编号为空。", "CostObjectImportPlugin_13", "macc-cad-opplugin");
                    return false;
                }
                // Example: prefix "CC01-", material "M1" and production number "P9" give
                // "CC01-M1-P9".
                billno = objRuleAss + material.getString("number") + "-" + srcNum;
                if (Arrays.asList(ruleNumberExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                    billno = billno + "-" + material.getString("modelnum");
                }
            } else {
                //没有生产单
                billno = objRuleAss + material.getString("number");

                if (Arrays.asList(ruleNumberExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
                    billno = billno + "-" + material.getString("modelnum");
                }
            }
            // Uniqueness is checked only within the same accounting org and cost center, so the
            // same number under another cost center is accepted.
            List<QFilter> objFilters = new ArrayList<>();
            objFilters.add(new QFilter("org", "=", Long.parseLong(String.valueOf(orgId))));
            objFilters.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
            objFilters.add(new QFilter("billno", "=", billno));
            // True is returned only when no existing cost object has the generated number; msg
            // stays null, so no log entry is written.
            if (!QueryServiceHelper.exists("cad_costobject", objFilters.toArray(new QFilter[0]))) {
                return true;
            }

            msg = ResManager.loadKDString("生成的核算对象编码重复，请重新填写源单单号或者产品编码。", "CostObjectImportPlugin_9", "macc-cad-opplugin");
            return false;
        } catch (Exception e) {
            // Any exception, including parse and lookup failures, becomes the rejection text (its
            // name when it has no message) and is logged with its stack trace.
            msg = StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
            logger.error("成本核算对象Excel引入-引入前校验错误：", e);
            return false;
        } finally {
            // Runs on every return path, so each rejection adds exactly one log entry and an
            // accepted row adds none.
            if (StringUtils.isNotEmpty(msg)) {
                ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
                importlogs.add(log);
            }
        }

    }

    /**
     * 获取接口的成本中心DynamicObject《表bos_costcenter》 行
     */
    private DynamicObject getCostCenter(Map<String, Object> data) {
        // 成本中心
        HashMap<String, Object> ccMap = null;
        try {
            // A JSON parse failure is logged and leaves ccMap null, so the caller sees the same
            // null as "not found".
            ccMap = JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
        } catch (IOException e) {
            logger.error("成本核算对象Excel引入-获取成本中心集合错误：", e);
        }
        if (ccMap == null) {
            return null;
        }
        QFilter acctFilter = new QFilter("number", "=", ccMap.get("number"));
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        // queryOne yields null when nothing matches; beforeImportData treats that as a rejection
        // and importData as an empty result.
        DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id,accountorg", new QFilter[]{acctFilter, enableFilter, orgdutyFilter});
        return costCenter;
    }

    /**
     * Builds and saves one cost object for the row and returns a list holding its id, or an empty
     * list when nothing was saved.
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        logger.info("成本核算对象Excel引入开始");
        List<Object> list = new ArrayList<>(10);
        Object[] ids = null;
        try {
            // 成本中心
            DynamicObject costCenter = getCostCenter(data);
            if (costCenter == null) {
                return list;
            }
            Object orgId = costCenter.get("accountorg");
            DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costCenter.get("id"));
            // Collects existing cost object manufacturing entry ids for this org and single cost
            // center, which wrapBillObject4Save receives for order-based objects.
            Map<String, Set<Long>> existCostObjectManuEntryIdsMap = CostObjectHelper.getExistCostObjectManuEntryIdsMap(Long.parseLong(orgId.toString()), Collections.singletonList(costCenter.getLong("id")), null);
            String bizTypeStr = rule.getString("biztype");
            String srcNum = data.get("srcbillnumber") == null ? "" : data.get("srcbillnumber").toString();
            String producenum = data.get("producenum") == null ? "" : data.get("producenum").toString();
            String bookDateStr = data.get("bookdate") == null ? "" : data.get("bookdate").toString();
            // Slashes are replaced by dashes so that slash-separated dates go through the same
            // short-date parser as dash-separated ones.
            bookDateStr = bookDateStr.contains("/") ? bookDateStr.replace("/", "-") : bookDateStr;
            Date bookDate = DateUtils.parseShortDate(bookDateStr);
            Object srcRow = data.get("srcbillrow");
            HashMap<String, Object> manuOrgMap = data.get("manuorg") == null ? null : JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);
            // 产品
            HashMap<String, Object> matMap = JSONUtils.cast(data.get("material").toString(), HashMap.class);
            List<QFilter> matFilters = new ArrayList<>();
            matFilters.add(new QFilter("number", "=", matMap.get("number")));
            matFilters.add(new QFilter("status", "=", "C"));
            matFilters.add(new QFilter("enable", "=", true));
            DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum", matFilters.toArray(new QFilter[0]));
            // Stays 0 when the production org cell is missing or empty, or when no enabled org
            // with that number is found.
            Long manuorg = 0L;
            if (manuOrgMap != null && !CadEmptyUtils.isEmpty(manuOrgMap)) {
                List<QFilter> manuOrgFilters = new ArrayList<>();
                manuOrgFilters.add(new QFilter("number", "=", manuOrgMap.get("number")));
                manuOrgFilters.add(new QFilter("status", "=", "C"));
                manuOrgFilters.add(new QFilter("enable", "=", true));
                DynamicObject manuOrgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", manuOrgFilters.toArray(new QFilter[0]));
                if (manuOrgObj != null) {
                    manuorg = manuOrgObj.getLong("id");
                }
            }

            // A single-entry map from the cost center id to the production org id, in the form
            // wrapMaterialObject4Save takes.
            Map<Long, Long> costCenterAndManuOrgMap = new HashMap<>(2);
            costCenterAndManuOrgMap.put(costCenter.getLong("id"), manuorg);
            DynamicObject saveItem = null;
            // Carries the production number, the book date and, when given, the auxiliary property
            // object into wrapMaterialObject4Save.
            Map<String, Object> params = new HashMap<>(16);
            params.put("producenum", producenum);
            params.put("bookdate", bookDate);
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
                // 查询工单或委外工单分录
                List<QFilter> billFilters = new ArrayList<>();
                billFilters.add(new QFilter("billno", "=", srcNum));
                // The entry is matched on the full order entity by bill number and entry sequence,
                // and entries whose taskstatus is "A" are left out.
                billFilters.add(new QFilter("treeentryentity.taskstatus", "!=", "A"));
                billFilters.add(new QFilter("treeentryentity.seq", "=", Long.valueOf(String.valueOf(srcRow))));
                billFilters.add(new QFilter("treeentryentity.material.masterid", "=", material.getLong("id")));
                DynamicObject probill = QueryServiceHelper.queryOne("pom_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[0]));
                if (probill == null) {
                    // The outsourcing order is tried only when no production order entry matched;
                    // a result that is still null is passed on as it is.
                    probill = QueryServiceHelper.queryOne("om_mftorder", "id,org,billno,billtype.billformid billtype,treeentryentity.id entryId,treeentryentity.seq entryseq,treeentryentity.material.masterid material,treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName,treeentryentity.material.masterid.number materialNumber,treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty,treeentryentity.producttype producttype,treeentryentity.bomid.version bom,transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[0]));
                }
                // The helper builds the cost object from the order entry's fields, so the
                // spreadsheet's number and date cells are not used on this path.
                saveItem = CostObjectHelper.wrapBillObject4Save(costCenter.getLong("id"), rule, probill, existCostObjectManuEntryIdsMap);
            } else {
                if (data.get("auxpty") != null) {
                    // Adds the auxiliary property to params only when the cell is present;
                    // otherwise the object is built without one.
                    setAuxptyParams(data, params);
                }

                saveItem = CostObjectHelper.wrapMaterialObject4Save(costCenterAndManuOrgMap, costCenter.getLong("id"), rule, params, material);// 单独生成 无源单直接保存
            }

            // A null result from the helper ends the import of this row with an empty list and
            // nothing saved.
            if (saveItem == null) {
                logger.info("成本核算对象Excel引入-saveItem：" + saveItem);
                return list;
            }
            // Sets the material loaded from the spreadsheet's material number on the object to
            // save, replacing whatever the helper put there.
            saveItem.set("material", material);
            // The remark cell is expected to be a map from locale to text, which is turned into a
            // multi-language value.
            Map<String, String> values = (HashMap<String, String>) data.get("remark");
            // 备注
            if (!CadEmptyUtils.isEmpty(values)) {
                saveItem.set("remark", LocaleString.fromMap(values));
            }
            // Every imported object is saved with billstatus "A".
            saveItem.set("billstatus", "A");
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
            // save returns the ids of the saved objects; only the first is returned because one
            // object is saved per row.
            ids = SaveServiceHelper.save((IDataEntityType) type, new DynamicObject[]{saveItem});
        } catch (IOException e) {
            logger.error("成本核算对象Excel引入-保存失败：", e);
            ImportLogger.ImportLog log = new ImportLogger.ImportLog(String.format(
                    ResManager.loadKDString("成本核算对象Excel引入-保存失败：%s", "CostObjectImportPlugin_11", "macc-cad-opplugin"), e.getMessage()));
            importlogs.add(log);
        }
        // An empty list tells the caller that this row produced no saved object.
        if (ids == null || ids.length == 0) {
            logger.info("成本核算对象Excel引入结束");
            return list;
        }else {
            list.add(ids[0]);
        }
        return list;
    }

    /**
     * The auxpty cell is a map from property name to a value map; the last key read becomes the
     * property name and the first value's number becomes the value number, e.g. {"Color":
     * {"number": "R01"}} gives "Color" and "R01".
     */
    private void setAuxptyParams(Map<String, Object> data, Map<String, Object> params) {
        HashMap<String, Object> matAuxptyMap = (HashMap) data.get("auxpty");
        String auxptyType = "";
        for (String matAuxpty : matAuxptyMap.keySet()) {
            auxptyType = matAuxpty;
        }
        Collection<Object> values = matAuxptyMap.values();
        String auxptyNum = "";
        for (Object value : values) {
            HashMap<String, Object> res = ((HashMap<String, Object>) value);
            if (CadEmptyUtils.isEmpty(auxptyNum)) {
                auxptyNum = res.get("number").toString();
            }
        }
        QFilter filter = new QFilter("name", "=", auxptyType);
        // The property definition gives its id and flexfield; when no property has that name they
        // stay 0 and "", and no object is found later.
        DynamicObject auxpropertyObj = QueryServiceHelper.queryOne("bd_auxproperty", "id,flexfield", new QFilter[]{filter});
        String flexfield = "";
        Long bd_auxptyId = 0L;
        if (auxpropertyObj != null) {
            bd_auxptyId = auxpropertyObj.getLong("id");
            flexfield = auxpropertyObj.getString("flexfield");
        }
        // Finds the value row whose number matches, limited to the property found above.
        filter = new QFilter("entryentity.apvaluenum", "=", auxptyNum);
        filter.and(new QFilter("auxpty", "=", bd_auxptyId));
        DynamicObject auxptyvalueObj = QueryServiceHelper.queryOne("bd_auxptyvalue", "auxpty,entryentity.auxptyvalueid", new QFilter[]{filter});
        Long bd_auxptyValue = 0L;
        if (auxptyvalueObj != null) {
            bd_auxptyValue = auxptyvalueObj.getLong("entryentity.auxptyvalueid");
        }
        // Both a value id and a flexfield name are needed to build the lookup key; otherwise
        // params gets no auxpty.
        if (!CadEmptyUtils.isEmpty(bd_auxptyValue) && !CadEmptyUtils.isEmpty(flexfield)) {
            JSONObject jsonObject = new JSONObject();
            // The key is a JSON object of flexfield to value id, e.g. flexfield "f1" and id 5 give
            // {"f1":5}, and bd_flexauxprop is matched on that exact text.
            jsonObject.put(flexfield, bd_auxptyValue);
            String value = jsonObject.toJSONString();
            DynamicObject flexauxpropObj = QueryServiceHelper.queryOne("bd_flexauxprop", "id", new QFilter[]{new QFilter("value", "=", value)});
            if (flexauxpropObj != null) {
                // The full object is loaded by the id found, so that wrapMaterialObject4Save
                // receives a complete object and not just the queried id.
                DynamicObject aux = BusinessDataServiceHelper.loadSingle(flexauxpropObj.getLong("id"), "bd_flexauxprop");
                params.put("auxpty", aux);
            }
        }
    }

}
