// Stand-in for the Kingdee Cosmic platform: the list-backed, lazily computed DataSet behind every algo result.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Rows are computed on first read and shared by copies; each copy has its own cursor.
 * A transform reads (drains) this data set's remaining rows when the result is first read.
 */
final class MemDataSet implements DataSet {
    /** A memoized row list. */
    static final class Rows {
        private Supplier<List<Object[]>> source;
        private List<Object[]> rows;

        Rows(Supplier<List<Object[]>> source) {
            this.source = source;
        }

        List<Object[]> get() {
            if (rows == null) {
                rows = source.get();
                source = null;
            }
            return rows;
        }
    }

    final RowMeta meta;
    private final Rows rows;
    private int pos;
    private boolean closed;

    MemDataSet(RowMeta meta, Supplier<List<Object[]>> source) {
        this(meta, new Rows(source), 0);
    }

    private MemDataSet(RowMeta meta, Rows rows, int pos) {
        this.meta = meta;
        this.rows = rows;
        this.pos = pos;
    }

    private List<Object[]> all() {
        return closed ? Collections.<Object[]>emptyList() : rows.get();
    }

    /** The rows not read yet, without reading them. */
    List<Object[]> remaining() {
        List<Object[]> a = all();
        return a.subList(Math.min(pos, a.size()), a.size());
    }

    /** Reads all remaining rows. */
    List<Object[]> drain() {
        List<Object[]> r = new ArrayList<>(remaining());
        pos = Integer.MAX_VALUE;
        return r;
    }

    private DataSet derive(RowMeta m, Function<List<Object[]>, List<Object[]>> f) {
        return new MemDataSet(m, () -> f.apply(drain()));
    }

    @Override
    public boolean hasNext() {
        return pos < all().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new RowImpl(meta, all().get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows, closed ? Integer.MAX_VALUE : pos);
    }

    @Override
    public DataSet filter(String expression) {
        Expr.Node n = Expr.compile(expression, meta.resolver());
        return keep(r -> Expr.truth(n.eval(r)));
    }

    @Override
    public DataSet filter(FilterFunction function) {
        return keep(r -> function.test(new RowImpl(meta, r)));
    }

    /** The rows that pass the test. */
    private DataSet keep(Predicate<Object[]> test) {
        return derive(meta, in -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : in) {
                if (test.test(r)) {
                    out.add(r);
                }
            }
            return out;
        });
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet select(String... fields) {
        Expr.Item[] items = new Expr.Item[fields.length];
        for (int i = 0; i < fields.length; i++) {
            items[i] = Expr.item(fields[i], meta.resolver());
        }
        return derive(itemsMeta(items, meta), in -> eval(items, in));
    }

    static RowMeta itemsMeta(Expr.Item[] items, RowMeta src) {
        String[] names = new String[items.length];
        DataType[] types = new DataType[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].name;
            types[i] = items[i].column >= 0 && items[i].column < src.types.length ? src.types[items[i].column] : null;
        }
        return new RowMeta(names, types);
    }

    static List<Object[]> eval(Expr.Item[] items, List<Object[]> in) {
        List<Object[]> out = new ArrayList<>(in.size());
        for (Object[] r : in) {
            Object[] o = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                o[i] = items[i].node.eval(r);
            }
            out.add(o);
        }
        return out;
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String s = f.trim();
            String low = s.toLowerCase(Locale.ROOT);
            boolean desc = low.endsWith(" desc");
            if (desc || low.endsWith(" asc")) {
                s = s.substring(0, s.lastIndexOf(' ')).trim();
            }
            Expr.Node n = Expr.compile(s, meta.resolver());
            Comparator<Object[]> c = (a, b) -> Vals.order(n.eval(a), n.eval(b));
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        Comparator<Object[]> order = cmp;
        return derive(meta, in -> {
            in.sort(order);
            return in;
        });
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr.Node n = Expr.compile(expression, meta.resolver());
        int w = meta.names.length;
        String[] names = Arrays.copyOf(meta.names, w + 1);
        names[w] = alias;
        return derive(new RowMeta(names, Arrays.copyOf(meta.types, w + 1)), in -> {
            List<Object[]> out = new ArrayList<>(in.size());
            for (Object[] r : in) {
                Object[] o = Arrays.copyOf(r, w + 1);
                o[w] = n.eval(r);
                out.add(o);
            }
            return out;
        });
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, (MemDataSet) other, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, (MemDataSet) other, true);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    /** Prints the columns and the rows not read yet, without reading them. */
    @Override
    public void print(boolean all) {
        StringBuilder sb = new StringBuilder(String.join("\t", meta.names)).append('\n');
        for (Object[] r : remaining()) {
            for (int i = 0; i < r.length; i++) {
                sb.append(i == 0 ? "" : "\t").append(Vals.str(r[i]));
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }

    @Override
    public void close() {
        closed = true;
    }

    static final class RowImpl implements Row {
        private final RowMeta meta;
        private final Object[] values;

        RowImpl(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String name) {
            int i = meta.index(name);
            return i < values.length ? values[i] : null;
        }

        @Override
        public String getString(String name) {
            Object v = get(name);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String name) {
            return Vals.toLong(get(name));
        }

        @Override
        public Integer getInteger(String name) {
            return Vals.toInt(get(name));
        }

        @Override
        public BigDecimal getBigDecimal(String name) {
            return Vals.dec(get(name), true);
        }

        @Override
        public Date getDate(String name) {
            return Vals.toDate(get(name));
        }
    }
}
