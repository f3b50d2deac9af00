/*
 * Adds a QR-code action to the execution bill list. registerListener subscribes the list to clicks
 * on item yrpg_qrcode. itemClick requires exactly one selected bill and reads that bill's
 * plan-sheet event code and name. It then opens form yrpg_epi_qrcode in a modal window with those
 * values as custom parameters.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EpiExecuteListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("yrpg_qrcode");

    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("yrpg_qrcode".equals(key)) {
            // No selection or several selections end here with a notice, so ids[0] below is the
            // single selected bill.
            if (getSelectedRows().isEmpty() || getSelectedRows().size() > 1) {
                this.getView().showErrorNotification("请选择一条记录");
                return;
            }
            Object[] ids = getSelectedRows().getPrimaryKeyValues();
            QFilter q = new QFilter("id", "=", ids[0]);
            // Try-with-resources closes the DataSet even if showing the form fails. The query
            // selects entry fields, so it may return several rows for one bill.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_execute", "yrpg_plansheet.yrpg_eventcode,yrpg_plansheet.yrpg_eventname", q.toArray(), null)) {
                // These empty-string defaults are what the form receives when the query returns no
                // row.
                String epiNum = "";
                String epiName = "";
                Iterator<Row> iterator = dataSet.iterator();
                // Only the first returned row is read, and any further plan-sheet rows are
                // ignored.
                if (iterator.hasNext()) {
                    Row row = iterator.next();
                    epiNum = row.getString("yrpg_plansheet.yrpg_eventcode");
                    epiName = row.getString("yrpg_plansheet.yrpg_eventname");
                }
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("yrpg_epi_qrcode");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The keys epinum and epiName differ in case, so the opened form must read them
                // with exactly these keys.
                showParameter.setCustomParam("epinum", epiNum);
                showParameter.setCustomParam("epiName", epiName);
                this.getView().showForm(showParameter);

            }

        }
    }
}
