// Replacement of the treasury base library's data helper (own plain code, not the real library).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads bills from the store as copies: nothing reaches the store until saved. The stand-in
 * loads every field, so the field lists are not needed.
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = HostStore.load(type.getName(), id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return HostStore.all(entity).stream().filter(bill -> QFilter.testAll(filters, bill))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return HostStore.load(entity, id);
    }

    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        return HostStore.load(entity, id);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] bills = load(entity, fields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return HostStore.load(entity, id);
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity, String fields) {
        return HostStore.load(entity, id);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return load(entity, "id", filters).length > 0;
    }

    /** A deep copy without ids (of the bill and its entry rows), so it saves as a new bill. */
    public static DynamicObject clone(DynamicObject bill) {
        DynamicObject copy = bill.copy();
        copy.set("id", null);
        for (Map.Entry<String, Object> entry : copy.getValues().entrySet()) {
            if (entry.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    row.set("id", null);
                }
            }
        }
        return copy;
    }
}
