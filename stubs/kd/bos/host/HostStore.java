// Stand-in for the host platform's database (plain in-memory replacement, not the real API).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The in-memory store behind the host stand-in: bills by entity and id (ids are unique across
 * entities, so a reference is found by its id alone), the link (BOTP) table, and a record of the
 * operations run and the messages sent. Changes made inside a transaction are journalled, so a
 * rollback undoes them. A form that extends another keeps its base's table, so the entities of one
 * family reach the same rows; a bill loaded under a name has that name as its entity type.
 */
public final class HostStore {

    /** A link from a source bill to the bill made from it. */
    public record Link(String sourceEntity, long sourceId, String targetEntity, long targetId) {
    }

    /** One operation run through the operation runner. */
    public record Operation(String operation, String entity, List<Object> ids, Map<String, String> variables,
                            boolean success) {
    }

    /** One asynchronous message. */
    public record Message(String region, Object body) {
    }

    private static final int REFERENCE_DEPTH = 3;

    /** Each family's base entity, then the entities that share its table. */
    private static final String[][] FAMILIES = {
        {"cim_deposit", "cim_noticedeposit", "cim_deposit_init", "ifm_deposit", "ifm_notice_deposit"},
        {"cim_release", "cim_noticerelease", "ifm_release", "ifm_notice_release"},
        {"cim_dptrevenue", "ifm_dptrevenue"},
        {"cim_finsubscribe", "cim_finsubscribe_init"}};

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final List<Link> LINKS = new ArrayList<>();
    private static final Deque<List<Runnable>> FRAMES = new ArrayDeque<>();
    private static final List<Operation> OPERATIONS = new ArrayList<>();
    private static final List<Message> MESSAGES = new ArrayList<>();
    private static long nextId = 1;

    private HostStore() {
    }

    /** Empties the store, the links and the records. */
    public static void clear() {
        TABLES.clear();
        LINKS.clear();
        FRAMES.clear();
        OPERATIONS.clear();
        MESSAGES.clear();
        nextId = 1;
    }

    public static List<Operation> operations() {
        return OPERATIONS;
    }

    public static List<Message> messages() {
        return MESSAGES;
    }

    public static List<Link> links() {
        return LINKS;
    }

    /** Opens a transaction: what changes until it ends is journalled, so it can be undone. */
    public static void begin() {
        FRAMES.push(new ArrayList<>());
    }

    /**
     * Ends the innermost transaction and keeps its changes. A nested one hands its journal to the
     * enclosing transaction, so that one can still undo them; a new (independent) one does not.
     */
    public static void commit(boolean independent) {
        List<Runnable> journal = FRAMES.pop();
        if (!independent && !FRAMES.isEmpty()) {
            FRAMES.peek().addAll(journal);
        }
    }

    /** Ends the innermost transaction and undoes its changes. */
    public static void rollback() {
        List<Runnable> journal = FRAMES.pop();
        for (int i = journal.size() - 1; i >= 0; i--) {
            journal.get(i).run();
        }
    }

    private static void journal(Runnable undo) {
        if (!FRAMES.isEmpty()) {
            FRAMES.peek().add(undo);
        }
    }

    /** The base entity whose table the entity shares, or the entity itself. */
    public static String base(String entity) {
        for (String[] family : FAMILIES) {
            if (Arrays.asList(family).contains(entity)) {
                return family[0];
            }
        }
        return entity;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(base(entity), k -> new LinkedHashMap<>());
    }

    /** A stored row loaded under the given name, with its references resolved. */
    private static DynamicObject loaded(String entity, DynamicObject row) {
        DynamicObject bill = row.copy();
        bill.setDynamicObjectType(new DynamicObjectType(entity));
        return resolve(bill, REFERENCE_DEPTH);
    }

    private static void put(String entity, Long id, DynamicObject row) {
        Map<Long, DynamicObject> table = table(entity);
        DynamicObject old = row == null ? table.remove(id) : table.put(id, row);
        journal(() -> {
            if (old == null) {
                table.remove(id);
            } else {
                table.put(id, old);
            }
        });
    }

    /** Records a message sent within the current transaction. */
    public static void send(Message message) {
        MESSAGES.add(message);
        journal(() -> MESSAGES.remove(message));
    }

    /** The bills of an entity, each loaded with its references resolved. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            bills.add(loaded(entity, row));
        }
        return bills;
    }

    /** The bill, loaded with its references resolved, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject row = table(entity).get(toId(id));
        return row == null ? null : loaded(entity, row);
    }

    /** Inserts or updates: a new bill gets an id, a blank bill number gets a generated one. */
    public static void save(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        if (bill.getLong("id") == 0L) {
            bill.set("id", nextId++);
        } else {
            nextId = Math.max(nextId, bill.getLong("id") + 1);
        }
        if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
            bill.set("billno", entity.toUpperCase() + "-" + bill.getLong("id"));
        }
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", nextId++);
                    }
                }
            }
        }
        DynamicObject row = bill.copy();
        DynamicObject old = table(entity).get(bill.getLong("id"));
        // a stored row keeps the name it was first saved under, whichever name of its family saves it
        row.setDynamicObjectType(old == null ? bill.getDataEntityType() : old.getDataEntityType());
        put(entity, bill.getLong("id"), row);
    }

    public static boolean contains(String entity, Object id) {
        return table(entity).containsKey(toId(id));
    }

    public static void delete(String entity, Object id) {
        put(entity, toId(id), null);
    }

    public static void addLink(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        Link link = new Link(sourceEntity, sourceId, targetEntity, targetId);
        LINKS.add(link);
        journal(() -> LINKS.remove(link));
    }

    public static void removeLinks(Predicate<Link> which) {
        List<Link> removed = LINKS.stream().filter(which).collect(Collectors.toList());
        LINKS.removeAll(removed);
        journal(() -> LINKS.addAll(removed));
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getLong("id");
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    /** Replaces each reference by the bill it names, as stored now, down to the given depth. */
    private static DynamicObject resolve(DynamicObject bill, int depth) {
        for (Map.Entry<String, Object> entry : bill.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    resolve(row, depth);
                }
            } else if (value instanceof DynamicObject && depth > 0) {
                DynamicObject reference = (DynamicObject) value;
                for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> table : TABLES.entrySet()) {
                    DynamicObject stored = table.getValue().get(reference.getLong("id"));
                    if (stored != null) {
                        reference.getValues().putAll(stored.copy().getValues());
                        // a bill shown in a reference has its bill number as its number
                        if (stored.get("billno") != null && stored.get("number") == null) {
                            reference.set("number", stored.get("billno"));
                        }
                        reference.setDynamicObjectType(stored.getDataEntityType());
                        break;
                    }
                }
                resolve(reference, depth - 1);
            }
        }
        return bill;
    }

    /**
     * Loads a JSON data file: {"bills": {entity: [bill...]}, "links": [[srcEntity, srcId, targetEntity,
     * targetId]...]}. In a bill a nested object is a reference, an array of objects is an entry, and a
     * text of the form yyyy-MM-dd is a date.
     */
    public static void loadJson(String text) {
        JSONObject data = JSON.parseObject(text);
        JSONObject bills = data.getJSONObject("bills");
        for (String entity : bills.keySet()) {
            for (Object bill : bills.getJSONArray(entity)) {
                save(toObject(entity, (JSONObject) bill));
            }
        }
        JSONArray linkRows = data.getJSONArray("links");
        if (linkRows != null) {
            for (Object link : linkRows) {
                JSONArray row = (JSONArray) link;
                addLink(row.getString(0), row.getLongValue(1), row.getString(2), row.getLongValue(3));
            }
        }
    }

    private static DynamicObject toObject(String type, JSONObject json) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            object.set(entry.getKey(), toValue(entry.getKey(), entry.getValue()));
        }
        return object;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof JSONObject) {
            return toObject(name, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (Object row : (JSONArray) value) {
                rows.add(toObject(name, (JSONObject) row));
            }
            return rows;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Number && !(value instanceof Long)) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(value.toString(), e);
            }
        }
        return value;
    }

    /** Every stored bill as JSON, keyed by entity and id. */
    public static Map<String, String> dump() {
        Map<String, String> bills = new LinkedHashMap<>();
        TABLES.values().forEach(rows -> rows.forEach((id, row) -> bills.put(row.getDataEntityType().getName()
                + " " + id, JSON.toJSONString(toJson(row)))));
        return bills;
    }

    /** A bill as the data file writes it; a reference by its id alone. */
    private static Map<String, Object> toJson(DynamicObject bill) {
        Map<String, Object> json = new LinkedHashMap<>();
        bill.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(HostStore::toJson).collect(Collectors.toList());
            } else if (value instanceof DynamicObject) {
                value = Map.of("id", ((DynamicObject) value).getPkValue());
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            json.put(name, value);
        });
        return json;
    }
}
