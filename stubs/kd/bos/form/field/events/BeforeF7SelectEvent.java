// Stand-in for the Kingdee Cosmic platform: an F7 about to open on a field (and row), with the list it shows.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final int row;
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, int row, IDataEntityProperty property, FormShowParameter parameter) {
        super(source);
        this.row = row;
        this.property = property;
        this.formShowParameter = parameter;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters = filters;
    }

    /** Host: the filters set. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
