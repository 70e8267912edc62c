/*
 * Base of the price save validators. Each entity of the batch goes through validateSave with one
 * list shared by the whole batch, so that a subclass can record the keys it has seen and find a
 * row repeated within the same batch.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class ImportSaveOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        List<String> repeatKeyList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            validateSave(dataEntity, repeatKeyList);
        }
    }

    protected abstract void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList);

    /** A labelled record for a message, e.g. label "物料", number "M01", name "Steel": "物料M01(Steel)". */
    protected String getCombineStr(String label, Object number, Object name) {
        return label + number + "(" + name + ")";
    }
}
