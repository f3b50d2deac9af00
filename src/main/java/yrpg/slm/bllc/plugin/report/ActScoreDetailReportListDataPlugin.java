/*
 * Builds the rows of an activity score detail report from completed execution bills and
 * questionnaire scores. query turns the chosen organizations, period and customer number into
 * filters and reads execution records with bill status C. It then joins them step by step with
 * comma-joined doctor and officer names, the grassroots and retail manager mapping for the
 * record's org, and the matching period. Next come four per-type questionnaire averages (A to D)
 * and two weighted composite scores. getResultDataSet copies each joined row into a fixed
 * 20-column layout given by FIELDS and DATATYPES. The private score helpers each aggregate the
 * questionnaire table by event code so that query can left-join their results.
 */
package yrpg.slm.bllc.plugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 活动得分明细报表
 */
public class ActScoreDetailReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Output column keys of the report. Position i must match DATATYPES[i] and the resultValue[i]
     * slot filled in getResultDataSet, so a column is added or moved in all three places together.
     */
    private final static String[] FIELDS = {"yrpg_eventcode", "yrpg_eventname", "yrpg_org", "yrpg_actualtime",
            "yrpg_customernumber", "yrpg_linkagename", "yrpg_doorkeeperdata", "yrpg_storename",
            "yrpg_period","yrpg_doctors_name", "yrpg_officers_name", "yrpg_representative", "yrpg_grassroots_exp",
            "yrpg_retail_manager", "yrpg_score_customer", "yrpg_score_shopowner", "yrpg_score_base",
            "yrpg_score_retail", "yrpg_base_score", "yrpg_retail_score"};

    /**
     * Column types in FIELDS order: references such as org, customer, store, period and
     * representative are carried as Long ids, and the six score columns are BigDecimal; the array
     * length must stay equal to FIELDS (20).
     */
    private final static DataType[] DATATYPES = {DataType.StringType, DataType.StringType, DataType.LongType,
            DataType.DateType, DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType,
            DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType,
            DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    /**
     * Builds the report data by chaining joins on yrpg_plansheet.yrpg_eventcode. Each join's
     * select lists every column to keep, so a column missing from one select is gone for all later
     * steps.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
        // All three search fields are optional; each one that is null leaves its QFilter null in
        // the filter arrays below.
        FilterInfo filter = reportQueryParam.getFilter();
        //组织范围,期间,门店
        DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_search_org");
        // Period is a single selected bd_period record; only its primary key is used, to look up
        // its date range.
        DynamicObject searchDate = filter.getDynamicObject("yrpg_search_date");
        // Only the primary key of the selected customer is used, compared against the plan sheet's
        // customer number.
        DynamicObject searchNumber = filter.getDynamicObject("yrpg_search_number");

        //按组织过滤
        QFilter filterOrg = null;
        // Without selected organizations, filterOrg stays null and the queries are not limited by
        // org.
        if (searchOrg != null) {
            // A set, so an organization picked twice yields a single id in the "in" list.
            Set<Long> orgSet = new HashSet<>();
            for (DynamicObject org : searchOrg) {
                orgSet.add(org.getLong("id"));
            }
            // Matches the execution bill's org field against the selected ids, e.g. picking orgs
            // 101 and 102 builds org in (101, 102).
            filterOrg = new QFilter("org", "in", orgSet);
        }

        // Stays null when no period is chosen, so the execution queries then cover all dates.
        QFilter filterPeriod = null;
        // The period itself holds no dates on the bills, so its begin and end dates are read from
        // bd_period (type number YXQJ) and turned into a range on the plan sheet's actual time.
        if (searchDate != null) {

            //期间转换
            //查询开始和结束日期
            DataSet dataSetPeriod = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_period", "periodyear,periodnumber,begindate,enddate",
                    new QFilter[]{new QFilter("id", QCP.equals, searchDate.getPkValue()),
                            new QFilter("periodtype.number", QCP.equals, "YXQJ")}, null);
            //期间开始和结束日期
            Iterator<Row> iterator = dataSetPeriod.iterator();
            // The lookup is by primary key, so only the first row is read.
            Row queryPeriod = iterator.next();
            // Begin and end dates of the chosen period form the inclusive bounds applied below.
            Date beginDate = queryPeriod.getDate("begindate");
            Date endDate = queryPeriod.getDate("enddate");
            // The dates have already been copied out, so the dataset is closed here.
            dataSetPeriod.close();
            // large_equals is greater-or-equal and less_equals is less-or-equal, so a record whose
            // actual time equals the begin or end date is still kept.
            QFilter filterBeginDate = new QFilter("yrpg_plansheet.yrpg_actualtime", QCP.large_equals, beginDate);
            QFilter filterEndDate = new QFilter("yrpg_plansheet.yrpg_actualtime", QCP.less_equals,endDate);
            // Both bounds combined into one filter placed in the same array slot as the other
            // optional filters.
            filterPeriod = filterBeginDate.and(filterEndDate);
        }

        // Stays null when no customer is chosen.
        QFilter filterNumber = null;
        // Only a selected customer adds an equality filter on the plan sheet customer number.
        if(searchNumber != null){
            // getPkValue gives the customer's id, which is compared directly with the plan sheet's
            // customer number field.
            filterNumber = new QFilter("yrpg_plansheet.yrpg_customernumber", QCP.equals,searchNumber.getPkValue());
        }

        //基础数据
        DataSet dataSet0 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_execute", "yrpg_plansheet.yrpg_eventcode,yrpg_plansheet.yrpg_eventname," +
                        "yrpg_retail_province as org,yrpg_plansheet.yrpg_actualtime,yrpg_plansheet.yrpg_customernumber," +
                        "yrpg_plansheet.yrpg_customernumber.name,yrpg_plansheet.yrpg_doorkeeperdata," +
                        "yrpg_plansheet.yrpg_doorkeeperdata.name,yrpg_plansheet.yrpg_representative",
                new QFilter[]{filterOrg, filterPeriod,filterNumber, new QFilter("billstatus", QCP.equals, "C")}, null);

        //医生字段
        DataSet dataSet01 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_execute", "yrpg_plansheet.yrpg_eventcode,yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                new QFilter[]{filterOrg, filterPeriod,filterNumber, new QFilter("billstatus", QCP.equals, "C")}, null)
                .groupBy(new String[]{"yrpg_plansheet.yrpg_eventcode"})
                .groupConcat("yrpg_plansheet.yrpg_doctors.fbasedataid.name", null, ",")
                .finish();
        // The doctor query above groups by event code and groupConcat joins every doctor name for
        // that code with commas, giving one row per code. This left join therefore adds the name
        // string without multiplying base rows, and records without doctor rows keep a null value.
        DataSet tmpDataSet = dataSet0.leftJoin(dataSet01)
                .on("yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventcode").
                        select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                                "org", "yrpg_plansheet.yrpg_actualtime",
                                "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                                "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                                "yrpg_plansheet.yrpg_doctors.fbasedataid.name","yrpg_plansheet.yrpg_representative"}).finish();


        //执行人字段
        DataSet dataSet02 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_execute", "yrpg_plansheet.yrpg_eventcode,yrpg_plansheet.yrpg_officers.fbasedataid.name",
                new QFilter[]{filterOrg, filterPeriod,filterNumber, new QFilter("billstatus", QCP.equals, "C")}, null)
                .groupBy(new String[]{"yrpg_plansheet.yrpg_eventcode"})
                .groupConcat("yrpg_plansheet.yrpg_officers.fbasedataid.name", null, ",")
                .finish();
        // Same pattern for officers: names are comma-joined per event code, and the left join
        // keeps every row built so far, adding the officer string next to the doctor string.
        tmpDataSet = tmpDataSet.leftJoin(dataSet02)
                .on("yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventcode").
                        select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                                "org", "yrpg_plansheet.yrpg_actualtime",
                                "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                                "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                                "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                                "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                                "yrpg_plansheet.yrpg_representative"}).finish();


        //基层经历,零售主管
        DataSet dataSet03 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_hdjclsdyb", "yrpg_bos_adminorgls,yrpg_grassroots_exp,yrpg_retail_manager",
                new QFilter[]{new QFilter("enable", QCP.equals, "1")}, null);
        // Adds grassroots experience and retail manager by matching org (the retail province
        // alias) to yrpg_bos_adminorgls of enabled mapping rows. Each matching mapping row yields
        // one output row, and orgs without a mapping keep nulls.
        tmpDataSet = tmpDataSet.leftJoin(dataSet03).on("org", "yrpg_bos_adminorgls").
                select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager"}).finish();


        //按实际时间匹配所属期间
        DataSet tmpDataSet03 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_period", "id,begindate,enddate", new QFilter[]{
                        new QFilter("periodtype.number", QCP.equals, "YXQJ"),
                        new QFilter("isadjustperiod", QCP.equals, '0')
                }, null);
        //常量列连接,得到每条记录与所有期间的组合
        tmpDataSet = tmpDataSet.copy().addField("0", "yrpg_periodtmp")
                .join(tmpDataSet03.addField("0", "yrpg_periodtmp")).on("yrpg_periodtmp", "yrpg_periodtmp")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "id yrpg_period","begindate","enddate",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager"}).finish();
        // The constant yrpg_periodtmp column joined above pairs every record with every
        // non-adjustment YXQJ period. This where keeps only pairs whose begin and end dates
        // enclose the actual time, giving each record its period id. For example, a record dated
        // inside the second period keeps only that pairing, and a record inside no period drops
        // out. The per-type questionnaire averages A to D are left-joined after this on event code
        // = yrpg_epinum.
        tmpDataSet = tmpDataSet.where("begindate <= yrpg_plansheet.yrpg_actualtime AND " +
                "yrpg_plansheet.yrpg_actualtime <=enddate").
                select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_period",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager"});



        //填写顾客
        tmpDataSet = tmpDataSet.leftJoin(getScoreCustomer())
                .on("yrpg_plansheet.yrpg_eventcode", "yrpg_epinum")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_period",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager",
                        "yrpg_score_A"
                }).finish();


        //店主
        tmpDataSet = tmpDataSet.leftJoin(getScoreShopowner())
                .on("yrpg_plansheet.yrpg_eventcode", "yrpg_epinum")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_period",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager",
                        "yrpg_score_A","yrpg_score_B"
                }).finish();


        //基层
        tmpDataSet = tmpDataSet.leftJoin(getScoreBase())
                .on("yrpg_plansheet.yrpg_eventcode", "yrpg_epinum")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_period",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager",
                        "yrpg_score_A","yrpg_score_B","yrpg_score_C"
                }).finish();

        //零售
        tmpDataSet = tmpDataSet.leftJoin(getScoreRetail())
                .on("yrpg_plansheet.yrpg_eventcode", "yrpg_epinum")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_period",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager",
                        "yrpg_score_A","yrpg_score_B","yrpg_score_C",
                        "yrpg_score_D",

                }).finish();



        //活动基层得分
        DataSet baseActScore = getBaseActScore();
        // tmpDataSet is copied so it can still be joined at the next step after this side pipeline
        // reads it. Each row gets the event's weighted base score from getBaseActScore, renamed
        // basescore.
        DataSet tmpDataSet01 = tmpDataSet.copy().leftJoin(baseActScore).on("yrpg_plansheet.yrpg_eventcode","yrpg_epinum")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode",
                        "score basescore"}).finish();
        // Grouping gives one row per event code, so the join below cannot multiply rows. The sum
        // adds the score once for each row with that code, e.g. a single row with score 12.5 gives
        // 12.5.
        tmpDataSet01 = tmpDataSet01.groupBy(new String[]{"yrpg_plansheet.yrpg_eventcode"}).sum("basescore").finish();
        // Attaches basescore to every row of its event code, or null when the event has no
        // weighted base score.
        tmpDataSet = tmpDataSet.leftJoin(tmpDataSet01).on("yrpg_plansheet.yrpg_eventcode",
                "yrpg_plansheet.yrpg_eventcode")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_period",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager",
                        "yrpg_score_A","yrpg_score_B","yrpg_score_C",
                        "yrpg_score_D","basescore"

                }).finish();

        //活动零售得分
        DataSet retailActScore = getRetailActScore();
        // Same copy-join pattern as the base score, using the weighted retail score from
        // getRetailActScore renamed retailscore.
        DataSet tmpDataSet02 = tmpDataSet.copy().leftJoin(retailActScore).on("yrpg_plansheet.yrpg_eventcode","yrpg_epinum")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode",
                        "score retailscore"}).finish();
        // One row per event code, summing retailscore over the rows of that code, as for
        // basescore.
        tmpDataSet02 = tmpDataSet02.groupBy(new String[]{"yrpg_plansheet.yrpg_eventcode"}).sum("retailscore").finish();
        // Attaches retailscore by event code, giving the final 19 source columns read by
        // getResultDataSet.
        tmpDataSet = tmpDataSet.leftJoin(tmpDataSet02).on("yrpg_plansheet.yrpg_eventcode",
                "yrpg_plansheet.yrpg_eventcode")
                .select(new String[]{"yrpg_plansheet.yrpg_eventcode", "yrpg_plansheet.yrpg_eventname",
                        "org", "yrpg_plansheet.yrpg_actualtime",
                        "yrpg_plansheet.yrpg_customernumber", "yrpg_plansheet.yrpg_customernumber.name",
                        "yrpg_plansheet.yrpg_doorkeeperdata", "yrpg_plansheet.yrpg_doorkeeperdata.name",
                        "yrpg_period",
                        "yrpg_plansheet.yrpg_doctors.fbasedataid.name",
                        "yrpg_plansheet.yrpg_officers.fbasedataid.name",
                        "yrpg_plansheet.yrpg_representative",
                        "yrpg_grassroots_exp","yrpg_retail_manager",
                        "yrpg_score_A","yrpg_score_B","yrpg_score_C",
                        "yrpg_score_D","basescore","retailscore"

                }).finish();
        // A copy is passed so the row iteration inside getResultDataSet works on its own instance.
        return getResultDataSet(tmpDataSet.copy());
    }


    /**
     * Converts the joined dataset into an in-memory dataset whose column names and types come from
     * FIELDS and DATATYPES, renaming the plan-sheet paths to report keys on the way.
     */
    DataSet getResultDataSet(DataSet dataSet) {

        // Collects one Object[] per source row and is later wrapped as the input of the new
        // dataset.
        Collection<Object[]> coll = new ArrayList<>();
        // Walks every row once; the output keeps the same row count and order.
        for (Row row : dataSet) {
            // Slots are filled by position, so index i is written to column FIELDS[i].
            Object[] resultValue = new Object[FIELDS.length];
            resultValue[0] = row.get("yrpg_plansheet.yrpg_eventcode");
            resultValue[1] = row.get("yrpg_plansheet.yrpg_eventname");
            resultValue[2] = row.get("org");
            resultValue[3] = row.get("yrpg_plansheet.yrpg_actualtime");
            resultValue[4] = row.get("yrpg_plansheet.yrpg_customernumber");
            // The customer's name goes to column yrpg_linkagename.
            resultValue[5] = row.get("yrpg_plansheet.yrpg_customernumber.name");
            resultValue[6] = row.get("yrpg_plansheet.yrpg_doorkeeperdata");
            // The doorkeeper record's name goes to column yrpg_storename.
            resultValue[7] = row.get("yrpg_plansheet.yrpg_doorkeeperdata.name");
            // Period id chosen by the date-range match in query.
            resultValue[8] = row.get("yrpg_period");
            // A doctor string equal to the text "null" is shown as a single space; any other
            // value, including a comma-joined list such as "Li,Wang", is copied as is.
            if (row.get("yrpg_plansheet.yrpg_doctors.fbasedataid.name").equals("null")) {
                resultValue[9] = " ";
            } else {
                resultValue[9] = row.get("yrpg_plansheet.yrpg_doctors.fbasedataid.name");
            }

            // Same substitution for the officer string: the text "null" becomes a single space.
            if (row.get("yrpg_plansheet.yrpg_officers.fbasedataid.name").equals("null")) {
                resultValue[10] = " ";
            } else {
                resultValue[10] = row.get("yrpg_plansheet.yrpg_officers.fbasedataid.name");
            }
            resultValue[11] = row.get("yrpg_plansheet.yrpg_representative");//代表

            resultValue[12] = row.get("yrpg_grassroots_exp");//基层经验
            resultValue[13] = row.get("yrpg_retail_manager");//零售
            // Average type-A (customer) score, null when the event has fewer than two A responses
            // or none.
            resultValue[14] = row.getBigDecimal("yrpg_score_A");//顾客
            resultValue[15] = row.getBigDecimal("yrpg_score_B");//店主
            resultValue[16] = row.getBigDecimal("yrpg_score_C");//基层
            resultValue[17] = row.getBigDecimal("yrpg_score_D");//零售
            // Weighted base score summed in query, placed in column yrpg_base_score.
            resultValue[18] = row.getBigDecimal("basescore");//基层
            // Weighted retail score summed in query, placed in column yrpg_retail_score.
            resultValue[19] = row.getBigDecimal("retailscore");//零售


            coll.add(resultValue);
        }

        // Column metadata is built from the two parallel arrays, so each value in resultValue must
        // fit the type at the same index.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // Creates a new dataset from the collected arrays under this class name, which is what the
        // report receives.
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    //顾客
    private DataSet getScoreCustomer() {
        // Reads type-A questionnaire scores and groups them per event number, keeping the response
        // count as yrpg_cnt and the score total as yrpg_score_A.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_questionnaire_score", "yrpg_epinum,yrpg_score yrpg_score_A",
                new QFilter[]{new QFilter("yrpg_type", QCP.equals, 'A')}, null)
                .groupBy(new String[]{"yrpg_epinum"}).count("yrpg_cnt").sum("yrpg_score_A").finish();//顾客类型,获取计数,总分
        dataSet = dataSet.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // Only events with at least two type-A responses stay; an event with one response
                // drops out, so the later left join leaves its yrpg_score_A null.
                return row.getLong("yrpg_cnt") >= 2;
            }
        });//A 计数小于2的过滤
        // 1.0* makes the division decimal, e.g. scores 80 and 90 give 170/2 = 85.0. Each event
        // already has one row, so the second grouping's sum equals that average.
        dataSet = dataSet.select(new String[]{"yrpg_epinum", "1.0*yrpg_score_A/yrpg_cnt yrpg_score_A"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("yrpg_score_A").finish();//顾客得分
        return dataSet;
    }

    //店主
    private DataSet getScoreShopowner() {
        // Type-B (shopowner) scores per event: count and total, with no minimum count, so a single
        // response is enough.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_questionnaire_score", "yrpg_epinum,yrpg_score yrpg_score_B",
                new QFilter[]{new QFilter("yrpg_type", QCP.equals, 'B')}, null)
                .groupBy(new String[]{"yrpg_epinum"}).count("yrpg_cnt").sum("yrpg_score_B").finish();//类型=B,获取计数,总分
        // Average B score per event, e.g. one response of 70 gives 70.0.
        dataSet = dataSet.select(new String[]{"yrpg_epinum", "1.0*yrpg_score_B/yrpg_cnt yrpg_score_B"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("yrpg_score_B").finish();//店主得分
        return dataSet;
    }

    //基层
    private DataSet getScoreBase() {
        // Type-C (grassroots) scores per event: count and total, with no minimum count.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_questionnaire_score", "yrpg_epinum,yrpg_score yrpg_score_C",
                new QFilter[]{new QFilter("yrpg_type", QCP.equals, 'C')}, null)
                .groupBy(new String[]{"yrpg_epinum"}).count("yrpg_cnt").sum("yrpg_score_C").finish();//类型=C,获取计数,总分
        // Average C score per event as total divided by count in decimal arithmetic.
        dataSet = dataSet.select(new String[]{"yrpg_epinum", "1.0*yrpg_score_C/yrpg_cnt yrpg_score_C"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("yrpg_score_C").finish();//基层得分
        return dataSet;
    }

    //零售基础
    private DataSet getScoreRetail() {
        // Type-D (retail) scores per event: count and total, with no minimum count.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_questionnaire_score", "yrpg_epinum,yrpg_score yrpg_score_D",
                new QFilter[]{new QFilter("yrpg_type", QCP.equals, 'D')}, null)
                .groupBy(new String[]{"yrpg_epinum"}).count("yrpg_cnt").sum("yrpg_score_D").finish();//类型=D,获取计数,总分
        // Average D score per event as total divided by count in decimal arithmetic.
        dataSet = dataSet.select(new String[]{"yrpg_epinum", "1.0*yrpg_score_D/yrpg_cnt yrpg_score_D"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("yrpg_score_D").finish();//零售得分
        return dataSet;
    }

    //基层活动得分
    private DataSet getBaseActScore() {
        //查询问卷得分
        DataSet dataSetDateScore = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_questionnaire_score",
                "yrpg_epinum,yrpg_type,yrpg_score", null, null);

        //按活动和类型计数并累加得分
        dataSetDateScore = dataSetDateScore.groupBy(new String[]{"yrpg_epinum", "yrpg_type as type"})
                .count("yrpg_type")
                .sum("yrpg_score")
                .finish();

        // After grouping, the key column is named type and the count column reuses the name
        // yrpg_type, so yrpg_type holds the number of responses of that type.
        dataSetDateScore = dataSetDateScore.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // The group key is read as a string so it can be compared with the type letters.
                String type = row.get("type").toString();
                // Despite its name, this is the response count from count("yrpg_type").
                Long typeCount = row.getLong("yrpg_type");
                // Type C is dropped entirely and type A is kept only with two or more responses;
                // every other type passes. For example, one A response is removed, while three A
                // responses (count 3) stay.
                return (!type.equals("C") && !type.equals("A")) || (type.equals("A") && typeCount >= 2);
            }
        });
        // Each kept type's average is weighted: A by 0.3, B by 0.4 and D by 0.3. These are then
        // summed per event. For example, A total 170 over 2 gives 25.5 and B total 70 over 1 gives
        // 28.0, for a score of 53.5.
        dataSetDateScore = dataSetDateScore.select(new String[]{"yrpg_epinum",
                "case when type = 'A' then 0.3*yrpg_score/yrpg_type when type = 'B' then " +
                        "0.4*yrpg_score/yrpg_type when type = 'D' then 0.3*yrpg_score/yrpg_type END as score"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("score").finish();
        // One row per event number with its weighted base score, joined in query on yrpg_epinum.
        return dataSetDateScore;
    }

    //零售活动得分
    private DataSet getRetailActScore() {
        //查询问卷得分
        DataSet dataSetDateScore = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_questionnaire_score",
                "yrpg_epinum,yrpg_type,yrpg_score", null, null);

        //按活动和类型计数并累加得分
        dataSetDateScore = dataSetDateScore.groupBy(new String[]{"yrpg_epinum", "yrpg_type as type"})
                .count("yrpg_type")
                .sum("yrpg_score")
                .finish();

        // Same grouping as the base score: the count of responses per event and type lands in the
        // column named yrpg_type.
        dataSetDateScore = dataSetDateScore.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // Group key letter as a string.
                String type = row.get("type").toString();
                // Response count for this event and type.
                Long typeCount = row.getLong("yrpg_type");
                // Type D is dropped entirely and type A needs at least two responses; all other
                // types pass.
                return (!type.equals("D") && !type.equals("A")) || (type.equals("A") && typeCount >= 2);
            }
        });
        // Weights: A by 0.3, B by 0.4 and C by 0.3, summed per event. For example, A 2 responses
        // totalling 160, B one of 80 and C one of 60 give 24 + 32 + 18 = 74.
        dataSetDateScore = dataSetDateScore.select(new String[]{"yrpg_epinum",
                "case when type = 'A' then 0.3*yrpg_score/yrpg_type when type = 'B' then 0.4*yrpg_score/yrpg_type " +
                        "when type = 'C' then 0.3*yrpg_score/yrpg_type END as score"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("score").finish();
        // One row per event number with its weighted retail score, joined in query on yrpg_epinum.
        return dataSetDateScore;
    }
}
