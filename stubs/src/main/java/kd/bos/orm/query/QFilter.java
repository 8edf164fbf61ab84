// Stand-in for the host platform: a condition on an entity property, turned into parameterised SQL by the entity store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Compare types: =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, like, not like, in, not in, is null, is not null.
 * a.or(b) means (a OR b).
 */
public class QFilter {

    private final String property;
    private final String compareType;
    private final Object value;
    private final List<QFilter> alternatives = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType.trim().toLowerCase(Locale.ENGLISH);
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        alternatives.add(filter);
        return this;
    }

    /** SQL of this condition; column maps a property to its column, params receives the values in order. */
    String toSql(Function<String, String> column, List<Object> params) {
        String sql = condition(column.apply(property), params);
        for (QFilter alt : alternatives) {
            sql = "(" + sql + " OR " + alt.toSql(column, params) + ")";
        }
        return sql;
    }

    private String condition(String col, List<Object> params) {
        switch (compareType) {
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(compareType) ? "1=0" : "1=1";
                }
                params.addAll(values);
                return col + ("in".equals(compareType) ? " IN (" : " NOT IN (")
                        + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            case "is null":
            case "is not null":
                return col + " " + compareType.toUpperCase(Locale.ENGLISH);
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return col + ("=".equals(compareType) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return col + ("=".equals(compareType) ? " = ?" : " <> ?");
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                params.add(value);
                return col + " " + compareType.toUpperCase(Locale.ENGLISH) + " ?";
            default:
                throw new IllegalArgumentException("unknown compare type: " + compareType);
        }
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }
}
