// Stand-in for the Kingdee Cosmic platform: a read-once in-memory data set of rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    DataSet copy();

    DataSet filter(String expression);

    DataSet filter(FilterFunction function);

    DataSet where(String expression);

    DataSet select(String... fields);

    DataSet orderBy(String[] fields);

    DataSet addField(String expression, String alias);

    GroupbyDataSet groupBy(String[] keys);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    boolean isEmpty();

    void print(boolean all);

    @Override
    void close();
}
