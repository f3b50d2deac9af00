// Stand-in for the Kingdee Cosmic platform: a query condition, chained with and/or from left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private static final String IS_NOT_NULL = "is not null";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> joins = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, IS_NOT_NULL, null);
    }

    public QFilter and(QFilter filter) {
        joins.add("and");
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joins.add("or");
        nests.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property names this filter and its chain test. */
    public void collectProperties(Collection<String> into) {
        into.add(property);
        for (QFilter nest : nests) {
            nest.collectProperties(into);
        }
    }

    /** Tests the filter on one row, whose values are read by property name. */
    public boolean test(Function<String, Object> row) {
        boolean result = matches(row.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            result = "and".equals(joins.get(i)) ? result && nests.get(i).test(row) : result || nests.get(i).test(row);
        }
        return result;
    }

    private boolean matches(Object v) {
        v = norm(v);
        Object expected = norm(value);
        switch (cp) {
            case IS_NOT_NULL:
                return v != null;
            case "=":
                return expected == null ? v == null : v != null && compare(v, expected) == 0;
            case "!=":
                return expected == null ? v != null : v != null && compare(v, expected) != 0;
            case "in":
                Collection<?> set = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                for (Object item : set) {
                    if (v != null && item != null && compare(v, norm(item)) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                if (v == null || expected == null) {
                    return false;
                }
                String[] parts = expected.toString().split("%", -1);
                StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
                for (int i = 1; i < parts.length; i++) {
                    regex.append(".*").append(Pattern.quote(parts[i]));
                }
                return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
            default:
                if (v == null || expected == null) {
                    return false;
                }
                int c = compare(v, expected);
                switch (cp) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">=":
                        return c >= 0;
                    default:
                        // Operators not handled above, such as >, not in or is null, end at this
                        // throw in this stub, while the platform's QFilter accepts them.
                        throw new IllegalArgumentException("unknown compare: " + cp);
                }
        }
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date || a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
