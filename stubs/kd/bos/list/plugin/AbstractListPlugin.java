// Stand-in for the Kingdee Cosmic platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.host.FormView;
import kd.host.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ItemClickListener {

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    /** Listens to clicks on the toolbars or toolbar items with these keys. */
    public void addItemClickListeners(String... keys) {
        ((FormView) getView()).addItemClickListener(this, keys);
    }

    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void itemClick(ItemClickEvent e) {
    }
}
