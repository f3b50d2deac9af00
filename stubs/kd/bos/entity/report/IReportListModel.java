// Stand-in for the Kingdee Cosmic platform: the rows a report list shows, numbered from 1.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    int getRowCount();

    DynamicObject getRowData(int row);
}
