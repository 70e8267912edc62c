/*
 * Duplicate checks shared by the cost setting save validators. Each returns the error text naming
 * what repeats, or an empty text. The filters passed in are those of validateCommon (same cost
 * type, not the record itself); they are copied, never changed.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseSettingOpHelper {
    private static final String ROUTER_SETTING = "cad_routersetting";

    /** The same material (with the same aux property) twice in the material entry. */
    public static String checkSameMaterial(DynamicObject item) {
        Set<String> keys = new HashSet<>();
        List<String> repeated = new ArrayList<>();
        for (DynamicObject entry : item.getDynamicObjectCollection("materialentry")) {
            DynamicObject mat = entry.getDynamicObject("material");
            if (mat != null && !keys.add(mat.getPkValue() + "@" + pkOf(entry.getDynamicObject("auxpty")))) {
                repeated.add(mat.getString("number"));
            }
        }
        if (repeated.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("物料%s重复。", "BaseSettingOpHelper_0", "macc-cad-opplugin", new Object[0]), String.join("、", repeated));
    }

    /** Router type C has no input material: the router may be set only once. */
    public static String checkNonMaterial(DynamicObject item, List<QFilter> filters) {
        DynamicObject router = item.getDynamicObject("router");
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("router", "=", pkOf(router)));
        all.add(new QFilter("routertype", "=", "C"));
        if (!QueryServiceHelper.exists(ROUTER_SETTING, all.toArray(new QFilter[0]))) {
            return "";
        }
        return String.format(ResManager.loadKDString("工艺路线%s已经设置了成本工艺路线，不允许重复设置。", "BaseSettingOpHelper_1", "macc-cad-opplugin", new Object[0]), router.getString("number"));
    }

    /** Router types A and B: each material (with its aux property) may be set only once. */
    public static String checkHasMaterial(DynamicObject item, List<QFilter> filters) {
        List<String> repeated = new ArrayList<>();
        for (DynamicObject entry : item.getDynamicObjectCollection("materialentry")) {
            DynamicObject mat = entry.getDynamicObject("material");
            if (mat == null) {
                continue;
            }
            List<QFilter> all = new ArrayList<>(filters);
            all.add(new QFilter("materialentry.material", "=", mat.getPkValue()));
            all.add(new QFilter("materialentry.auxpty", "=", pkOf(entry.getDynamicObject("auxpty"))));
            if (QueryServiceHelper.exists(ROUTER_SETTING, all.toArray(new QFilter[0]))) {
                repeated.add(mat.getString("number"));
            }
        }
        if (repeated.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("物料%s已经设置了成本工艺路线，不允许重复设置。", "BaseSettingOpHelper_2", "macc-cad-opplugin", new Object[0]), String.join("、", repeated));
    }

    /** The product, version and aux property of a BOM setting, for its duplicate message. */
    public static String checkBomSettingRepeated(DynamicObject item, DynamicObject version, List<QFilter> filters) {
        StringBuilder text = new StringBuilder();
        DynamicObject mat = item.getDynamicObject("material");
        text.append(String.format(ResManager.loadKDString("产品%s", "BaseSettingOpHelper_3", "macc-cad-opplugin", new Object[0]), mat.getString("number")));
        if (version != null) {
            text.append(String.format(ResManager.loadKDString("，版本%s", "BaseSettingOpHelper_4", "macc-cad-opplugin", new Object[0]), version.getString("number")));
        }
        DynamicObject auxprop = item.getDynamicObject("auxprop");
        if (auxprop != null) {
            text.append(String.format(ResManager.loadKDString("，辅助属性%s", "BaseSettingOpHelper_5", "macc-cad-opplugin", new Object[0]), auxprop.getString("value")));
        }
        return text.toString();
    }

    private static Object pkOf(DynamicObject obj) {
        return obj == null ? null : obj.getPkValue();
    }
}
