/*
 * Checks a roll-up calculation dimension setting on save. Its chosen dimensions are the
 * comma-separated dimension field plus the custom fields on its entry rows. They must all appear
 * among the dimensions configured in the cal_setting balance settings, the setting may have at
 * most two entry rows, and no other non-preset setting may use exactly the same dimension set. The
 * stored settings and the balance-setting dimensions are read once per validate call, then each
 * entity is compared against them. getDimensions turns every comma-separated string into a set, so
 * comparisons ignore order and repeats.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 卷算维度设置 保存校验类
 *
 */
public class CosVolCalcDimensionSaveOpValidate
    extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitiesArr = this.dataEntities;
        // Only non-preset settings are loaded, so preset settings never count as duplicates.
        QFilter filter = new QFilter("preset", "=", false);
        DynamicObject[] storedDimensions = BusinessDataServiceHelper.load("cad_calcdimension",
            "dimension,number,name,field", new QFilter[] {filter});
        DynamicObject calSetting =
            QueryServiceHelper.queryOne("cal_setting", "caldimensioncols", null);
        // If the balance setting lists no dimensions the set is empty, and any record with at
        // least one dimension then fails the containment check below.
        String calDimension = calSetting.getString("caldimensioncols");
        Set<String> calFiDimension = getDimensions(calDimension);
        for (ExtendedDataEntity dataEntity : dataEntitiesArr) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 维度编码
            String dimension = dynamicObject.getString("dimension");
            // 卷算维度编码
            String number = dynamicObject.getString("number");
            // 记录卷算维度
            Set<String> dimensions = getDimensions(dimension);

            // 获取二开维度
            DynamicObjectCollection entryEntity =
                dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject obj : entryEntity) {
                String field = obj.getString("field");
                if (!CadEmptyUtils.isEmpty(field)) {
                    dimensions.add(field);
                }
            }

            // The limit counts entry rows, including rows whose field is blank, not the distinct
            // fields added above.
            if (entryEntity.size() > 2) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("二开维度字段不能超过2个。",
                        "CosVolCalcDimensionSaveOpValidate_0", "macc-cad-opplugin",
                        new Object[0]));
            }

            if (!calFiDimension.containsAll(dimensions)) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("存货核算-公共配置-余额表设置中核算维度需包含当前所选维度。",
                        "CosVolCalcDimensionSaveOpValidate_1", "macc-cad-opplugin",
                        new Object[0]));
            }
            // 控制卷算维度唯一
            Map<String, Set<String>> calMap = new HashMap<>(16);
            // The map is rebuilt for each entity from the same loaded records. Keys take the form
            // 【number/name】 so the duplicate message can quote them directly.
            if (storedDimensions != null && storedDimensions.length > 0) {
                for (DynamicObject dyn : storedDimensions) {
                    String key = "【" + dyn.getString("number") + '/' + dyn.getString("name") + "】";
                    Set<String> set = getDimensions(dyn.getString("dimension"));
                    DynamicObjectCollection entry =
                        dyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : entry) {
                        // Blank stored entry fields are left out, as for the current record.
                        if (!CadEmptyUtils.isEmpty(obj.getString("field"))) {
                            set.add(obj.getString("field"));
                        }
                    }
                    calMap.put(key, set);
                }

                for (Map.Entry<String, Set<String>> entry : calMap.entrySet()) {
                    String key = entry.getKey();
                    Set<String> value = entry.getValue();
                    // The number is cut back out of the key between 【 and the first '/'. A stored
                    // record with the same number as the one being saved is skipped, so re-saving
                    // a setting does not clash with itself.
                    String sysNumber = key.substring(key.indexOf("【") + 1, key.indexOf("/"));
                    // Equal size plus containment means equal sets: {a,b} matches a stored {b,a},
                    // while a stored {a,b,c} does not.
                    if (!sysNumber.equals(number) && value.size() == dimensions.size()
                        && value.containsAll(dimensions)) {
                        String tips = String.format(
                            ResManager.loadKDString("%s单据已存在相同卷算维度，请勿重复设置。",
                                "CosVolCalcDimensionSaveOpValidate_2",
                                "macc-cad-opplugin", new Object[0]),
                            key);
                        addErrorMessage(dataEntity,
                            ResManager.loadKDString(tips, "CosVolCalcDimensionSaveOpValidate_1",
                                "CosVolCalcDimensionSaveOpValidate_3",
                                new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Splits on commas and drops empty pieces, so "a,,b" gives {a, b}. Null or empty input gives
     * an empty set, which callers then extend with entry fields.
     */
    private Set<String> getDimensions(String dimension) {
        Set<String> set = new HashSet<>(10);
        if (CadEmptyUtils.isEmpty(dimension)) {
            return set;
        }

        String[] split = dimension.split(",");
        for (String item : split) {
            if (!CadEmptyUtils.isEmpty(item)) {
                set.add(item);
            }
        }
        return set;
    }

}
