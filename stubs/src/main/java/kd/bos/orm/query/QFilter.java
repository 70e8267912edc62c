/*
 * Stand-in for the host platform (kd.bos): a query condition ("=", "!=", "in") on a field path,
 * joined with others by "and". Paths may go into references and entry rows.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Host side: the field paths this filter reads. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (QFilter and : ands) {
            paths.addAll(and.properties());
        }
        return paths;
    }

    /** Host side: whether a record (or a view of it on one entry row) satisfies the filter. */
    public boolean test(DynamicObject row) {
        Object field = row.get(property);
        boolean ok;
        switch (cp) {
            case "=":
                ok = Store.same(field, value);
                break;
            case "!=":
                ok = !Store.same(field, value);
                break;
            case "in":
                Collection<?> options = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                ok = options.stream().anyMatch(option -> Store.same(field, option));
                break;
            default:
                throw new UnsupportedOperationException("QFilter " + cp);
        }
        for (QFilter and : ands) {
            ok = ok && and.test(row);
        }
        return ok;
    }
}
