/*
 * Rejects the save of a settlement item whose "number" field is empty or begins with one of three
 * reserved preset prefixes. The check runs as a validator that the plugin registers at save time,
 * and each error is reported as fatal against the entity it concerns. The empty check comes first
 * and skips the prefix check, so an entity gets at most one of the two messages.
 */
package kd.macc.cad.opplugin.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 结算项目保存校验
 */
public class SettleItemSaveOpValidate extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The anonymous validator keeps no state of its own and reads only the "number" field of
        // each entity in the batch.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] checkItems = getDataEntities();
                for (ExtendedDataEntity checkItem : checkItems) {
                    DynamicObject item = checkItem.getDataEntity();
                    String number = item.getString("number");
                    if (CadEmptyUtils.isEmpty(number)) {
                        addFatalErrorMessage(checkItem, ResManager.loadKDString("请填写“编码”。", "SettleItemSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
                        // Skipping the rest of the loop here stops startsWith from being called on
                        // a null number and avoids adding a second error to the same entity.
                        continue;
                    }
                    // 预置编码前缀不允许使用
                    if (number.startsWith("ACA_ITEM_") || number.startsWith("CH_ITEM_") ||
                            number.startsWith("SCA_ITEM_")) {
                        // For example, "CH_ITEM_01" is rejected, while "CH_ITEMX" passes because
                        // the test needs the trailing underscore.
                        addFatalErrorMessage(checkItem, ResManager.loadKDString("编码前缀和预置编码相同，请更换编码前缀后重新保存。", "SettleItemSaveOpValidate_1", "macc-cad-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
