/*
 * Builds a dimension key by joining dimension values with @ in dimension-name order, then finds
 * the cad_keycol record holding that text or, when create is true, saves a new one, and returns
 * both as a Keycol.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 计算维度键：由维度值拼成的键，存于 cad_keycol 并复用。
 */
public final class CalcKeyHelper {
    private static final String KEYCOL_ENTITY = "cad_keycol";

    private CalcKeyHelper() {
    }

    /**
     * 按维度名排序拼接维度值（引用取id，空值取0），跳过 excludeKeys；已有键直接复用，没有时 create 为真则新建。
     */
    public static Keycol getCalcKey(Map<String, Object> dimensions, List<String> excludeKeys, boolean create) {
        StringJoiner key = new StringJoiner("@");
        // Copying into a TreeMap sorts by dimension name, so the same dimensions give the same key
        // whatever the caller's map order. Example: {b: 7, a: null} gives "0@7".
        for (Map.Entry<String, Object> dimension : new TreeMap<>(dimensions).entrySet()) {
            if (excludeKeys != null && excludeKeys.contains(dimension.getKey())) {
                continue;
            }
            Object value = dimension.getValue();
            if (value instanceof DynamicObject) {
                // Referenced records contribute their primary key, not their text.
                value = ((DynamicObject) value).getPkValue();
            }
            // Null and empty text both become "0", so they give the same key.
            key.add(value == null || "".equals(value) ? "0" : value.toString());
        }
        String keycol = key.toString();
        DynamicObject found = QueryServiceHelper.queryOne(KEYCOL_ENTITY, "id",
                new QFilter[]{new QFilter("keycol", "=", keycol)});
        if (found != null) {
            return new Keycol(found.getLong("id"), keycol);
        }
        // A lookup-only call gets id 0 with the computed text, so the caller can tell an unsaved
        // key by its zero id.
        if (!create) {
            return new Keycol(0L, keycol);
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(KEYCOL_ENTITY);
        DynamicObject record = new DynamicObject(type);
        record.set("keycol", keycol);
        // The id is taken from the first element save returns and read as a Number.
        Object id = SaveServiceHelper.save(type, new DynamicObject[]{record})[0];
        return new Keycol(((Number) id).longValue(), keycol);
    }
}
