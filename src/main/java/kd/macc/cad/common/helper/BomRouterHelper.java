/*
 * Reads flags on a material record to decide whether its aux properties and versions take part in
 * pricing and costing, and checks that every price-affecting aux property has a value.
 * isEnableAuxprop and enableAuxNotEffCost scan the same auxptyentry rows for different conditions.
 * validateAuxptyMustInput calls isEnableAuxprop first, so it only inspects materials that have at
 * least one price-affecting property.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 物料的辅助属性与版本设置。
 */
public final class BomRouterHelper {
    private BomRouterHelper() {
    }

    /** 物料启用辅助属性，且有影响价格的辅助属性。 */
    public static boolean isEnableAuxprop(DynamicObject material) {
        // A null material, or one without aux properties enabled, counts as having none, so its
        // entry rows are never read.
        if (material == null || !material.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject entry : material.getDynamicObjectCollection("auxptyentry")) {
            if (entry.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }

    /** 物料启用物料版本。 */
    public static boolean isEnableMatversion(DynamicObject material) {
        return material != null && material.getBoolean("isenablematerialversion");
    }

    /** 物料启用辅助属性，且有不影响成本的辅助属性。 */
    public static boolean enableAuxNotEffCost(DynamicObject material) {
        if (material == null || !material.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject entry : material.getDynamicObjectCollection("auxptyentry")) {
            // Returns true on the first entry whose aux property does not affect cost; one such
            // entry is enough.
            if (!entry.getBoolean("isaffectcost")) {
                return true;
            }
        }
        return false;
    }

    /** 影响价格的辅助属性必录：缺少时返回提示，否则返回空文本。 */
    public static String validateAuxptyMustInput(DynamicObject material, DynamicObject auxpty) {
        String tips = ResManager.loadKDString("物料【%s】影响价格的辅助属性未填写。", "BomRouterHelper_0", "macc-cad-common");
        // The tip and number are built before the enablement check, so a null material gets an
        // empty number here and then returns an empty text.
        String number = material == null ? "" : material.getString("number");
        if (!isEnableAuxprop(material)) {
            return "";
        }
        String value = auxpty == null ? null : auxpty.getString("value");
        // An aux value that is null or not JSON object text is read as an empty object, so every
        // price-affecting property then counts as unfilled. Example: value null and M03 with
        // price-affecting f1 return the tip naming M03.
        JSONObject values = value == null || !value.startsWith("{") ? new JSONObject() : JSON.parseObject(value);
        for (DynamicObject entry : material.getDynamicObjectCollection("auxptyentry")) {
            // Looks up the value by the property's flex field name; a key present with a JSON null
            // also counts as missing.
            if (entry.getBoolean("isaffectprice") && values.get(entry.getString("auxpty.flexfield")) == null) {
                return String.format(tips, number);
            }
        }
        return "";
    }
}
