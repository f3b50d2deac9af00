// Stand-in for the Kingdee Cosmic platform: an open list (made by Lists.open) of an entity's bills, filtered by its
// plug-ins' setFilter, with the user's selection; toolbar clicks as on any view (clickItem).
package kd.host;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> bills;

    ListView(Meta meta, ListShowParameter parameter) {
        super(meta, parameter, null);
    }

    /** Loads the bills again through the plug-ins' setFilter. */
    public List<DynamicObject> refresh() {
        SetFilterEvent e = new SetFilterEvent();
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        bills = Arrays.asList(BusinessDataServiceHelper.load(getMeta().getEntityName(), "id",
                e.getCustomQFilters().toArray(new QFilter[0])));
        return bills;
    }

    /** The bills the list shows. */
    public List<DynamicObject> getBills() {
        return bills;
    }

    /** The user selects these bills (by id), in the list and in each BillList control. */
    public void select(Object... pks) {
        selectedRows.clear();
        selectedRows.addAll(Arrays.asList(pks));
        for (Control control : getControls()) {
            if (control instanceof BillList) {
                ((BillList) control).getSelectedRows().clear();
                ((BillList) control).getSelectedRows().addAll(selectedRows);
            }
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
