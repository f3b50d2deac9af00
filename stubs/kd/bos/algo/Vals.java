// Stand-in for the Kingdee Cosmic platform: value conversion and comparison shared by the algo data sets.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;

final class Vals {
    private Vals() {
    }

    static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
                || v instanceof BigInteger;
    }

    /** The value as a BigDecimal, or null when it is not a number (strict: throw instead). */
    static BigDecimal dec(Object v, boolean strict) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (integral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                return BigDecimal.valueOf(d);
            }
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            if (s.isEmpty() && strict) {
                return null;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                // not a number
            }
        } else if (v instanceof Date && strict) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (strict) {
            throw new IllegalArgumentException("not a number: " + v + " (" + v.getClass().getName() + ")");
        }
        return null;
    }

    static Long toLong(Object v) {
        BigDecimal d = dec(v, true);
        return d == null ? null : d.longValue();
    }

    static Integer toInt(Object v) {
        BigDecimal d = dec(v, true);
        return d == null ? null : d.intValue();
    }

    static String str(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    /** Order of two non-null values: dates by time, numbers (and numeric text) by value, else as text. */
    static int cmp(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : toDateOrNull(a);
            Date y = b instanceof Date ? (Date) b : toDateOrNull(b);
            if (x != null && y != null) {
                return Long.compare(x.getTime(), y.getTime());
            }
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = dec(a, false);
            BigDecimal y = dec(b, false);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return str(a).compareTo(str(b));
    }

    private static Date toDateOrNull(Object v) {
        try {
            return toDate(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Equality by value; null equals nothing. */
    static boolean eq(Object a, Object b) {
        return a != null && b != null && cmp(a, b) == 0;
    }

    /** Order with nulls as the smallest. */
    static int order(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : cmp(a, b);
    }

    /** A grouping key: numbers by value, characters as text. */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = dec(v, false);
            return d == null ? v : d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v instanceof Character ? v.toString() : v;
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (isFloat(a) || isFloat(b)) {
            BigDecimal da = dec(a, true);
            BigDecimal db = dec(b, true);
            if (da == null || db == null) {
                return null;
            }
            double x = da.doubleValue();
            double y = db.doubleValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                default: return y == 0 ? null : x / y;
            }
        }
        BigDecimal x = dec(a, true);
        BigDecimal y = dec(b, true);
        if (x == null || y == null) {
            return null;
        }
        boolean ints = integral(a) && integral(b);
        switch (op) {
            case '+': return ints ? (Object) x.add(y).longValue() : x.add(y);
            case '-': return ints ? (Object) x.subtract(y).longValue() : x.subtract(y);
            case '*': return ints ? (Object) x.multiply(y).longValue() : x.multiply(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                BigDecimal q = x.divide(y, MathContext.DECIMAL128);
                return q.scale() > 10 ? q.setScale(10, RoundingMode.HALF_UP) : q;
        }
    }

    private static boolean isFloat(Object v) {
        return v instanceof Double || v instanceof Float;
    }
}
