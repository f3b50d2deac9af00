// Stand-in for the Kingdee Cosmic platform: the rows selected in a list, held as their primary keys.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
