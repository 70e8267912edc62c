/*
 * Checks each product group being saved and records error messages on it, with the rules chosen by
 * the group type value "1", "2" or "3". One pass runs over the entry rows that have a material.
 * Types "1" and "3" build a composite key per row and drop later rows whose key was already seen.
 * Type "2" collects product numbers, group categories and auxiliary property values into sets.
 * After the pass, set sizes are compared with the entry count to find repeats, and type "1" must
 * have exactly one main product. The validator also changes the entries it checks: it removes
 * duplicate rows and sets the allocation type on type "2" rows.
 */
package kd.macc.cad.opplugin.basedata;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Problems are reported with addErrorMessage against the entity being checked, so one entity can
 * collect several messages in a single call.
 */
public class ProductGroupUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject productGroup = dataEntity.getDataEntity();
            String groupType = productGroup.getString("grouptype");
            String groupField = productGroup.getString("groupfield");
            DynamicObjectCollection entries = productGroup.getDynamicObjectCollection("entryentity");
            // Counts rows of product type "C" for group type "1". After the loop it must equal
            // exactly one.
            int mainProductSum = 0;
            // Holds the composite row keys for types "1" and "3". Its size is compared with the
            // entry count after the loop. All four sets are presized to the entry count.
            Set<String> verifyUniqueSet = new HashSet<String>(entries.size());
            Set<String> productNumbers = new HashSet<String>(entries.size());
            Set<String> groupCateSet = new HashSet<String>(entries.size());
            Set<String> auxStringSet = new HashSet<String>(entries.size());
            // With no entries the pass is skipped. The later checks then compare empty sets with a
            // zero count, so only the type "1" main-product check can fail.
            if (!CadEmptyUtils.isEmpty(entries)) {
                // An explicit iterator is used so duplicate rows can be removed from the
                // collection during the loop through entryIt.remove().
                Iterator<DynamicObject> entryIt = entries.iterator();
                // i is the row number shown in messages as i + 1. It advances for every row,
                // including rows without a material, which advance it before they continue.
                int i = 0;
                while (entryIt.hasNext()) {
                    DynamicObject entry = entryIt.next();
                    DynamicObject product = entry.getDynamicObject("material");
                    // Rows without a material get no checks and add no key, but they stay in
                    // entries. For types "1" and "3" the key count then falls short of
                    // entries.size(), and the combined-duplicate message is raised after the loop.
                    if (product == null) {
                        i++;
                        continue;
                    }
                    switch (groupType) {
                        case "1":
                            // For rows whose material has auxiliary properties enabled, an auxpty
                            // value is required.
                            if (BomRouterHelper.isEnableAuxprop(product) && entry.getDynamicObject("auxpty") == null) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4ea7\u54c1\u4fe1\u606f\u7b2c%1$s\u884c\u3010%2$s\u3011\u5df2\u542f\u7528\u8f85\u52a9\u5c5e\u6027\uff0c\u8bf7\u586b\u5199\u8f85\u52a9\u5c5e\u6027\u3002",
                                        "ProductGroupUniqueValidator_15", "macc-cad-opplugin"), i + 1, product.getString("name")));
                            }
                            // Allocation type "2" needs a nonzero weight. compareTo is used so
                            // that 0 and 0.00 both count as zero.
                            if ("2".equals(entry.getString("alloctype")) && entry.getBigDecimal("weight").compareTo(BigDecimal.ZERO) == 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u201c\u5206\u914d\u7c7b\u578b\u201d\u4e3a\u624b\u5de5\u6307\u5b9a\u65f6\uff0c\u9700\u5f55\u5165\u201c\u5206\u914d\u6743\u91cd\u201d\u3002",
                                        "ProductGroupUniqueValidator_2", "macc-cad-opplugin"));
                            }
                            String productType = entry.getString("producttype");
                            if (StringUtils.isBlank(productType)) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4ea7\u54c1\u4fe1\u606f\u7b2c%s\u884c\uff0c\u4ea7\u54c1\u7c7b\u578b\u672a\u586b\u5199\u3002",
                                        "ProductGroupUniqueValidator_3", "macc-cad-opplugin"), i + 1));
                            }
                            if (StringUtils.isEmpty(entry.getString("alloctype"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4ea7\u54c1\u4fe1\u606f\u7b2c%s\u884c\uff0c\u5206\u914d\u7c7b\u578b\u672a\u586b\u5199\u3002",
                                        "ProductGroupUniqueValidator_4", "macc-cad-opplugin"), i + 1));
                            }

                            // Counting happens before the duplicate check below, so every "C" row
                            // with a material counts, including one that is then removed as a
                            // duplicate.
                            if ("C".equals(productType)) {
                                mainProductSum++;
                            }
                            // unique key: material_producttype_matversion_auxpty; duplicate rows are removed
                            StringBuilder sb = new StringBuilder();
                            sb.append(entry.getDynamicObject("material").getPkValue());
                            sb.append('_');
                            sb.append(StringUtils.isEmpty(entry.getString("producttype")) ? " " : entry.getString("producttype"));
                            sb.append('_');
                            sb.append(entry.getDynamicObject("matversion") == null ? "0" : entry.getDynamicObject("matversion").getPkValue());
                            sb.append('_');
                            sb.append(entry.getDynamicObject("auxpty") == null ? "0" : entry.getDynamicObject("auxpty").getPkValue());
                            // A repeated key removes the current row, keeps the first occurrence
                            // and leaves the switch. i still advances, so later rows keep the
                            // numbers they had before the removal.
                            if (verifyUniqueSet.contains(sb.toString())) {
                                entryIt.remove();
                                break;
                            } else {
                                verifyUniqueSet.add(sb.toString());
                            }
                            break;
                        case "2":
                            // When grouping by bd_invtype, each row needs a group category, and
                            // its number is collected for the distinct check after the loop.
                            if (groupField.equals("bd_invtype")) {
                                if (StringUtils.isEmpty(entry.getString("groupcategory"))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4ea7\u54c1\u4fe1\u606f\u7b2c%s\u884c\uff0c\u5206\u7ec4\u7c7b\u578b\u672a\u586b\u5199\u3002",
                                            "ProductGroupUniqueValidator_5", "macc-cad-opplugin"), i + 1));
                                }
                                if (entry.getDynamicObject("groupcategory") != null) {
                                    groupCateSet.add(entry.getDynamicObject("groupcategory").getString("number"));
                                }
                            }
                            // When grouping by bd_auxproperty, the material must pass
                            // enableAuxNotEffCost and then needs an auxpty value. A material that
                            // fails that test gets message _16 instead. The raw auxpty string is
                            // added to the set even when null, and a HashSet keeps only one null.
                            if (groupField.equals("bd_auxproperty")) {
                                String auxString = entry.getString("auxpty");
                                if (BomRouterHelper.enableAuxNotEffCost(product)) {
                                    if (auxString == null) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4ea7\u54c1\u4fe1\u606f\u7b2c%1$s\u884c\u3010%2$s\u3011\u5df2\u542f\u7528\u8f85\u52a9\u5c5e\u6027\uff0c\u8bf7\u586b\u5199\u8f85\u52a9\u5c5e\u6027\u3002",
                                                "ProductGroupUniqueValidator_15", "macc-cad-opplugin"), i + 1, product.getString("name")));
                                    }
                                } else {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4ea7\u54c1\u4fe1\u606f\u7b2c%1$s\u884c\u3010%2$s\u3011\u672a\u542f\u7528\u8f85\u52a9\u5c5e\u6027\uff0c\u8bf7\u5207\u6362\u5206\u7ec4\u5b57\u6bb5\u3002",
                                            "ProductGroupUniqueValidator_16", "macc-cad-opplugin"), i + 1, product.getString("name")));
                                }
                                auxStringSet.add(auxString);
                            }
                            // Product numbers are collected to require a single product across all
                            // rows. Every checked row also has its allocation type overwritten
                            // with "2".
                            productNumbers.add(product.getString("number"));
                            entry.set("alloctype", "2");
                            break;
                        case "3":
                            if (BomRouterHelper.isEnableAuxprop(product) && entry.getDynamicObject("auxpty") == null) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u4ea7\u54c1\u4fe1\u606f\u7b2c%1$s\u884c\u3010%2$s\u3011\u5df2\u542f\u7528\u8f85\u52a9\u5c5e\u6027\uff0c\u8bf7\u586b\u5199\u8f85\u52a9\u5c5e\u6027\u3002",
                                        "ProductGroupUniqueValidator_15", "macc-cad-opplugin"), i + 1, product.getString("name")));
                            }
                            // unique key: material_auxpty; duplicate rows are removed
                            StringBuilder otherUnique = new StringBuilder();
                            otherUnique.append(entry.getDynamicObject("material").getPkValue());
                            otherUnique.append('_');
                            otherUnique.append(entry.getDynamicObject("auxpty") == null ? "0" : entry.getDynamicObject("auxpty").getPkValue());
                            if (verifyUniqueSet.contains(otherUnique.toString())) {
                                entryIt.remove();
                                break;
                            } else {
                                verifyUniqueSet.add(otherUnique.toString());
                            }
                            break;
                        // Other group types get no row checks and add no keys. Any row with a
                        // material therefore leaves the key set smaller than entries, and the
                        // check after the loop reports it.
                        default:
                            break;
                    }
                    i++;
                }
            }
            // Duplicates were already removed from entries, so removing them keeps the two counts
            // equal. Example: in three rows where rows 1 and 3 share a key, row 3 is removed,
            // leaving a set of 2 and 2 entries, so no message is raised. A mismatch comes only
            // from rows left without a key. Type "2" is excluded because it builds no keys.
            if ( verifyUniqueSet.size() != entries.size() && !"2".equals(groupType) ) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u4ea7\u54c1\u3001\u4ea7\u54c1\u7c7b\u578b\u3001\u7269\u6599\u7248\u672c\u3001\u8f85\u52a9\u5c5e\u6027\u7ec4\u5408\u5b58\u5728\u91cd\u590d\u3002",
                        "ProductGroupUniqueValidator_8", "macc-cad-opplugin"));
            }
            // Group type "1" needs exactly one row of product type "C". Zero and more than one
            // each raise their own message.
            if ("1".equals(groupType)) {
                if (mainProductSum == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5206\u7ec4\u4f9d\u636e\u4e3a\u201c\u4e3b\u8054\u526f\u201d\u7684\u4ea7\u54c1\u7ec4\uff0c\u9700\u8981\u8bbe\u7f6e\u4e3b\u4ea7\u54c1\u3002",
                            "ProductGroupUniqueValidator_9", "macc-cad-opplugin"));
                } else if (mainProductSum > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\u3002\u5206\u7ec4\u4f9d\u636e=\u4e3b\u526f\u8054\u65f6\uff0c\u4ea7\u54c1\u7c7b\u578b\u53ea\u80fd\u6709\u4e00\u4e2a\u4e3b\u4ea7\u54c1\u3002",
                            "ProductGroupUniqueValidator_10", "macc-cad-opplugin"));
                }
            }
            if ("2".equals(groupType)) {
                // A size above one means the rows name different products.
                if (productNumbers.size()>1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5206\u7ec4\u4f9d\u636e\u4e3a\u201c\u7b49\u7ea7\u201d\u65f6\uff0c\u8868\u4f53\u4ea7\u54c1\u552f\u4e00\u3002",
                            "ProductGroupUniqueValidator_11", "macc-cad-opplugin"));
                }
                // Each row must have a distinct category number. For example, categories A, A, B
                // over three rows give a set of two, which is less than three, so the message is
                // raised. Rows with no category also lower the set size.
                if (groupField.equals("bd_invtype") && groupCateSet.size() < entries.size()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5206\u7ec4\u5b57\u6bb5\u4e3a\u5e93\u5b58\u7c7b\u578b\u65f6\uff0c\u8868\u4f53\u5206\u7ec4\u7c7b\u578b\u4e0d\u552f\u4e00\u3002",
                            "ProductGroupUniqueValidator_12", "macc-cad-opplugin"));
                }

                // The same distinct rule applies to auxiliary values. Two rows whose auxpty is
                // null count only once, so they trigger this message.
                if (groupField.equals("bd_auxproperty") && auxStringSet.size() < entries.size()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5206\u7ec4\u5b57\u6bb5\u4e3a\u8f85\u52a9\u5c5e\u6027\u65f6\uff0c\u8f85\u52a9\u5c5e\u6027\u503c\u4e0d\u552f\u4e00\u3002",
                            "ProductGroupUniqueValidator_13", "macc-cad-opplugin"));
                }
            }
        }
    }

}
