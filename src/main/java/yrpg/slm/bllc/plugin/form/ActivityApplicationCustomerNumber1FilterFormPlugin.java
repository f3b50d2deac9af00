/*
 * Limits the lookup list of yrpg_basedatafield2 to records whose industry_id appears as a
 * higher_industry_id on some rm_mkt_custom record. registerListener hooks the field's F7 picker,
 * and beforeF7Select rebuilds the filter from a fresh query each time the picker opens.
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
 * @desc: 市场活动字段过滤
 */
public class ActivityApplicationCustomerNumber1FilterFormPlugin extends AbstractFormPlugin
	    implements Plugin, BeforeF7SelectListener {
    
    private static final String YRPG_CUSTOMERNUMBER = "yrpg_basedatafield2";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl(YRPG_CUSTOMERNUMBER);
        fieldEdit.addBeforeF7SelectListener(this);
    }
    
    /**
     * Runs on every opening of the picker, so the list follows the current rm_mkt_custom data. The
     * query leaves out null higher_industry_id and the value made of one space.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //查询客户基本信息的高级分类为所有不为空的数据
        DataSet bills = QueryServiceHelper.queryDataSet("",
            "rm_mkt_custom",
            "higher_industry_id",
            new QFilter[]{QFilter.isNotNull("higher_industry_id"),new QFilter("higher_industry_id", "!=", " ")},
            null);
        //得到对应高级分类的id
        Set<String> highNameIdSet = new HashSet<String>();
        // The HashSet drops duplicates, so an id used by many customer records enters the
        // in-filter once.
        for (Row bill : bills) {
            highNameIdSet.add(bill.getString("higher_industry_id"));
        }
        bills.close();
        //过滤高级分类id在上述高级分类id的高级分类
        QFilter qFilter = new QFilter("industry_id", "in", highNameIdSet);
        // The single condition is handed over as a list built from its array form.
        beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
    }
    
}
