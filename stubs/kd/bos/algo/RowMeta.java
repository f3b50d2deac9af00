// Stand-in for the Kingdee Cosmic platform: the columns (names and data types) of an algo DataSet.
package kd.bos.algo;

import java.util.Arrays;
import java.util.function.ToIntFunction;

public final class RowMeta {
    final String[] names;
    final DataType[] types;

    RowMeta(String[] names, DataType[] types) {
        this.names = names.clone();
        this.types = types == null ? new DataType[names.length] : Arrays.copyOf(types, names.length);
    }

    /** Index of a column: the first exact match, else the first match ignoring case; -1 if none. */
    int find(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    int index(String name) {
        int i = find(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column '" + name + "' among " + Arrays.toString(names));
        }
        return i;
    }

    ToIntFunction<String> resolver() {
        return this::index;
    }

    @Override
    public String toString() {
        return Arrays.toString(names);
    }
}
