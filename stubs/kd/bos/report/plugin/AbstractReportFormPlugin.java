// Stand-in for the Kingdee Cosmic platform: the base of a report form's plug-in, told of its toolbar clicks.
package kd.bos.report.plugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin implements ItemClickListener {

    @Override
    public void itemClick(ItemClickEvent evt) {
    }
}
