// Stand-in for the Kingdee Cosmic platform: the list control of a report form, showing the rows of the last search.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;

public class ReportList extends Control {

    private final List<DynamicObject> rows = new ArrayList<>();
    private final IReportListModel model = new IReportListModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public DynamicObject getRowData(int row) {
            return rows.get(row - 1);
        }
    };

    public IReportListModel getReportModel() {
        return model;
    }

    /** Host: shows these rows in place of the earlier ones. */
    public void setRows(List<DynamicObject> shown) {
        rows.clear();
        rows.addAll(shown);
    }
}
