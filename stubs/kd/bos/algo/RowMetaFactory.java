// Stand-in for the Kingdee Cosmic platform: builds the RowMeta of an algo input.
package kd.bos.algo;

public class RowMetaFactory {
    RowMetaFactory() {
    }

    /** A null entry of types keeps that column's values as they are. */
    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
