// Stand-in for the host platform's query service (plain in-memory replacement, not the real API).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries the store: flat rows keyed by the selected name or its alias; a selected reference gives
 * its id. A selected entry field gives one row per entry row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> bills = new ArrayList<>();
        // This stub reads every stored bill of the entity and filters, sorts and projects them in
        // memory, while the host runs the selection as one database query.
        for (DynamicObject bill : HostStore.all(entity)) {
            if (QFilter.testAll(filters, bill)) {
                bills.add(bill);
            }
        }
        sort(bills, orderBy);
        String[] selected = fields.split(",");
        String entry = entryOf(bills, selected);
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject bill : bills) {
            if (entry == null) {
                rows.add(row(entity, bill, null, null, selected));
            } else {
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                    rows.add(row(entity, bill, entry, entryRow, selected));
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy)) {
            if (limit >= 0 && ids.size() >= limit) {
                break;
            }
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    private static String entryOf(List<DynamicObject> bills, String[] selected) {
        for (String field : selected) {
            String head = field.trim().split("\\s+")[0].split("\\.")[0];
            for (DynamicObject bill : bills) {
                if (bill.get(head) instanceof DynamicObjectCollection) {
                    return head;
                }
            }
        }
        return null;
    }

    private static DynamicObject row(String entity, DynamicObject bill, String entry, DynamicObject entryRow,
                                     String[] selected) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (String field : selected) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            String path = parts[0].trim();
            String name = parts.length > 1 ? parts[1].trim() : path;
            Object value;
            if (entry != null && path.startsWith(entry + ".")) {
                value = entryRow.get(path.substring(entry.length() + 1));
            } else {
                value = bill.get(path);
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            row.set(name, value);
        }
        return row;
    }

    private static void sort(List<DynamicObject> bills, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(b -> (Comparable) comparable(b.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        bills.sort(order);
    }

    private static Comparable<?> comparable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return (Comparable<?>) value;
    }
}
