/*
 * Single emptiness test shared by the helpers and builders.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断：null、空白文本、数值0、空集合与空Map均视为空。
 */
public final class CadEmptyUtils {
    private CadEmptyUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Text holding only whitespace counts as empty.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Number) {
            // Numbers are compared through their decimal text, so 0, 0L and 0.00 all count as
            // empty whatever their numeric type.
            return new BigDecimal(value.toString()).signum() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }
}
