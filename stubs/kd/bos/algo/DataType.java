// Stand-in for the Kingdee Cosmic platform: column data types of an algo RowMeta.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, BigDecimalType, StringType, DateType;

    /** The value converted to this type (null stays null). */
    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (this) {
            case LongType: return v instanceof Long ? v : Vals.toLong(v);
            case IntegerType: return v instanceof Integer ? v : Vals.toInt(v);
            case BigDecimalType: return Vals.dec(v, true);
            case StringType: return Vals.str(v);
            default: return Vals.toDate(v);
        }
    }
}
