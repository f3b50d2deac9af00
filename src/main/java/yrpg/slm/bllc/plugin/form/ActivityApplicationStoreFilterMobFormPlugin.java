/*
 * Restricts the F7 lookup of yrpg_doorkeeperdata to stores tied to the customer selected in
 * yrpg_customernumber on the lookup's row. registerListener subscribes this plugin to that field's
 * lookup. On every open, beforeF7Select reads the row's customer and passes a filter on
 * higher_name and name to the lookup.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

/**
 * 门店按所选客户过滤：上级名称等于客户名称，或无上级名称且名称包含客户名称
 * yrpg_doorkeeperdata
 * filterFormPlugin
 */

public class ActivityApplicationStoreFilterMobFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {

    /**
     * These two keys must equal the form's own field keys: the per-row customer field and the
     * store field being filtered.
     */
    private static final String YRPG_CUSTOMERNUMBER = "yrpg_customernumber";
    private static final String YRPG_DOORKEEPERDATA = "yrpg_doorkeeperdata";
    /**
     * Fields tested on the store records: the parent name and the store name.
     */
    private static final String HIGHER_NAME = "higher_name";
    private static final String NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = getView().getControl(YRPG_DOORKEEPERDATA);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // This is the row index of the opening lookup, and the customer is read from that row, so
        // every entry row filters by its own customer.
        int row = beforeF7SelectEvent.getRow();
        DynamicObject customerNumber = (DynamicObject) this.getModel().getValue(YRPG_CUSTOMERNUMBER, row);
        // When the row has no customer, the method sets no custom filter.
        if(customerNumber!=null)
        {
            String name = customerNumber.getString("name");
            // Example: with customer name ABC, stores whose higher_name equals ABC match here.
            QFilter qFilter1 = new QFilter(HIGHER_NAME, QCP.equals, name);
            // Here the tests for a null, empty or single-space higher_name are chained with a name
            // LIKE %ABC% test, so a store called ABC East with a blank parent can match.
            QFilter qFilter2 = new QFilter(HIGHER_NAME, QCP.equals, null)
                    .or(new QFilter(HIGHER_NAME, QCP.equals, ""))
                    .or(new QFilter(HIGHER_NAME, QCP.equals, " "))
                    .and(new QFilter(NAME, QCP.like, "%" + name + "%"));
            QFilter qFilter = qFilter1.or(qFilter2);
            // The OR of both branches is set as the lookup's custom filter list.
            beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
        }
    }
}
