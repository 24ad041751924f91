// Stand-in for the host platform's metadata cache (plain in-memory replacement, not the real API).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Entity types by name; the store is schemaless, so any name has a type.
 */
public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entity) {
        return new DynamicObjectType(entity);
    }
}
