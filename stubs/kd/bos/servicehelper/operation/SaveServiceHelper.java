// Stand-in for the host platform's save service (plain in-memory replacement, not the real API).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostStore;

/**
 * Writes bills to the store: save inserts or updates, update changes existing bills only (the
 * properties set since loading, and the entries).
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            HostStore.save(bill);
        }
        return bills;
    }

    public static void update(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (!HostStore.contains(bill.getDataEntityType().getName(), bill.getPkValue())) {
                throw new KDBizException("no such bill to update: " + bill.getDataEntityType().getName() + " " + bill.getPkValue());
            }
            // as the host updates only the loaded fields of a partly loaded bill: the properties set
            // since loading and the entries are written over the stored bill, the rest stays
            DynamicObject stored = HostStore.load(bill.getDataEntityType().getName(), bill.getPkValue());
            bill.getValues().forEach((name, value) -> {
                if (bill.getChangedProperties().contains(name) || value instanceof DynamicObjectCollection) {
                    stored.set(name, value);
                }
            });
            HostStore.save(stored);
        }
    }
}
