/*
 * Base of the cost setting save validators. Each entity goes through validateSave. validateCommon
 * adds the filters that every setting's duplicate check shares: the same cost type, and not the
 * record itself. Without a cost type they can't be built, so it reports an error and false.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

public abstract class BaseSettingSaveOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            validateSave(dataEntity);
        }
    }

    protected abstract void validateSave(ExtendedDataEntity dataEntity);

    protected boolean validateCommon(ExtendedDataEntity dataEntity, List<QFilter> filters) {
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject costType = item == null ? null : item.getDynamicObject("costtype");
        if (costType == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本类型”字段。", "BaseSettingSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
            return false;
        }
        filters.add(new QFilter("costtype", "=", costType.getPkValue()));
        filters.add(new QFilter("id", "!=", item.getPkValue()));
        return true;
    }
}
