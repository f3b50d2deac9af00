// Stand-in for the Kingdee Cosmic platform: a listener to toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent e);
}
