// Stand-in for the host platform's query filter (plain in-memory replacement, not the real API).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A condition on a property, joined left to right with further conditions by and/or, evaluated
 * against loaded bills. A reference compares by its id; numbers compare by value; a dotted name
 * walks into references, and into entries, where any row may match.
 */
public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the bill matches this filter and all that is joined to it. */
    public boolean test(DynamicObject bill) {
        boolean result = testSelf(bill);
        for (Object[] join : nested) {
            boolean other = ((QFilter) join[1]).test(bill);
            result = "and".equals(join[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Whether the bill matches every filter given. */
    public static boolean testAll(QFilter[] filters, DynamicObject bill) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(bill)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject bill) {
        List<Object> actuals = new ArrayList<>();
        collect(bill, property, actuals);
        if (actuals.isEmpty()) {
            actuals.add(null);
        }
        for (Object actual : actuals) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (compare) {
            case "=":
                return actual != null && same(actual, value);
            case "!=":
            case "<>":
                return actual == null || !same(actual, value);
            case "in":
                return actual != null && values(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return actual == null || values(value).stream().noneMatch(v -> same(actual, v));
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            // Any other compare throws in this stub, including like. The host's filter accepts
            // like, and the host turns a filter into a database query condition rather than
            // testing loaded bills in memory.
            default:
                throw new UnsupportedOperationException(compare);
        }
    }

    /** The values at a dotted path, walking into references and every row of an entry. */
    static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            return;
        }
        DynamicObject object = (DynamicObject) node;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = object.get(path);
            if (value != null) {
                out.add(value);
            }
            return;
        }
        collect(object.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object normal(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static boolean same(Object actual, Object expected) {
        Object a = normal(actual);
        Object b = normal(expected);
        if (b == null) {
            return false;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static int order(Object actual, Object expected) {
        Object a = normal(actual);
        Object b = normal(expected);
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
