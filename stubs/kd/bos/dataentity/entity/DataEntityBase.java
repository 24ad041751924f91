// Stand-in for the host platform's data entity base (plain in-memory replacement, not the real API).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Base of the host's data entities: a primary key and an entity type.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
