/*
 * Stand-in for the host platform (kd.bos): the in-memory store behind the service helpers, one
 * list of records per entity, seeded from a run file. Loads hand out copies; saving a new record
 * gives it an id, saving a loaded one writes the fields changed since it was loaded, and a
 * referenced record that was edited since it was loaded is written too.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, String> REFS = new HashMap<>();
    private static long nextId = 1;

    private Store() {
    }

    /** Seeds the store: data is entity -> records, refs is reference field -> entity. */
    @SuppressWarnings("unchecked")
    public static void reset(Map<String, Object> data, Map<String, Object> refs) {
        DATA.clear();
        REFS.clear();
        nextId = 1;
        if (refs != null) {
            refs.forEach((field, entity) -> REFS.put(field, String.valueOf(entity)));
        }
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            List<DynamicObject> records = new ArrayList<>();
            for (Object json : (List<Object>) e.getValue()) {
                DynamicObject record = DynamicObject.fromJson(e.getKey(), (Map<String, Object>) json);
                if (record.getPkValue() instanceof Number) {
                    nextId = Math.max(nextId, ((Number) record.getPkValue()).longValue() + 1);
                }
                records.add(record);
            }
            DATA.put(e.getKey(), records);
        }
    }

    public static String refEntity(String field) {
        return REFS.get(field);
    }

    public static boolean isKnown(String entity) {
        return DATA.containsKey(entity);
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject record : DATA.getOrDefault(entity, new ArrayList<>())) {
            copies.add(record.copy());
        }
        return copies;
    }

    public static DynamicObject find(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        return stored == null ? null : stored.copy();
    }

    private static DynamicObject stored(String entity, Object id) {
        for (DynamicObject record : DATA.getOrDefault(entity, new ArrayList<>())) {
            if (id != null && same(record.getPkValue(), id)) {
                return record;
            }
        }
        return null;
    }

    /** Saves one record of its own entity and returns its id. */
    public static Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = stored(entity, obj.getPkValue());
        if (stored == null) {
            if (isEmpty(obj.getPkValue())) {
                obj.set("id", nextId++);
            } else if (obj.getPkValue() instanceof Number) {
                nextId = Math.max(nextId, ((Number) obj.getPkValue()).longValue() + 1);
            }
            stored = new DynamicObject(obj.getDataEntityType());
            DATA.computeIfAbsent(entity, k -> new ArrayList<>()).add(stored);
        }
        for (Map.Entry<String, Object> e : obj.changedValues().entrySet()) {
            if (e.getValue() instanceof DynamicObject && refEntity(e.getKey()) != null
                    && ((DynamicObject) e.getValue()).isEdited()) {
                save((DynamicObject) e.getValue());
            }
            stored.putStored(e.getKey(), e.getValue());
        }
        obj.markLoaded();
        return obj.getPkValue();
    }

    /**
     * The views of a record that a query sees: one per row of the entry that a path names, the
     * entry replaced by that row; the record itself when no path goes into an entry.
     */
    public static List<DynamicObject> rows(DynamicObject record, Collection<String> paths) {
        List<DynamicObject> views = new ArrayList<>();
        for (String path : paths) {
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (record.get(head) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) record.get(head)) {
                    DynamicObject view = record.copy();
                    view.set(head, row);
                    views.add(view);
                }
                return views;
            }
        }
        views.add(record);
        return views;
    }

    public static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                paths.addAll(filter.properties());
            }
        }
        return paths;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The stored records of which some view matches all filters. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : all(entity)) {
            for (DynamicObject row : rows(record, paths(filters))) {
                if (matches(row, filters)) {
                    found.add(record);
                    break;
                }
            }
        }
        return found;
    }

    /** Field equality as a database column compares: a reference by its id, empty values alike. */
    public static boolean same(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return dateOf(a) == dateOf(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static boolean isEmpty(Object v) {
        return v == null || Boolean.FALSE.equals(v) || (v instanceof String && ((String) v).isBlank())
                || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    private static long dateOf(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : DynamicObject.parseDate(v.toString()).getTime();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v instanceof String ? new BigDecimal((String) v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
