// Stand-in for the Kingdee Cosmic platform: group-by with count, sum and groupConcat over an algo DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class GroupbyDataSet {
    private static final class Agg {
        final char kind;
        final Expr.Node value;
        final String name;
        final String separator;

        Agg(char kind, Expr.Node value, String name, String separator) {
            this.kind = kind;
            this.value = value;
            this.name = name;
            this.separator = separator;
        }
    }

    private final MemDataSet source;
    private final Expr.Item[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSet(MemDataSet source, String[] keys) {
        this.source = source;
        this.keys = new Expr.Item[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.keys[i] = Expr.item(keys[i], source.meta.resolver());
        }
    }

    /** Counts the rows of each group into the column alias. */
    public GroupbyDataSet count(String alias) {
        aggs.add(new Agg('c', null, alias, null));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    /** Sums the non-null values; a group with none gives null. */
    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new Agg('s', Expr.compile(field, source.meta.resolver()), alias, null));
        return this;
    }

    /** Joins String.valueOf of each value (null gives "null") in row order; the plug-ins give no orderField. */
    public GroupbyDataSet groupConcat(String field, String orderField, String separator) {
        aggs.add(new Agg('g', Expr.compile(field, source.meta.resolver()), field,
                separator == null ? "," : separator));
        return this;
    }

    public DataSet finish() {
        RowMeta keyMeta = MemDataSet.itemsMeta(keys, source.meta);
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            names.add(keyMeta.names[i]);
            types.add(keyMeta.types[i]);
        }
        int[] slot = new int[aggs.size()];
        for (int a = 0; a < aggs.size(); a++) {
            int at = names.indexOf(aggs.get(a).name);
            if (at < 0) {
                at = names.size();
                names.add(aggs.get(a).name);
                types.add(null);
            }
            types.set(at, null);
            slot[a] = at;
        }
        RowMeta meta = new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
        List<Agg> aggList = new ArrayList<>(aggs);
        return new MemDataSet(meta, () -> {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : source.drain()) {
                List<Object> k = new ArrayList<>();
                for (Expr.Item key : keys) {
                    k.add(Vals.key(key.node.eval(r)));
                }
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                Object[] o = new Object[names.size()];
                for (int i = 0; i < keys.length; i++) {
                    o[i] = keys[i].node.eval(g.get(0));
                }
                for (int a = 0; a < aggList.size(); a++) {
                    o[slot[a]] = aggregate(aggList.get(a), g);
                }
                out.add(o);
            }
            return out;
        });
    }

    private static Object aggregate(Agg agg, List<Object[]> group) {
        if (agg.kind == 'c') {
            return (long) group.size();
        }
        if (agg.kind == 'g') {
            StringJoiner sj = new StringJoiner(agg.separator);
            for (Object[] r : group) {
                sj.add(String.valueOf(agg.value.eval(r)));
            }
            return sj.toString();
        }
        BigDecimal sum = null;
        boolean decimal = false;
        boolean floating = false;
        for (Object[] r : group) {
            Object v = agg.value.eval(r);
            BigDecimal d = Vals.dec(v, true);
            if (d == null) {
                continue;
            }
            sum = sum == null ? d : sum.add(d);
            floating |= v instanceof Double || v instanceof Float;
            decimal |= !Vals.integral(v) && !(v instanceof Double || v instanceof Float);
        }
        if (sum == null || decimal) {
            return sum;
        }
        return floating ? (Object) sum.doubleValue() : (Object) sum.longValue();
    }
}
