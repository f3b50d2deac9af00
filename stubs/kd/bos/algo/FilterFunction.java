// Stand-in for the Kingdee Cosmic platform: a row predicate for DataSet.filter.
package kd.bos.algo;

public interface FilterFunction {
    boolean test(Row row);
}
