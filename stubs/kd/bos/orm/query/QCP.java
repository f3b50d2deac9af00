// Stand-in for the Kingdee Cosmic platform: the compare operators of QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String like = "like";
    public static final String less_equals = "<=";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
}
