// Stand-in for the Kingdee Cosmic platform: entry point that turns inputs into an in-memory DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public abstract class Algo {
    Algo() {
    }

    public static Algo create(String key) {
        return new Algo() {
        };
    }

    /** Lazy: the inputs' collections are read (and converted to the column types) when the data set is read. */
    public DataSet createDataSet(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("no input");
        }
        RowMeta meta = inputs[0].meta;
        return new MemDataSet(meta, () -> {
            List<Object[]> out = new ArrayList<>();
            for (Input in : inputs) {
                for (Object[] src : in.rows) {
                    Object[] row = new Object[meta.names.length];
                    for (int i = 0; i < row.length && src != null && i < src.length; i++) {
                        DataType t = meta.types[i];
                        row[i] = t == null ? src[i] : t.convert(src[i]);
                    }
                    out.add(row);
                }
            }
            return out;
        });
    }
}
