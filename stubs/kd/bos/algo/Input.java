// Stand-in for the Kingdee Cosmic platform: a source of rows for Algo.createDataSet.
package kd.bos.algo;

import java.util.Collection;

public abstract class Input {
    final RowMeta meta;
    final Collection<Object[]> rows;

    protected Input(RowMeta meta, Collection<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }
}
