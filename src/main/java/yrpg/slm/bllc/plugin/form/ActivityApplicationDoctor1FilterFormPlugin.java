/*
 * Narrows the yrpg_doctors1 picker to doctors of the hospital chosen in yrpg_basedatafield7 on the
 * same row. beforeF7Select reads that hospital's name and filters doctors by hospital_name. With
 * no hospital chosen, it adds no filter.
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

/**
 * @desc: 申请单过滤
 */
public class ActivityApplicationDoctor1FilterFormPlugin extends AbstractFormPlugin
	    implements Plugin, BeforeF7SelectListener {
    //医院ID
    private static final String YRPG_HOSPITAL ="yrpg_basedatafield7";
    //医生ID
    private static final String YRPG_DOCTORS ="yrpg_doctors1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl(YRPG_DOCTORS);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    //7是医院id，1是医生ID
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The picker's row index picks the hospital value from the same entry row as the doctor
        // field.
        int row = beforeF7SelectEvent.getRow();
        String hospitalName="";
        try {
            hospitalName= ((DynamicObject) this.getModel().getValue(YRPG_HOSPITAL, row)).getString("name");
        } catch (NullPointerException e) {
            // A NullPointerException, as when the hospital value is null, ends the handler with no
            // filter, so the doctor list stays unfiltered.
            return;
        }
        if(hospitalName!=null){
            QFilter qFilter = new QFilter("hospital_name","=",hospitalName);
            beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
        }

    }
}
