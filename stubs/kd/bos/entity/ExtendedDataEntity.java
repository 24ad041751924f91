// Stand-in for the host platform's validated bill wrapper (plain in-memory replacement, not the real API).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill handed to a validator.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
