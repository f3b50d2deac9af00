/*
 * Builds a ranking of completed activity execution against plan for one chosen month, with one row
 * per admin org and retail manager. query resolves the org set and the selected period, then works
 * out the period's year and the list of periods from the start of that year up to the chosen one.
 * It left-joins six per-province measures onto the base province rows: monthly plan, yearly
 * executed count, monthly executed count, year-to-date executed count, year-to-date plan and
 * summed activity score. It then collapses the rows by admin org and manager. getResultDataSet
 * turns those totals into three rates and sorts by the monthly rate, while getActScore supplies
 * the weighted questionnaire score for each event code.
 */
package yrpg.slm.bllc.plugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Input;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

//环节推进量环比排行
public class LinkProjectProgressRankOfRetailReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Output columns in the order getResultDataSet fills its Object arrays. DATATYPES is
     * index-aligned with this array, so adding or moving a column means changing both arrays and
     * the array indexes together.
     */
    private static final String[] FIELDS = new String[]{"yrpg_org", "yrpg_user", "yrpg_int_0", "yrpg_int_1", "yrpg_int_2", "yrpg_decimal_0", "yrpg_decimal_1", "yrpg_decimal_2"};
    private static final DataType[] DATATYPES = new DataType[]{DataType.LongType, DataType.LongType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_search_org");
        DynamicObject searchDate = filter.getDynamicObject("yrpg_search_date");

        // The month is mandatory because every later query is bounded either by this period or by
        // its year.
        if (searchDate == null) {
            throw new KDBizException("请选择月份！");
        }

        Set<Long> orgSet = new HashSet<>();
        // Chosen orgs contribute their own ids. The fallback branch takes every enabled base
        // record in status C and reads its yrpg_bos_adminorg value by position, since that is the
        // only selected field.
        if (searchOrg != null) {
            searchOrg.stream().forEach(org -> {
                orgSet.add(org.getLong("id"));
            });
        } else {
            DynamicObjectCollection queryOrg = QueryServiceHelper.query("yrpg_hdjclsdyb", "yrpg_bos_adminorg", new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
            queryOrg.stream().forEach(org -> {
                orgSet.add(Long.parseLong(org.get(0).toString()));
            });
        }

        //基期
        DataSet dataSet01 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "periodyear,periodnumber,begindate,enddate",
                new QFilter[]{new QFilter("id", "=", searchDate.getPkValue()), new QFilter("periodtype.number", "=", "YXQJ")}, null);

        // The first row is read without a hasNext check, so the selected period must be of type
        // YXQJ for this lookup to return a row.
        Iterator<Row> iterator = dataSet01.iterator();
        Row next = iterator.next();
        int periodYear = next.getInteger("periodyear");
        int periodMonth = next.getInteger("periodnumber");
        Date beginDate = next.getDate("begindate");//基期开始时间
        Date endDate = next.getDate("enddate");//基期结束时间
        dataSet01.close();

        //当前年份的基期id
        DataSet dataSet02 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id",
                new QFilter[]{new QFilter("periodtype.number", "=", "YXQJ"), new QFilter("periodyear", "=", periodYear), new QFilter("periodnumber", "<=", periodMonth)}, "periodnumber");
        // The query is ordered by periodnumber, so the list runs from the first period of the year
        // up to and including the selected one; for example, period 4 yields the ids of periods 1
        // to 4. Later code uses its first and last entries as the year-to-date window and the
        // whole list for the yearly plan.
        List<Long> periodYearList = new ArrayList<>();
        for (Row row : dataSet02) {
            periodYearList.add(row.getLong("id"));
        }
        //基础行政组织
        DataSet tmpDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_hdjclsdyb", "yrpg_retail_province as org,yrpg_bos_adminorgls,yrpg_retail_manager",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("yrpg_bos_adminorg", "in", orgSet)}, null);
        //获取实例-筛选本月
        DataSet dataSet3 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_epi", "yrpg_retail_province as org,yrpg_plansheet.yrpg_session",
                new QFilter[]{new QFilter("yrpg_activitytime01", "=", searchDate.getPkValue())}, null);
        // Sums planned sessions per province for the selected period only. A province with no plan
        // gets no row here and ends up null after the left join.
        dataSet3 = dataSet3.groupBy(new String[]{"org"}).sum("yrpg_plansheet.yrpg_session", "yrpg_collect_month").finish();//本月场次数
        // Each left join keeps every base row and adds one measure. The select list grows by one
        // column per step, so every later select must repeat all earlier columns or they are
        // dropped.
        tmpDataSet = tmpDataSet.leftJoin(dataSet3).on("org", "org").select(new String[]{"org", "yrpg_bos_adminorgls", "yrpg_retail_manager", "yrpg_collect_month"}).finish();

        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
        // these are January 1 of the period's year and January 1 of the next year, used as a
        // half-open yearly range.
        Date startYear = new Date(periodYear - 1900, 0, 1);
        Date endYear = new Date(periodYear - 1900 + 1, 0, 1);

        //执行工单
        DataSet dataSet4 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_execute", "yrpg_retail_province as org",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", startYear), new QFilter("yrpg_plansheet.yrpg_actualtime", "<", endYear)}, null);

        // Counts completed execution orders per province whose actual time falls in that calendar
        // year.
        dataSet4 = dataSet4.groupBy(new String[]{"org"}).count("yrpg_int_1").finish();//本年度累计执行场次数
        tmpDataSet = tmpDataSet.leftJoin(dataSet4).on("org", "org").select(new String[]{"org", "yrpg_bos_adminorgls", "yrpg_retail_manager", "yrpg_collect_month", "yrpg_int_1"}).finish();

        //月份执行
        DataSet dataSet5 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_execute", "yrpg_retail_province as org",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", beginDate), new QFilter("yrpg_plansheet.yrpg_actualtime", "<=", endDate)}, null);
        // The same count, bounded by the selected period with both ends inclusive.
        dataSet5 = dataSet5.groupBy(new String[]{"org"}).count("yrpg_int_2").finish();//本月累计执行场次数
        tmpDataSet = tmpDataSet.leftJoin(dataSet5).on("org", "org").select(new String[]{"org", "yrpg_bos_adminorgls", "yrpg_retail_manager", "yrpg_collect_month", "yrpg_int_1", "yrpg_int_2"}).finish();

        //时间序列执行率 ，包含了当前月份
        Long startPeriodId = periodYearList.get(0);
        // The window starts at the begin date of the year's first period and ends at the end date
        // of the selected period. If either period cannot be reloaded, that bound falls back to
        // the current time.
        Date startPeriod = new Date();
        DataSet dataSet9 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "periodyear,periodnumber,begindate,enddate", new QFilter[]{new QFilter("id", "=", startPeriodId)}, null);
        Iterator<Row> iterator1 = dataSet9.iterator();
        if (iterator1.hasNext()) {
            Row row = iterator1.next();
            startPeriod = row.getDate("begindate");
        }
        dataSet9.close();
        Long endPeriodId = periodYearList.get(periodYearList.size() - 1);
        Date endPeriod = new Date();
        DataSet dataSet10 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "periodyear,periodnumber,begindate,enddate",
                new QFilter[]{new QFilter("id", "=", endPeriodId)}, null);
        Iterator<Row> iterator2 = dataSet10.iterator();
        if (iterator2.hasNext()) {
            Row row = iterator2.next();
            endPeriod = row.getDate("enddate");
        }
        dataSet10.close();
        DataSet dataSet6 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_execute", "yrpg_retail_province as org",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", startPeriod), new QFilter("yrpg_plansheet.yrpg_actualtime", "<=", endPeriod)}, null);
        // Completed orders from the start of the year's first period through the end of the
        // selected period, giving the year-to-date executed count per province.
        dataSet6 = dataSet6.groupBy(new String[]{"org"}).count("yrpg_int_seqrate").finish();//窗口期工单数
        tmpDataSet = tmpDataSet.leftJoin(dataSet6).on("org", "org").select(new String[]{"org", "yrpg_bos_adminorgls", "yrpg_retail_manager", "yrpg_collect_month", "yrpg_int_1", "yrpg_int_2", "yrpg_int_seqrate"}).finish();

        //当年计划场次数
        DataSet dataSet7 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_epi", "yrpg_retail_province as org,yrpg_plansheet.yrpg_session",
                new QFilter[]{new QFilter("yrpg_activitytime01", "in", periodYearList)}, null);
        // Year-to-date planned sessions: plans attached to any period in periodYearList, summed
        // per province.
        dataSet7 = dataSet7.groupBy(new String[]{"org"}).sum("yrpg_plansheet.yrpg_session", "yrpg_collect_year").finish();
        tmpDataSet = tmpDataSet.leftJoin(dataSet7).on("org", "org").select(new String[]{"org", "yrpg_bos_adminorgls", "yrpg_retail_manager", "yrpg_collect_month", "yrpg_int_1", "yrpg_int_2", "yrpg_int_seqrate", "yrpg_collect_year"}).finish();

        //活动评分
        DataSet dataSet8 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_execute", "yrpg_retail_province as org,yrpg_plansheet.yrpg_eventcode",
                new QFilter[]{new QFilter("billstatus", "=", "C"),
                        new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", beginDate),
                        new QFilter("yrpg_plansheet.yrpg_actualtime", "<=", endDate)}, null);

        DataSet tmpDs8 = getActScore();

        // Each completed order of the month picks up the weighted score of its event code, matched
        // against yrpg_epinum. An order whose event has no score row gets no score value from the
        // join.
        DataSet tmpDataSet2 = dataSet8.leftJoin(tmpDs8).on("yrpg_plansheet.yrpg_eventcode", "yrpg_epinum").select(new String[]{"org", "score"}).finish();
        tmpDataSet2 = tmpDataSet2.groupBy(new String[]{"org"}).sum("score").finish();
        tmpDataSet = tmpDataSet.leftJoin(tmpDataSet2).on("org", "org").select(new String[]{"org", "yrpg_bos_adminorgls", "yrpg_retail_manager", "yrpg_collect_month", "yrpg_int_1", "yrpg_int_2", "yrpg_int_seqrate", "yrpg_collect_year", "score"}).finish();

        //合计
        tmpDataSet = tmpDataSet.groupBy(new String[]{"yrpg_bos_adminorgls",
                "yrpg_retail_manager"}).sum("yrpg_collect_month").sum("yrpg_int_1").sum("yrpg_int_2").sum("yrpg_int_seqrate").sum("yrpg_collect_year").sum("score").finish();

        // The grouping just above collapses rows by admin org and manager, so several provinces
        // under the same pair add together and the rates are computed on those totals.
        DataSet resultDataSet = getResultDataSet(tmpDataSet.copy());

        return resultDataSet;
    }

    /**
     * Converts each grouped row into the eight FIELDS values and computes three percentages at
     * scale 10 with half-up rounding. It returns an in-memory DataSet sorted by the monthly
     * completion rate, highest first.
     */
    DataSet getResultDataSet(DataSet dataSet) {
        Collection<Object[]> coll = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] resultValue = new Object[FIELDS.length];
            resultValue[0] = row.getLong("yrpg_bos_adminorgls");
            resultValue[1] = row.get("yrpg_retail_manager");
            resultValue[2] = row.getInteger("yrpg_collect_month");
            resultValue[3] = row.getInteger("yrpg_int_1");
            resultValue[4] = row.getInteger("yrpg_int_2");

            // Monthly completion rate: 0 when nothing was executed this month, 100 when orders
            // were executed with no plan, otherwise 100 times executed over planned. For example,
            // 3 executed against 4 planned gives 0.7500000000, times 100 = 75.
            if (row.getInteger("yrpg_int_2") == null || row.getInteger("yrpg_int_2").equals(0)) {
                resultValue[5] = BigDecimal.valueOf(0);
            } else {
                if (row.getInteger("yrpg_collect_month") == null || row.getInteger("yrpg_collect_month").equals(0)) {
                    resultValue[5] = BigDecimal.valueOf(100);
                } else {
                    resultValue[5] = BigDecimal.valueOf(100).multiply(BigDecimal.valueOf(row.getInteger("yrpg_int_2")).divide(BigDecimal.valueOf(row.getInteger("yrpg_collect_month")), 10, BigDecimal.ROUND_HALF_UP));
                }
            }

            // The year-to-date rate follows the same rules, using the window count over the
            // year-to-date plan; for example, 9 over 12 gives 75.
            if (row.getInteger("yrpg_int_seqrate") == null || row.getInteger("yrpg_int_seqrate").equals(0)) {
                resultValue[6] = BigDecimal.valueOf(0);
            } else {
                if (row.getInteger("yrpg_collect_year") == null || row.getInteger("yrpg_collect_year").equals(0)) {
                    resultValue[6] = BigDecimal.valueOf(100);
                } else {
                    resultValue[6] = BigDecimal.valueOf(100).multiply(BigDecimal.valueOf(row.getInteger("yrpg_int_seqrate")).divide(BigDecimal.valueOf(row.getInteger("yrpg_collect_year")), 10, BigDecimal.ROUND_HALF_UP));
                }
            }

            // Average activity score per executed order this month. A null score gives 0, and a
            // score with a null or zero monthly count gives 100. Otherwise the score is divided by
            // the count; for example, 172 over 2 orders gives 86.
            if (row.getBigDecimal("score") == null || row.getBigDecimal("score").equals(0)) {
                resultValue[7] = BigDecimal.valueOf(0);
            } else {
                if (row.getInteger("yrpg_int_2") == null || row.getInteger("yrpg_int_2").equals(0)) {
                    resultValue[7] = BigDecimal.valueOf(100);
                } else {
                    resultValue[7] = row.getBigDecimal("score").divide(BigDecimal.valueOf(row.getInteger("yrpg_int_2")), 10, BigDecimal.ROUND_HALF_UP);
                }
            }
            coll.add(resultValue);
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The rows are sorted by yrpg_decimal_0, the monthly completion rate, in descending order.
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs}).orderBy(new String[]{"yrpg_decimal_0 desc"});
    }

    //活动评分
    private DataSet getActScore() {
        // Reads every questionnaire score row with no filter, then groups by event number and
        // type. In the result, the yrpg_type column holds the row count and yrpg_score holds the
        // summed score.
        DataSet dataSetDateScore = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_questionnaire_score",
                "yrpg_epinum,yrpg_type,yrpg_score", null, null);
        dataSetDateScore = dataSetDateScore.groupBy(new String[]{"yrpg_epinum", "yrpg_type as type"})
                .count("yrpg_type")
                .sum("yrpg_score")
                .finish();
        // Drops type D entirely and keeps type A only when it has at least two responses; all
        // other types pass.
        dataSetDateScore = dataSetDateScore.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String type = row.get("type").toString();
                Long typeCount = row.getLong("yrpg_type");
                return ((!type.equals("D") && !type.equals("A")) || (type.equals("A") && typeCount >= 2));
            }
        });

        // Each type's average is weighted, A and C by 0.3 and B by 0.4, and the weighted parts are
        // summed per event. A type outside A, B and C matches no branch and yields a null score.
        // Example: A scores of 80 and 90 give 0.3*170/2 = 25.5, one B of 100 gives 40 and one C of
        // 70 gives 21, for a total of 86.5.
        dataSetDateScore = dataSetDateScore.select(new String[]{"yrpg_epinum", "case when type = 'A' then 0.3*yrpg_score/yrpg_type when type = 'B' then 0.4*yrpg_score/yrpg_type when type = 'C' then 0.3*yrpg_score/yrpg_type END as score"}).groupBy(new String[]{"yrpg_epinum"}).sum("score").finish();
        return dataSetDateScore;
    }
}
