// Stand-in for the host platform's entry collection (plain in-memory replacement, not the real API).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entry (a list of rows) or a query result.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String rowType;

    public DynamicObjectCollection() {
        this("row");
    }

    public DynamicObjectCollection(String rowType) {
        this.rowType = rowType;
    }

    /**
     * Adds an empty row and returns it.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(rowType));
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection(rowType);
        for (DynamicObject row : this) {
            copy.add(row.copy());
        }
        return copy;
    }
}
