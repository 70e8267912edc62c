/*
 * Stand-in for the host platform (kd.bos): one data entity of an operation, with the messages
 * that the validators reported against it.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final List<String> messages = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** Host side: the errors reported against this entity. */
    public List<String> getMessages() {
        return messages;
    }
}
