// Stand-in for the Kingdee Cosmic platform: a toolbar; clicks on its items reach the listeners added to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** Host: the listeners a click on an item reaches (FormView.clickItem clicks). */
    public List<ItemClickListener> getItemClickListeners() {
        return listeners;
    }
}
