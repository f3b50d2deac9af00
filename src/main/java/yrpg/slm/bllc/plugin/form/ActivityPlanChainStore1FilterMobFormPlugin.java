/*
 * Narrows the yrpg_basedatafield lookup to records whose industry_id is used as a
 * higher_industry_id by at least one rm_mkt_custom customer. registerListener subscribes this
 * plugin to the field's F7 event. Every time the lookup opens, beforeF7Select reads the customer
 * table afresh, builds the id set and sets an industry_id IN filter.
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
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 可选资料按客户表中的higher_industry_id过滤
 * yrpg_basedatafield
 * filterFormPlugin
 */

public class ActivityPlanChainStore1FilterMobFormPlugin extends AbstractMobFormPlugin implements Plugin, BeforeF7SelectListener {

    private static final String YRPG_CHAINSTORE = "yrpg_basedatafield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = getView().getControl(YRPG_CHAINSTORE);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //查询客户表的higher_industry_id并去重
        DataSet bills = QueryServiceHelper.queryDataSet("", "rm_mkt_custom", "higher_industry_id"
                , new QFilter[]{QFilter.isNotNull("higher_industry_id"), new QFilter("higher_industry_id", "!=", " ")}, null);
        // Null and single-space parent ids are excluded by the query itself, so the set holds only
        // real ids.
        Set<String> highNameIdSet = new HashSet<>();
        for (Row bill : bills) {
            highNameIdSet.add(bill.getString("higher_industry_id"));
        }
        // The result set is closed once all rows are read.
        bills.close();
        //仅保留industry_id在客户表中出现过的资料
        QFilter qFilter = new QFilter("industry_id", "in", highNameIdSet);
        // Example: parent ids X and Y found on customers restrict the lookup to industry_id in {X,
        // Y}.
        beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
    }
}
