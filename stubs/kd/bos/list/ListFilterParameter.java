// Stand-in for the Kingdee Cosmic platform: the filter a list applies.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Host: the filter set. */
    public QFilter getFilter() {
        return filter;
    }
}
