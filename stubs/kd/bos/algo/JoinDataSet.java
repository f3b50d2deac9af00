// Stand-in for the Kingdee Cosmic platform: inner and left joins of two algo DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

public final class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final boolean outer;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(MemDataSet left, MemDataSet right, boolean outer) {
        this.left = left;
        this.right = right;
        this.outer = outer;
    }

    /** Keys match by value across types (5 equals "5"); null matches nothing. */
    public JoinDataSet on(String leftField, String rightField) {
        left.meta.index(leftField);
        right.meta.index(rightField);
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Each name is looked up on the left side first, then on the right. Replaces an earlier select. */
    public JoinDataSet select(String[] fields) {
        return select(fields, new String[0]);
    }

    /** Left names: left side first; right names: right side first. Replaces an earlier select. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.meta;
        RowMeta rm = right.meta;
        int nl = lm.names.length;
        int nr = rm.names.length;
        String[] names = Arrays.copyOf(lm.names, nl + nr);
        System.arraycopy(rm.names, 0, names, nl, nr);
        DataType[] types = Arrays.copyOf(lm.types, nl + nr);
        System.arraycopy(rm.types, 0, types, nl, nr);
        RowMeta both = new RowMeta(names, types);
        List<Expr.Item> items = new ArrayList<>();
        for (String f : leftFields) {
            items.add(Expr.item(f, side(lm, rm, 0, nl, f)));
        }
        for (String f : rightFields) {
            items.add(Expr.item(f, side(rm, lm, nl, 0, f)));
        }
        Expr.Item[] out = items.toArray(new Expr.Item[0]);
        int[][] keys = new int[on.size()][];
        for (int k = 0; k < keys.length; k++) {
            keys[k] = new int[]{lm.index(on.get(k)[0]), rm.index(on.get(k)[1])};
        }
        return new MemDataSet(MemDataSet.itemsMeta(out, both), () -> {
            List<Object[]> rightRows = right.drain();
            List<Object[]> joined = new ArrayList<>();
            for (Object[] l : left.drain()) {
                boolean matched = false;
                for (Object[] r : rightRows) {
                    boolean eq = true;
                    for (int[] k : keys) {
                        eq &= Vals.eq(l[k[0]], r[k[1]]);
                    }
                    if (eq) {
                        matched = true;
                        joined.add(concat(l, r, nl, nr));
                    }
                }
                if (!matched && outer) {
                    joined.add(concat(l, new Object[nr], nl, nr));
                }
            }
            return MemDataSet.eval(out, joined);
        });
    }

    private static Object[] concat(Object[] l, Object[] r, int nl, int nr) {
        Object[] o = Arrays.copyOf(l, nl + nr);
        System.arraycopy(r, 0, o, nl, Math.min(nr, r.length));
        return o;
    }

    /** Resolves a name on the first side, then on the second; offsets place each side in the joined row. */
    private static ToIntFunction<String> side(RowMeta first, RowMeta second, int firstAt, int secondAt, String item) {
        return name -> {
            int i = first.find(name);
            if (i >= 0) {
                return firstAt + i;
            }
            i = second.find(name);
            if (i >= 0) {
                return secondAt + i;
            }
            throw new IllegalArgumentException("no column '" + name + "' on either side of the join: "
                    + first + " / " + second + " (select item '" + item + "')");
        };
    }
}
