/*
 * Save-time checks for outsourcing price rows, built on ImportSaveOpValidate through validateSave.
 * The row is first normalised: pricerule and pricerule_id are set to
 * PriceRuleConstants.OUTPRI_MANUALLY_ID, and effectdate is cut to the start of its day. Errors are
 * then collected with addErrorMessage rather than stopping at the first one. They cover a missing
 * or non-positive price, a cost type of the calculating kind, missing price-affecting auxiliary
 * properties, and sub-elements repeated across entry rows.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.DateUtils;

public class OutSourceSaveOpValidate extends ImportSaveOpValidate {
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {
        DynamicObject item = dataEntity.getDataEntity();
        // Overwrites whatever rule the row arrived with; the reference and its _id field receive
        // the same constant.
        item.set("pricerule", PriceRuleConstants.OUTPRI_MANUALLY_ID);
        item.set("pricerule_id", PriceRuleConstants.OUTPRI_MANUALLY_ID);
        // Drops the time of day; a value at 14:30 becomes 00:00 of the same day.
        item.set("effectdate", DateUtils.getDayStartTime(item.getDate("effectdate")));

        BigDecimal price = item.getBigDecimal("price");
        // Zero counts as missing: only a price strictly above zero passes.
        if (price == null || price.compareTo(BigDecimal.ZERO) <= 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u6807\u51c6\u5355\u4ef7\u201d",
                    "OutSourceSaveOpValidate_9", "macc-cad-opplugin"));
        }

        DynamicObject costType = item.getDynamicObject("costtype");

        // Compared against the enum's value string. Checking continues afterwards, so one save can
        // report several errors.
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            String tips = ResManager.loadKDString("\u4e0d\u652f\u6301\u6210\u672c\u7c7b\u578b\u4e3a\u201c\u6838\u7b97\u6210\u672c\u201d\u7684\u5f15\u5165\u3002",
                    "OutSourceSaveOpValidate_0", "macc-cad-opplugin");
            addErrorMessage(dataEntity, tips);
        }

        StringBuilder sb = new StringBuilder(String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u5f53\u524d\u6210\u672c\u7c7b\u578b\u4e0b%s",
                "OutSourceSaveOpValidate_11", "macc-cad-opplugin"), "\uff0c"));
        DynamicObject mat = item.getDynamicObject("material");
        // A row without material skips the auxiliary-property and entry checks below entirely.
        if (mat == null)
            return;

        sb.append(getCombineStr(ResManager.loadKDString("\u7269\u6599", "OutSourceSaveOpValidate_2", "macc-cad-opplugin"),
                mat.get("number"), mat.get("name")));

        Set<Long> auxptyId = new HashSet<>();
        Boolean isAuxprop = false;
        boolean isUseauxpty = mat.getBoolean("isuseauxpty");
        DynamicObject auxpty = item.getDynamicObject("auxpty");
        // Only a material that uses auxiliary properties is scanned. The ids of its
        // price-affecting entries collect in auxptyId. If none affect the price, the row's auxpty
        // is not checked.
        if (isUseauxpty) {
            DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
            for (DynamicObject auxptyEntry : auxptyEntries) {
                // Only auxiliary properties that affect the price must be filled in
                if (auxptyEntry.getBoolean("isaffectprice")) {
                    auxptyId.add(auxptyEntry.getLong("auxpty.id"));
                    isAuxprop = true;
                }
            }
            if (isAuxprop) {
                if (auxpty == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199\u3002",
                            "OutSourceSaveOpValidate_5", "macc-cad-opplugin"));
                } else {
                    // The property at index 1 of the auxpty object is read as a String and handed
                    // over as the text to search for each flex field key.
                    Boolean notAuxpty = checkAuxptyExist(auxptyId, (String) auxpty.get(1));
                    if (notAuxpty) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("\u8f85\u52a9\u5c5e\u6027\u672a\u586b\u5199\u3002",
                                "OutSourceSaveOpValidate_5", "macc-cad-opplugin"));
                    }
                }
            }

        }

        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
        int index = 1;
        // innerSubElement holds the sub-element ids already seen, and index numbers rows from 1.
        // Example: ids 3, 8, 3 give an error for row 3 only, because the first occurrence is never
        // flagged.
        Set<Long> innerSubElement = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            long subElement = entry.getLong("extsubelement.id");
            if (innerSubElement.contains(subElement)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "\u5206\u5f55\u7b2c%s\u884c\u6210\u672c\u8981\u7d20\u4e0e\u6210\u672c\u5b50\u8981\u7d20\u91cd\u590d\u3002", "OutSourceSaveOpValidate_10", "macc-cad-opplugin"), index));
            } else {
                innerSubElement.add(subElement);
            }
            index++;
        }
    }

    /**
     * Loads each bd_auxproperty record by id and returns true at the first record whose flexfield
     * value is not contained in flex. This is a plain substring test on the flex text, and the
     * loop stops at the first miss.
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
