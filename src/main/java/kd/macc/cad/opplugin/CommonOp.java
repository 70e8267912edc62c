/*
 * Holds static helpers shared by cost save operations. getElementRelation maps fee sub-elements to
 * cost elements. updateData runs after a save transaction: it fills derived dimension fields,
 * saves, then reloads the rows that still lack an element or currency, fills those from the
 * mapping and the cost type, and saves again. getAuptyInfo turns a brace-wrapped flex string into
 * readable auxiliary-property names joined by "||".
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

public class CommonOp {
    /**
     * 费用子要素对于成本要素集合
     *
     * @param subElementId 费用子要素ID
     * @return 费用子要素对于成本要素集合
     */
    public static Map<Long, Long> getElementRelation(Long[] subElementId) {
        // When cad_elementdetail holds several elements for one sub-element, the first row
        // returned wins and later rows are skipped.
        Map<Long, Long> mapElement = new HashMap<>();
        QFilter qfSubElementId = new QFilter("subelement", "in", subElementId);
        DynamicObjectCollection ele = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfSubElementId});
        for (DynamicObject el : ele) {
            long subElement = el.getLong("subelement");
            if (mapElement.containsKey(subElement)) {
                continue;
            }
            mapElement.put(subElement, el.getLong("element"));
        }
        return mapElement;
    }

    /**
     * 更新费用明细字段
     *
     * @param e                保存之后的事件对象
     * @param entityName       实体名称
     * @param isHaveCurrency   是否有币别字段
     * @param isEntity         是否有关联费用子要素字段
     */
    public static void updateData(EndOperationTransactionArgs e, String entityName, Boolean isHaveCurrency,Boolean isEntity) {
        // This works in two passes. The first pass adjusts the auxiliary property and keycol on
        // the transaction's entities and collects ids needing an element or currency. The second
        // pass reloads those ids and fills the missing values.
        DynamicObject[] datas = e.getDataEntities();
        Set<Object> ids = new HashSet<>();
        Set<Long> subElementId = new HashSet<>();
        for (DynamicObject data : datas) {
            // A missing currency only queues the id here, and the reload pass copies the currency
            // from the cost type.
            if (isHaveCurrency) {
                if (data.get("currency") == null) {
                    ids.add(data.getPkValue());
                }
            }
            // A null element marks a row whose sub-element must be looked up, so its id is
            // gathered for a single getElementRelation query.
            if (data.get("element") == null) {//行数据
                ids.add(data.getPkValue());
                subElementId.add(data.getLong("subelement.id"));
            }
            //取明细实体的值
            if(isEntity){
                DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
                for(DynamicObject en : entity){
                    // Entry rows with an extsubelement queue the parent id, and their sub-elements
                    // join the same lookup.
                    if(en.get("extsubelement") != null ){
                        ids.add(data.getPkValue());
                        subElementId.add(en.getLong("extsubelement.id"));
                    }
                }
            }
            // cad_resourcerate rows keep their auxiliary property as entered. Every other entity
            // stores the value returned by CalcDimenHelper.getAffectAuxpty.
            if (!"cad_resourcerate".equals(data.getDataEntityType().getName())) {
                data.set("auxpty", CalcDimenHelper.getAffectAuxpty(data.get("material"), data.get("auxpty")));
            }
            //计算KeyCol
            if(! "cad_resourcerate".equals(data.getDataEntityType().getName())
                    && ! "cad_resourceout".equals(data.getDataEntityType().getName()) ) {
                // The keycol is built from the material master id, auxiliary property, configured
                // code, track number, project and lot. The returned id is written to both keycolid
                // and keycolid_id.
                Map<String, Object> keycolMap = new HashMap<String, Object>(16);
                keycolMap.put("material", data.get("material.masterid"));
                keycolMap.put("auxproperty", data.get("auxpty"));
                keycolMap.put("configuredcode", data.get("configuredcode.id"));
                keycolMap.put("tracknumber", data.get("tracknumber.id"));
                keycolMap.put("project", data.get("project.id"));
                keycolMap.put("lot", data.get("lot"));
                Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<String>(),true);
                data.set("keycol",calcKey.getKeycol());
                data.set("keycolid",calcKey.getId());
                data.set("keycolid_id",calcKey.getId());
            }
        }
        //只更新维度数据
        SaveServiceHelper.update(datas);
        // With nothing queued, the second pass, including its reload and update, is skipped
        // entirely.
        if (ids.size() == 0) {
            return;
        }
        //获取费用子要素对应成本要素
        Map<Long, Long> mapElement = getElementRelation(subElementId.toArray(new Long[0]));
        //获取需要处理数据
        DynamicObject[] updateData = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        for ( DynamicObject data : updateData) {
            if (isHaveCurrency) {
                if (data.get("currency") == null) {
                    DynamicObject costType = (DynamicObject) data.get("costtype");
                    data.set("currency", costType.getLong("currency.id"));
                }
            }
            /**
             * 委外加工单价表更新版本号为0如果成本类型不启用版本
             */
            if("cad_outsourceprice".equals(entityName) &&"save".equals(e.getOperationKey()) && !CostTypeHelper.isUseMatVersion(data.getLong("costtype.id"))){
                data.set("matversion", 0L);
            }
            if (data.get("element") == null) {//行数据
                DynamicObject subElement = (DynamicObject) data.get("subelement");
                // If the sub-element has no entry in the map, the element is set to null.
                data.set("element", mapElement.get(subElement.getLong("id")));
            }
            //取明细实体的值
            if(isEntity){
                DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
                for(DynamicObject en : entity){
                    if(en.get("extsubelement") != null ){
                        // Entry rows take their extelement from the same sub-element map built in
                        // the first pass.
                        en.set("extelement", mapElement.get(en.get("extsubelement.id")));
                    }
                }
            }
        }
        // This second update persists the filled currency, element, extelement and matversion
        // values.
        SaveServiceHelper.update(updateData);
    }


    /**
     * 辅助属性获取名称
     *
     * @param auxptyId 辅助属性ID
     * @param Flex     维度表辅助属性
     * @return 辅助属性的名称
     */
    public static String getAuptyInfo(Set<Long> auxptyId, String Flex) {
        // The flex string is parsed by stripping the outer braces and splitting on commas and
        // colons, with quotes removed from keys only. For example, {"f01":100,"f02":200} maps f01
        // to "100" and f02 to "200".
        Map<String, Object> mapFlex = new HashMap<>(16);
        //方案中的辅助属性为空
        if (!Flex.startsWith("{")) {
            return null;
        }
        Flex = Flex.substring(1, Flex.length() - 1);
        String[] flexs = Flex.split(",");
        for (String flex : flexs) {
            String[] f = flex.split(":");
            mapFlex.put(f[0].replace("\"", ""), f[1]);
        }
        StringBuilder auptyInfo = new StringBuilder();
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            String flexField = aux.getString("flexfield");
            //辅助维度中可能存在方案中多余辅助属性
            if (!Flex.contains(flexField)) {
                continue;
            }
            Object val = mapFlex.get(flexField);
            String dyFlex;
            String typeName = aux.getString("name");
            int valueType = aux.getInt("valuetype");
            // Value types 1 and 2 load the referenced record from the value source entity and
            // print its name. Type 3 prints the raw value, and any other type is left out.
            switch (valueType) {
                case 1://单选基础资料
                case 2://多选辅助资料
                    String valueSource = aux.getString("valuesource.number");
                    //多选未配置来源时默认取辅助资料
                    if (2 == valueType && StringUtils.isEmpty(valueSource)) {
                        valueSource = "bos_assistantdata_detail";
                    }
                    DynamicObject flexValueObj = BusinessDataServiceHelper.loadSingle(val, EntityMetadataCache.getDataEntityType(valueSource));
                    dyFlex = flexValueObj.getString("name");
                    auptyInfo.append(typeName);
                    auptyInfo.append(':');
                    auptyInfo.append(dyFlex);
                    auptyInfo.append("||");
                    break;
                case 3://文本字段
                    dyFlex = String.valueOf(val);
                    auptyInfo.append(typeName);
                    auptyInfo.append(':');
                    auptyInfo.append(dyFlex);
                    auptyInfo.append("||");
                    break;
                default:
                    break;
            }
        }
        String returnInfo = auptyInfo.toString();
        // The trailing "||" is dropped, so two entries read like "Color:Red||Size:10". When no
        // property matched, an empty string is returned.
        if (returnInfo.endsWith("||")) {
            return returnInfo.substring(0, returnInfo.length() - 2);
        }
        return auptyInfo.toString();
    }

}
