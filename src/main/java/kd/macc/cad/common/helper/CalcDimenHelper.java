/*
 * Narrows an aux property value to the fields that affect price on the material and returns the
 * matching bd_flexauxprop record, reusing one whose value text matches or saving a new one.
 * BomRouterHelper.isEnableAuxprop decides first whether the material has any such fields at all.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算维度：辅助属性只保留物料上影响价格的属性。
 */
public final class CalcDimenHelper {
    private static final String FLEX_ENTITY = "bd_flexauxprop";

    private CalcDimenHelper() {
    }

    /**
     * 按物料影响价格的辅助属性裁剪辅助属性值，返回对应的辅助属性维度；没有影响价格的属性值时返回 null。
     */
    public static DynamicObject getAffectAuxpty(Object material, Object auxpty) {
        // Arguments that are not DynamicObject, and materials without price-affecting properties,
        // give null rather than the original aux value.
        if (!(material instanceof DynamicObject) || !(auxpty instanceof DynamicObject)
                || !BomRouterHelper.isEnableAuxprop((DynamicObject) material)) {
            return null;
        }
        DynamicObject flex = (DynamicObject) auxpty;
        String value = flex.getString("value");
        // A missing value or text that is not a JSON object cannot be narrowed, so null is
        // returned.
        if (value == null || !value.startsWith("{")) {
            return null;
        }
        Set<String> affectFields = new HashSet<>();
        for (DynamicObject entry : ((DynamicObject) material).getDynamicObjectCollection("auxptyentry")) {
            if (entry.getBoolean("isaffectprice")) {
                affectFields.add(entry.getString("auxpty.flexfield"));
            }
        }
        JSONObject values = JSON.parseObject(value);
        JSONObject affectValues = new JSONObject();
        for (String field : values.keySet()) {
            if (affectFields.contains(field)) {
                affectValues.put(field, values.get(field));
            }
        }
        // No price-affecting field carries a value, so there is no dimension to return.
        if (affectValues.isEmpty()) {
            return null;
        }
        // When no field was dropped the original record is returned as is, with no lookup.
        // Example: {"f1":5} where f1 affects price keeps one of one field and returns flex.
        if (affectValues.size() == values.size()) {
            return flex;
        }
        String affectValue = affectValues.toJSONString();
        // The lookup compares the exact value text, so a match depends on the field order and form
        // toJSONString produces. Example: {"f1":5,"f2":1} with only f1 affecting price narrows to
        // {"f1":5}.
        DynamicObject found = BusinessDataServiceHelper.loadSingle(FLEX_ENTITY, "id,value",
                new QFilter[]{new QFilter("value", "=", affectValue)});
        if (found != null) {
            return found;
        }
        // No stored record holds the narrowed value, so a new one is saved and that same object is
        // returned.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(FLEX_ENTITY);
        DynamicObject created = new DynamicObject(type);
        created.set("value", affectValue);
        SaveServiceHelper.save(type, new DynamicObject[]{created});
        return created;
    }
}
