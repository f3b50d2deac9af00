/*
 * Builds a ranking of representatives by average activity score for one selected period,
 * optionally limited to chosen organizations. query reads executed plan rows and tags each with
 * the period its actual time falls in. It then joins each representative's organization from
 * getUserOrg and each event's weighted score from getActScore, and groups by representative,
 * organization and period. The grouped rows are filtered, sorted by average score descending and
 * numbered 1, 2, 3 into a fresh in-memory data set. Each field array pairs index for index with
 * the type array after it, as the column layout of one in-memory data set.
 */
package yrpg.slm.bllc.plugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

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

public class RetailRankingReportListDataPlugin extends AbstractReportListDataPlugin implements  Plugin {
    /**
     * Column layout of the returned report; DATATYPES must stay aligned with it index by index.
     */
    private static final String[] FIELDS = {"yrpg_name", "yrpg_org_name","yrpg_datetime", "yrpg_activity_num", "yrpg_act_scoreavg", "yrpg_ranking"};
    private static final DataType[] DATATYPES = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.LongType};
    /**
     * Layout of the id-to-organization data set built by getUserOrg.
     */
    private static final String[] FIELDS1 = {"id","yrpg_org_name"};
    private static final DataType[] DATATYPES1 = {DataType.LongType, DataType.StringType};
   /**
    * Layout of the per-execution data set; its yrpg_datetime column holds the matched period
    * number, not a date.
    */
   private static final String[] FIELDS2 = {"yrpg_name","yrpg_eventcode", "userId", "yrpg_datetime"};
    private static final DataType[] DATATYPES2 = {DataType.LongType, DataType.StringType, DataType.LongType, DataType.LongType};

    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // The period filter is mandatory; without it the report stops with a business error before
        // any query runs.
        DynamicObject searchDate = filter.getDynamicObject("yrpg_search_date");
        //自定义过滤
        if (searchDate == null){
            throw new KDBizException("选择期间！");
        }
        // Only execution records whose billstatus is "C" are read.
        QFilter qFilterDateStatus = new QFilter("billstatus", "=", "C");
        DataSet dataSetDate1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_execute",
                "yrpg_plansheet.yrpg_representative as yrpg_name,yrpg_plansheet.yrpg_eventcode as yrpg_eventcode,yrpg_plansheet.yrpg_representative as userId,yrpg_plansheet.yrpg_actualtime as yrpg_datetime",
                new QFilter[]{qFilterDateStatus}, null);
        Collection<Object[]> coll1 = new ArrayList<>();
        RowMeta rowMeta1 = RowMetaFactory.createRowMeta(FIELDS2, DATATYPES2);
        // Rows are read from a copy, and both the copy and dataSetDate1 are closed after the loop.
        DataSet copy = dataSetDate1.copy();

        while (copy.hasNext()) {
            Row next = copy.next();
            Object[] resultValue = new Object[FIELDS2.length];
            resultValue[0] = next.getLong("yrpg_name");
            resultValue[1] = next.get("yrpg_eventcode");
            resultValue[2] = next.getLong("userId");
            //计算期间 期间有效范围内
            Date yrpgDatetime = next.getDate("yrpg_datetime");
            // Each row gets its own bd_period lookup for periods of the given type whose begin and
            // end dates enclose the actual time.
            QFilter qFilterCreateDate = new QFilter("begindate", "<=", yrpgDatetime);
            QFilter qFilterEndDate = new QFilter("enddate", ">=", yrpgDatetime);
            QFilter qFilterDate = new QFilter("periodtype.number", "=", "YXQJ");
            DataSet  dataSetDate = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_period","number", new QFilter[]{qFilterDate,qFilterCreateDate,qFilterEndDate}, null);
            Iterator<Row> iterator1 = dataSetDate.iterator();
            // Takes the first matching period number, or null when the time falls in no such
            // period.
            resultValue[3] = iterator1.hasNext() ? iterator1.next().get("number") : null;
            dataSetDate.close();
            coll1 .add(resultValue);
        }
        copy.close();
        dataSetDate1.close();
        CollectionInput inputs1 = new CollectionInput(rowMeta1, coll1);
        DataSet dataSetDate2 = Algo.create(this.getClass().getName())
                .createDataSet(new Input[]{inputs1});

        //查询所有用户，确定人员，归属部门
        ArrayList<Long> userIds = new ArrayList<>();
         // Iterating a copy leaves dataSetDate2 itself available for the join below.
         DataSet copy2 = dataSetDate2.copy();
        while (copy2.hasNext()) {
            Row next = copy2.next();
            Long userId= next.getLong("userId");
            userIds.add(userId);
        }
        copy2.close();
        DataSet userOrg = getUserOrg(userIds);
        // Because this is a left join, a representative with no matching user row keeps a null
        // yrpg_org_name.
        dataSetDate1 = dataSetDate2.leftJoin(userOrg).on("userId", "id")
                .select(new String[]{"yrpg_name","yrpg_eventcode", "yrpg_datetime"},
                        new String[]{"yrpg_org_name"}).finish();
        //事件获取分数
        DataSet score = getActScore();
        // Events are matched to their summed weighted score by event code.
        dataSetDate1 = dataSetDate1.leftJoin(score).on("yrpg_eventcode", "yrpg_epinum")
                .select(new String[]{"yrpg_name","yrpg_eventcode", "yrpg_org_name", "yrpg_datetime"},
                        new String[]{"score"}).finish();
        // After grouping, yrpg_eventcode holds the event count and score the summed score. For
        // example, 3 events scoring 12 in total give yrpg_activity_num 3 and yrpg_act_scoreavg 4.
        dataSetDate1 = dataSetDate1.groupBy(new String[]{"yrpg_name","yrpg_org_name", "yrpg_datetime"})
                .count("yrpg_eventcode").sum("score").finish();
        dataSetDate1 = dataSetDate1.select(new String[]{"yrpg_name","yrpg_org_name", "yrpg_datetime","yrpg_eventcode as yrpg_activity_num", "score/yrpg_eventcode as yrpg_act_scoreavg"})
                          .orderBy(new String[]{"yrpg_act_scoreavg desc"});

        DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_search_org");
        //自定义过滤
        if (searchOrg != null && !searchOrg.isEmpty()) {
            // The organization filter applies only when at least one organization is chosen, and
            // it matches on their names as a quoted list.
            String qFilterDateOrgName = collectionToString(searchOrg);
            dataSetDate1 = dataSetDate1.filter("yrpg_org_name in ("+qFilterDateOrgName+") ");

        }
         // Keeps only rows whose period number equals the selected period's number read as a long.
         // This runs after grouping, so averages are still computed per period.
         dataSetDate1 = dataSetDate1.filter("yrpg_datetime = " + Long.parseLong(searchDate.get("number").toString()));



        //按平均分顺序编号排名 1 2 3
        Collection<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        DataSet copy1 = dataSetDate1.copy();
        // Ranks are assigned after both filters, so they start at 1 within the filtered,
        // score-sorted rows, and tied averages still get distinct consecutive ranks.
        Long yrpg_ranking = 1L;
        while (copy1.hasNext()) {
            Row next = copy1.next();
            Object[] resultValue = new Object[FIELDS.length];
            resultValue[0] = next.getLong("yrpg_name");
            resultValue[1] = next.get("yrpg_org_name");
            resultValue[2] = next.get("yrpg_datetime");
            resultValue[3] = next.getLong("yrpg_activity_num");
            resultValue[4] = next.get("yrpg_act_scoreavg");
            resultValue[5] = yrpg_ranking;
            yrpg_ranking += 1L;
            coll .add(resultValue);
        }
        copy1.close();

        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet resultDataSet = Algo.create(this.getClass().getName())
                .createDataSet(new Input[]{inputs});

        return resultDataSet;
    }
    //获取活动事件得分
    private DataSet getActScore() {
        DataSet dataSetDateScore = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_questionnaire_score",
                "yrpg_epinum,yrpg_type,yrpg_score", null, null);
        // Groups score rows by event and type; the row count lands in yrpg_type and the summed
        // score in yrpg_score.
        dataSetDateScore = dataSetDateScore.groupBy(new String[]{"yrpg_epinum", "yrpg_type as type"}).count("yrpg_type").sum("yrpg_score").finish();

        dataSetDateScore = dataSetDateScore.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String type = row.get("type").toString();
                Long typeCount = row.getLong("yrpg_type");
                // Drops type D groups and keeps type A groups only when they have at least two
                // rows; any other type passes.
                return !type.equals("D") && !type.equals("A") || (type.equals("A") && typeCount >= 2L);
            }
        });
        // Each type's average is weighted, A and C by 0.3 and B by 0.4, then summed per event. For
        // example, type A scores 8 and 6 give 14/2*0.3 = 2.1, and a single B score of 9 gives 3.6,
        // so the event scores 5.7.
        dataSetDateScore = dataSetDateScore.select(new String[]{"yrpg_epinum","case when type = 'A' then yrpg_score*1.00/yrpg_type*0.3 "
                + "when type = 'B' then yrpg_score*1.00/yrpg_type*0.4 when type = 'C' then yrpg_score*1.00/yrpg_type*0.3 END as score"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("score").finish();
        return dataSetDateScore;
    }

    //查询所有用户，确定人员，归属部门
    private DataSet getUserOrg(ArrayList<Long> userIds) {
        // Reads only user entries whose ispartjob is "0", and only for the given ids.
        QFilter qFilterDateUser1 = new QFilter("entryentity.ispartjob", "=", "0");
        QFilter qFilterDateUser3 = new QFilter("id", "in", userIds );
        DataSet dataSetDateOrg = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bos_user",
                "id,name,entryentity.orgstructure.fullname as yrpg_org_name",
                new QFilter[]{qFilterDateUser1,qFilterDateUser3}, null);
        Collection<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS1, DATATYPES1);

        DataSet copy = dataSetDateOrg.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            Object[] resultValue = new Object[FIELDS1.length];
            resultValue[0] = next.getLong("id");
            String orgName = next.get("yrpg_org_name").toString();
            try {
                // The organization used for grouping is the fifth underscore-separated segment of
                // the full org path, so "a_b_c_d_e" gives "e". A path with fewer segments throws,
                // and that is turned into a business error naming the user.
                String[] s = orgName.split("_");
                resultValue[1] = s[4];
                coll .add(resultValue);
           }catch (Exception e){
               throw new KDBizException("请规范\""+next.get("name")+"\"的人员组织！");
            }
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet resultDataSet = Algo.create(this.getClass().getName())
                .createDataSet(new Input[]{inputs});
        return resultDataSet;
    }

    /**
     * Turns the selected organizations into a quoted, comma-separated list such as 'X','Y' for the
     * in filter. The trailing comma is cut off, so the collection must be non-empty, which query
     * checks before calling.
     */
    private String collectionToString(DynamicObjectCollection collection) {
        StringBuilder sb = new StringBuilder();

        for (DynamicObject dynamicObject : collection) {
            String name = dynamicObject.get("name").toString();
            sb.append("'"+name+"'").append(",");
        }
        return sb.substring(0,sb.length()-1);
    }

}
