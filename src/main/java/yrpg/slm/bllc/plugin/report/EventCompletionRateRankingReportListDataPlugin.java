/*
 * Ranks organisations by completion rate for the period chosen in the report filter: executed
 * events counted in that period, divided by planned quantities. Planned quantities come from
 * yrpg_epi and are summed per province and period. Execution counts are built by mapping each
 * execution's actual time to a period number. The two sides are joined per province and period,
 * mapped to organisations via yrpg_hdjclsdyb and summed per organisation. The totals are then
 * turned into a percentage, sorted, optionally filtered by organisation and numbered in order.
 */
package yrpg.slm.bllc.plugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class EventCompletionRateRankingReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Output schema. The rate column is a string because the percent sign is appended before rows
     * are copied out, and positions must match DATATYPES and the resultValue indices.
     */
    private static final String[] FIELDS = new String[]
            {"yrpg_org_name", "yrpg_datetime", "yrpg_completion_rate", "yrpg_grassroots_exp", "yrpg_retail_manager", "yrpg_ranking"};
    private static final DataType[] DATATYPES = new DataType[]
            {DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType, DataType.LongType};

    /**
     * Intermediate schema. Here yrpg_datetime carries a period number string, so it can be matched
     * against the chosen period and against the plan's period number.
     */
    private static final String[] FIELDS1 = new String[]
            {"yrpg_retail_province", "yrpg_eventcode", "yrpg_datetime"};
    private static final DataType[] DATATYPES1 = new DataType[]
            {DataType.LongType, DataType.StringType, DataType.StringType};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // 获取筛选参数
        FilterInfo filter = reportQueryParam.getFilter();

        // 查询期间
        DynamicObject searchDate = filter.getDynamicObject("yrpg_search_date");
        // Without a period there is no filter for either the plan side or the execution side, so
        // the query stops.
        if (searchDate == null) {
            throw new KDBizException("选择期间！");
        }
        Object number = searchDate.get("number");

        QFilter qFilterDateStatusJh = new QFilter("billstatus", QCP.equals, "C");
        QFilter qFilterDateBillTypeField = new QFilter("yrpg_billtypefield.number", QCP.equals, "yrpg_epi_BT");
        QFilter qFilterDateActivityTime = new QFilter("yrpg_activitytime01.number", QCP.equals, number);
        // Plan rows are limited to billstatus C, bill type number yrpg_epi_BT and an activity
        // period equal to the chosen one. The period number is renamed yrpg_datetime so both sides
        // can join on it.
        DataSet dataSetDateJh = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_epi",
                "yrpg_retail_province,yrpg_activitytime01.number as yrpg_datetime,yrpg_collect",
                new QFilter[]{qFilterDateStatusJh,qFilterDateBillTypeField,qFilterDateActivityTime}, null);
        // Produces one planned total per province and period; plan lines of 2 and 2 for province
        // 101 give 4.
        dataSetDateJh = dataSetDateJh
                .groupBy(new String[]{"yrpg_retail_province","yrpg_datetime"})
                .sum("yrpg_collect")
                .finish();

        QFilter qFilterDateStatus = new QFilter("billstatus", QCP.equals, "C");
        // Execution rows are read without a period filter, because their periods are resolved row
        // by row below.
        DataSet dataSetDate1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_execute",
                "yrpg_retail_province,yrpg_plansheet.yrpg_eventcode as yrpg_eventcode,yrpg_plansheet.yrpg_actualtime as yrpg_datetime",
                new QFilter[]{qFilterDateStatus}, null);

        // 构造常量数据
        Collection<Object[]> coll1 = new ArrayList<>();
        RowMeta rowMeta1 = RowMetaFactory.createRowMeta(FIELDS1, DATATYPES1);
        DataSet copy = dataSetDate1.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            Object[] resultValue = new Object[FIELDS1.length];

            resultValue[0] = next.getLong("yrpg_retail_province");
            resultValue[1] = next.get("yrpg_eventcode");
            // 按实际执行日期匹配所属期间
            Date yrpgDatetime = next.getDate("yrpg_datetime");
            // Matches a YXQJ-type period whose range includes the actual time, with both ends
            // inclusive.
            QFilter qFilterCreateDate = new QFilter("begindate", QCP.less_equals, yrpgDatetime);
            QFilter qFilterEndDate = new QFilter("enddate", QCP.large_equals, yrpgDatetime);
            QFilter qFilterDate = new QFilter("periodtype.number", QCP.equals, "YXQJ");
            DataSet dataSetDatePeriod = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                    "number",
                    new QFilter[]{qFilterDate,qFilterCreateDate,qFilterEndDate}, null);
            Iterator<Row> iterator1 = dataSetDatePeriod.iterator();
            // The first match wins. A date with no period gives null, and that row is then dropped
            // by the period filter.
            resultValue[2] = iterator1.hasNext() ? iterator1.next().get("number") : null;
            dataSetDatePeriod.close();

            coll1.add(resultValue);
        }

        CollectionInput inputs1 = new CollectionInput(rowMeta1, coll1);
        DataSet dataSetDate22 = Algo.create(this.getClass().getName()).createDataSet(inputs1);
        // Counts event codes per province and period, then keeps only the chosen period. The count
        // stays in the yrpg_eventcode column.
        dataSetDate22 = dataSetDate22.groupBy(new String[]{"yrpg_retail_province","yrpg_datetime"}).count("yrpg_eventcode").finish();
        dataSetDate22 = dataSetDate22.filter("yrpg_datetime = '" + number + "'");

        // Joining on both province and period keeps provinces that executed events without a
        // matching plan, and their yrpg_collect is null.
        dataSetDate1 = dataSetDate22.leftJoin(dataSetDateJh)
                .on("yrpg_retail_province", "yrpg_retail_province")
                .on("yrpg_datetime", "yrpg_datetime")
                .select(new String[]{"yrpg_retail_province", "yrpg_datetime", "yrpg_eventcode"},
                        new String[]{"yrpg_collect"})
                .finish();

        QFilter qFilterDateStatus2 = new QFilter("status", QCP.equals, "C");
        QFilter qFilterDateEnable = new QFilter("enable", QCP.equals, "1");
        DataSet dataSetDate2 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_hdjclsdyb",
                "yrpg_retail_province,yrpg_bos_adminorgls,yrpg_grassroots_exp,yrpg_retail_manager",
                new QFilter[]{qFilterDateStatus2,qFilterDateEnable}, null);

        // After provinces are mapped to organisations, counts and plan totals are summed
        // separately per organisation and person pair. The rate is therefore computed on totals,
        // not averaged over provinces.
        DataSet dataSetDate = dataSetDate1.leftJoin(dataSetDate2)
                .on("yrpg_retail_province", "yrpg_retail_province")
                .select(new String[]{"yrpg_bos_adminorgls as yrpg_org_name", "yrpg_datetime", "yrpg_eventcode","yrpg_collect"},
                        new String[]{"yrpg_grassroots_exp", "yrpg_retail_manager as yrpg_retail_manager"})
                .finish()
                .groupBy(new String[]{"yrpg_org_name", "yrpg_datetime", "yrpg_grassroots_exp", "yrpg_retail_manager"})
                .sum("yrpg_eventcode")
                .sum("yrpg_collect")
                .finish();

        // A plan total of 0 gives 100 rather than a division by zero. Otherwise the count is cast
        // to double before multiplying, so the division is not integer division: 3 events against
        // a plan of 4 gives round(300.0 / 4, 2) = 75.
        dataSetDate = dataSetDate
                .select(new String[]{"yrpg_org_name", "yrpg_datetime",
                                "case when yrpg_collect = 0 then 100 " +
                                        "when yrpg_collect = null then 100 " +
                                        "else round(cast(yrpg_eventcode as double)*100/yrpg_collect,2) end as yrpg_completion",
                                "yrpg_grassroots_exp", "yrpg_retail_manager as yrpg_retail_manager"})
                .orderBy(new String[]{"yrpg_completion desc"})
                .select(new String[]{"yrpg_org_name", "yrpg_datetime", "concat(case when yrpg_completion = 0 then 0 when yrpg_completion = null then 0 else yrpg_completion end,'%') as yrpg_completion_rate", "yrpg_grassroots_exp", "yrpg_retail_manager"});

        DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_search_org");
        // Filtering after sorting keeps the order, and the ranks below count only the selected
        // organisations.
        if (searchOrg != null && !searchOrg.isEmpty()){
            String qFilterDateOrgName = collectionToString(searchOrg);
            dataSetDate = dataSetDate.filter("yrpg_org_name in (" + qFilterDateOrgName + ") ");
        }

        // 构造常量数据
        Collection<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        DataSet copy11 = dataSetDate.copy();
        // Ranks are consecutive in row order, so equal rates get different ranks.
        Long yrpg_ranking = 1L;
        while (copy11.hasNext()) {
            Row next = copy11.next();
            Object[] resultValue = new Object[FIELDS.length];

            resultValue[0] = next.getLong("yrpg_org_name");
            resultValue[1] = next.get("yrpg_datetime");
            resultValue[2] = next.get("yrpg_completion_rate");
            resultValue[3] = next.getLong("yrpg_grassroots_exp");
            resultValue[4] = next.getLong("yrpg_retail_manager");
            resultValue[5] = yrpg_ranking;
            yrpg_ranking++;

            coll.add(resultValue);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet resultDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs);
        return resultDataSet;
    }

    private String collectionToString(DynamicObjectCollection collection) {
        // Comma-joins the ids for the in-clause, so 5 and 7 give "5,7". Callers must pass a
        // non-empty collection, because an empty one makes substring's end index -1.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : collection) {
            long id = dynamicObject.getLong("id");
            sb.append(id);
            sb.append(",");
        }
        return sb.substring(0,sb.length()-1);
    }
}
