/*
 * Restricts the yrpg_customernumber picker to industry records that some rm_mkt_custom record
 * names as its higher_industry_id. The listener is attached in registerListener. Each time the
 * picker opens, beforeF7Select queries rm_mkt_custom, collects the distinct ids and passes them as
 * an in-filter on industry_id.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @desc: 过滤基础资料
 */
public class ActivityApplicationCustomerNumberFilterFormPlugin extends AbstractFormPlugin
	    implements Plugin, BeforeF7SelectListener {
    //客户编码
    private static final String YRPG_CUSTOMERNUMBER = "yrpg_customernumber";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl(YRPG_CUSTOMERNUMBER);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 客户编码过滤
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Queried on every opening, so newly classified customers show up at once. Null values and
        // the one-space value are excluded.
        DataSet bills = QueryServiceHelper.queryDataSet("",
            "rm_mkt_custom",
            "higher_industry_id",
            new QFilter[]{QFilter.isNotNull("higher_industry_id"),new QFilter("higher_industry_id", "!=", " ")},
            null);
        Set<String> highNameIdSet = new HashSet<String>();
        for (Row bill : bills) {
            highNameIdSet.add(bill.getString("higher_industry_id"));
        }
        // Closed once every row is read, before the filter is built from the collected set.
        bills.close();
        QFilter qFilter = new QFilter("industry_id", "in", highNameIdSet);
        beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
    }

}
