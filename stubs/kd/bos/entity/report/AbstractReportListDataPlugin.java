// Stand-in for the Kingdee Cosmic platform: the base of a report's data plug-in, which answers the report's search.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
