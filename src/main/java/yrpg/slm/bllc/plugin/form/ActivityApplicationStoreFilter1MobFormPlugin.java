/*
 * Desktop-style form plugin that filters the store lookup of an entry row by the company selected
 * in that row. Registration hooks this class in as the store field's before-lookup listener. Each
 * lookup then builds filters from the row's company name: stores whose parent name equals it, or
 * stores with a blank parent name whose own name contains it.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class ActivityApplicationStoreFilter1MobFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {

    private static final String YRPG_CUSTOMERNUMBER = "yrpg_basedatafield2";
    private static final String YRPG_DOORKEEPERDATA = "yrpg_basedatafield3";
    private static final String HIGHER_NAME = "higher_name";
    private static final String NAME = "name";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registration is the point where the control exists and can take the before-lookup
        // listener.
        BasedataEdit fieldEdit = this.getView().getControl(YRPG_DOORKEEPERDATA);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        int row = beforeF7SelectEvent.getRow();
        // Reads the company on the same row the lookup was opened from.
        DynamicObject customerNumber = (DynamicObject)this.getModel().getValue(YRPG_CUSTOMERNUMBER, row);
        // Without a company no filter is set and the lookup lists every store.
        if (customerNumber != null) {
            String name = customerNumber.getString("name");
            QFilter qFilter1 = new QFilter(HIGHER_NAME, "=", name);
            // Blank parent name means null, empty or a single space, and this branch also requires
            // the store name to contain the company name.
            QFilter qFilter2 = new QFilter(HIGHER_NAME, "=", null).or(new QFilter(HIGHER_NAME, "=", "")).or(new QFilter(HIGHER_NAME, "=", " ")).and(new QFilter(NAME, "like", "%" + name + "%"));
            QFilter qFilter = qFilter1.or(qFilter2);
            beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
        }

    }
}
