// Stand-in for the Kingdee Cosmic platform: a list about to load its rows; plug-ins add filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> customQFilters = new ArrayList<>();

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** Host: the filters added. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
