/*
 * Stand-in for the host platform (kd.bos): a data record as the plug-ins see it. Fields keep the
 * order they were given in; a reference holds the referenced record or just its id, which is
 * resolved through the run file's "refs" (field -> entity); entries are DynamicObjectCollections.
 * By index, property 0 is the id and the others follow in the order they were given.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Plain form of the values when the store handed this record out; null for a new record. */
    private Map<String, Object> loaded;
    /** A query row: its references stay plain ids. */
    private boolean flat;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** Host side: a query row, whose reference columns read as plain ids. */
    public static DynamicObject flatRow(String entity) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        row.flat = true;
        return row;
    }

    /** Host side: builds a record from parsed JSON; integers become Long, objects nested records. */
    public static DynamicObject fromJson(String entity, Map<String, Object> json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.values.put(e.getKey(), fromJsonValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJsonValue(String field, Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Map) {
            String entity = Store.refEntity(field);
            return fromJson(entity == null ? field : entity, (Map<String, Object>) v);
        }
        if (v instanceof List) {
            List<Object> list = (List<Object>) v;
            if (!list.isEmpty() && !(list.get(0) instanceof Map)) {
                return new ArrayList<>(list);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : list) {
                rows.add(fromJson(field, (Map<String, Object>) row));
            }
            return rows;
        }
        return v;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** A literal key first, then dotted navigation; a raw id answers "x.id". */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return resolve(key, values.get(key));
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        Object raw = values.get(head);
        if (raw == null) {
            return null;
        }
        if ("id".equals(rest) && !(raw instanceof DynamicObject)) {
            return raw;
        }
        Object ref = resolve(head, raw);
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
    }

    private Object resolve(String field, Object raw) {
        if (flat || raw == null || raw instanceof DynamicObject || raw instanceof List || raw instanceof Map) {
            return raw;
        }
        String entity = Store.refEntity(field);
        if (entity == null) {
            return raw;
        }
        DynamicObject ref = Store.find(entity, raw);
        if (ref == null) {
            ref = new DynamicObject(new DynamicObjectType(entity));
            ref.values.put("id", raw);
        }
        return ref;
    }

    /** As in the host, property 0 is the id and the others follow in the order they were given. */
    public Object get(int index) {
        List<Object> all = new ArrayList<>();
        all.add(values.get("id"));
        values.forEach((key, value) -> {
            if (!"id".equals(key)) {
                all.add(value);
            }
        });
        return index < all.size() ? all.get(index) : null;
    }

    /** "x_id" is the raw id column of the reference x. */
    public void set(String key, Object value) {
        if (key.endsWith("_id") && key.length() > 3) {
            key = key.substring(0, key.length() - 3);
        }
        values.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || (v instanceof String && ((String) v).isBlank())) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        return v.toString();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return parseDate(v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        values.put(key, rows);
        return rows;
    }

    /** Host side: a deep copy, marked as loaded so a later save writes only what changed. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        c.loaded = c.toPlain();
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(row.copy());
            }
            return rows;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof List ? new ArrayList<>((List<?>) v) : v;
    }

    /** Host side: the fields set or changed since the store handed this record out (all when new). */
    public Map<String, Object> changedValues() {
        Map<String, Object> plain = toPlain();
        Map<String, Object> changed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (loaded == null || !java.util.Objects.equals(plain.get(e.getKey()), loaded.get(e.getKey()))) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        return changed;
    }

    /** Host side: writes a stored record's fields, keeping a reference known to "refs" as its id. */
    public void putStored(String key, Object value) {
        if (value instanceof DynamicObject && Store.refEntity(key) != null
                && ((DynamicObject) value).getPkValue() != null) {
            value = ((DynamicObject) value).getPkValue();
        } else {
            value = copyValue(value);
        }
        values.put(key, value);
    }

    /** Host side: a record that the store handed out and that was edited since. */
    public boolean isEdited() {
        return loaded != null && !changedValues().isEmpty();
    }

    public void markLoaded() {
        loaded = toPlain();
    }

    public Map<String, Object> toPlain() {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            plain.put(e.getKey(), plainValue(e.getValue()));
        }
        return plain;
    }

    private static Object plainValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).toPlain();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(row.toPlain());
            }
            return rows;
        }
        return v instanceof Date ? formatDate((Date) v) : v;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(toPlain(), SerializerFeature.WriteMapNullValue);
    }

    public static String formatDate(Date date) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    public static Date parseDate(String text) {
        try {
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
