// Stand-in for the host platform's entity type (plain in-memory replacement, not the real API).
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The type of a bill: only its entity name.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
