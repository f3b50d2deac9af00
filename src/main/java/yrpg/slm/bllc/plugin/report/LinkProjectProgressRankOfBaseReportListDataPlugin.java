/*
 * Builds a progress report per organisation and grassroots unit for one selected month. From the
 * chosen period it finds the year, the month number, the month's dates and the ids of every period
 * of that year up to the month. It then collects per retail province: sessions planned this month
 * and year to date, completed executions in the calendar year, in the month and year to date, and
 * summed questionnaire scores for the month's executions. Each figure is left-joined onto the
 * mapping rows by province and summed per organisation and unit pair. getResultDataSet then
 * derives execution rate, year-to-date rate and average satisfaction, sorted by execution rate.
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

/*********************************************
 *环节项目进度排名-基础版
 *********************************************/
public class LinkProjectProgressRankOfBaseReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
   /**
    * Output columns, matched by position to DATATYPES and filled in that order by
    * getResultDataSet.
    */
   private static final String[] FIELDS = {"yrpg_org", "yrpg_user", "yrpg_int_0", "yrpg_int_1", "yrpg_int_2", "yrpg_decimal_0", "yrpg_decimal_1", "yrpg_decimal_2"};
   private static final DataType[] DATATYPES = {DataType.LongType, DataType.LongType, DataType.IntegerType, DataType.IntegerType, DataType.IntegerType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};
   
   @Override
   public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
      FilterInfo filter = reportQueryParam.getFilter();
      DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_search_org");
      DynamicObject searchDate = filter.getDynamicObject("yrpg_search_date");
      // The month is required, so no query runs without it.
      if (searchDate == null) {
         throw new KDBizException("请选择月份！");
      }
      // 获取 查询过滤条件组织字段
      Set<Long> orgSet = new HashSet<>();
      if (searchOrg != null) {
         searchOrg.stream().forEach(org -> orgSet.add(org.getLong("id")));
      } else {
         // With no organisation chosen, every organisation named on an approved and enabled
         // mapping row is used; get(0) is the single selected column.
         DynamicObjectCollection queryOrg = QueryServiceHelper.query("yrpg_hdjclsdyb", "yrpg_bos_adminorg", new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
         queryOrg.stream().forEach(org -> orgSet.add(Long.parseLong(org.get(0).toString())));
      }
      //查找选择期间的年份、期间号及起止日期
      DataSet dataSet01 = QueryServiceHelper.queryDataSet(getClass().getName(),
              "bd_period", "periodyear,periodnumber,begindate,enddate",
              new QFilter[]{
                      new QFilter("id", "=", searchDate.getPkValue()),
                      new QFilter("periodtype.number", "=","YXQJ")
              },null);
      // Only the first row is read; the selected id must also be a period of type YXQJ for a row
      // to exist.
      Iterator<Row> iterator=dataSet01.iterator();Row queryPeriod=iterator.next();
      int periodYear = queryPeriod.getInteger("periodyear");//获取选择期间的年份
      int periodMonth = queryPeriod.getInteger("periodnumber");
      Date beginDate = queryPeriod.getDate("begindate");
      Date endDate = queryPeriod.getDate("enddate");
      // The year, month and dates are held in locals, so the dataset can be closed here.
      dataSet01.close();
      //根据选择期间的年份查找期间表中id
      DataSet dataSet02 = QueryServiceHelper.queryDataSet(getClass().getName(),
              "bd_period", "id",
              new QFilter[]{
                      new QFilter("periodtype.number", "=","YXQJ"),
                      new QFilter("periodyear", "=", periodYear),
                      new QFilter("periodnumber", "<=", periodMonth),
              },"periodnumber");
      // Holds the YXQJ periods of the same year numbered up to the selected month, ordered by
      // periodnumber; for month 5 these are periods 1 to 5. The selected period itself always
      // matches these filters, so the list is never empty.
      List<Long> periodYearList = new ArrayList<>();
      for(Row row:dataSet02){
         periodYearList.add(row.getLong("id"));
      }
      // 获取基础数据--组织及基层名称
      DataSet tmpDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "yrpg_hdjclsdyb",
              "yrpg_retail_province as org,yrpg_bos_adminorg,yrpg_grassroots_exp",
              new QFilter[]{
                      new QFilter("enable", "=", "1"),
                      new QFilter("yrpg_bos_adminorg", "in", orgSet)}, null);
      //当月环节-项目下计划场次
      DataSet dataSet3 = QueryServiceHelper.queryDataSet(getClass().getName(),
              "yrpg_epi", "yrpg_retail_province as org,yrpg_plansheet.yrpg_session",
              new QFilter[]{
                      new QFilter("yrpg_activitytime01", "=", searchDate.getPkValue()),
              }, null).groupBy(new String[]{"org"})
              .sum("yrpg_plansheet.yrpg_session").finish();
      // sum keeps the source column name, so it is renamed to the month's planned total.
      dataSet3=dataSet3.select(new String[]{"org","yrpg_plansheet.yrpg_session as yrpg_collect_month"});
      // The left join keeps every enabled mapping row in orgSet; provinces with no plan this month
      // get null.
      tmpDataSet=tmpDataSet.leftJoin(dataSet3).on("org","org")
              .select(new String[]{"org","yrpg_bos_adminorg","yrpg_grassroots_exp","yrpg_collect_month"}).finish();
      //年度具体执行
      Date startYear = new Date(periodYear-1900, 0, 1);
      // The Date(year - 1900, month, day) constructor uses a 0-based month, giving 1 January of
      // periodYear and of the next year; the query below uses >= start and < end, so the second
      // date is excluded.
      Date endYear = new Date((periodYear-1900) + 1, 0, 1);
      // Counts completed executions per province in the calendar year into yrpg_int_1.
      DataSet dataSet4 = QueryServiceHelper.queryDataSet(getClass().getName(),
              "yrpg_execute","yrpg_retail_province as org",
              new QFilter[]{
                      new QFilter("billstatus", "=", "C"),
                      new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", startYear),
                      new QFilter("yrpg_plansheet.yrpg_actualtime", "<", endYear)
              }
              ,null).groupBy(new String[]{"org"})
              .count("yrpg_int_1").finish();
      tmpDataSet=  tmpDataSet.leftJoin(dataSet4).on("org","org")
              .select(new String[]{"org","yrpg_bos_adminorg","yrpg_grassroots_exp","yrpg_collect_month","yrpg_int_1"}).finish();
      //当月具体执行
      DataSet dataSet5 = QueryServiceHelper.queryDataSet(getClass().getName(),
                      "yrpg_execute","yrpg_retail_province as org",
                      new QFilter[]{
                              new QFilter("billstatus", "=", "C"),
                              new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", beginDate),
                              new QFilter("yrpg_plansheet.yrpg_actualtime", "<=", endDate)
                      }
                      ,null).groupBy(new String[]{"org"})
              .count("yrpg_int_2").finish();
      // Adds the month's completed executions as yrpg_int_2; this range includes both the begin
      // and end dates.
      tmpDataSet=  tmpDataSet.leftJoin(dataSet5).on("org","org")
              .select(new String[]{"org","yrpg_bos_adminorg","yrpg_grassroots_exp","yrpg_collect_month","yrpg_int_1","yrpg_int_2"}).finish();
      //循环轮战情况
      //取之前的期间ID
      Long startPeriodId=periodYearList.get(0);
      // Defaults to now if the first period has no row; otherwise it becomes the begin date of the
      // earliest period in the list.
      Date startPeriod=new Date();
      //获取期间ID所对应的开始日期
      Iterator<Row> iterator1=QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
              "periodyear,periodnumber,begindate,enddate",
              new QFilter[]{
                      new QFilter("id", "=", startPeriodId),
              }, null).iterator();
      if (iterator1.hasNext()) { // 确保有数据可读
         Row row = iterator1.next(); // 获取下一行
         startPeriod= row.getDate("begindate");
      }
      // The last id is the highest period number up to the selected month, and its end date closes
      // the year-to-date range.
      Long endPeriodId=periodYearList.get(periodYearList.size()-1);
      Date endPeriod=new Date();
      Iterator<Row> iterator2=QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
              "periodyear,periodnumber,begindate,enddate",
              new QFilter[]{
                      new QFilter("id", "=", endPeriodId),
              }, null).iterator();
      if (iterator2.hasNext()) { // 确保有数据可读
         Row row = iterator2.next(); // 获取下一行
         endPeriod= row.getDate("enddate");
      }
      // Completed executions from the first period's start to the last period's end become
      // yrpg_int_seqrate, the year-to-date count.
      DataSet dataSet6 = QueryServiceHelper.queryDataSet(getClass().getName(),
                      "yrpg_execute","yrpg_retail_province as org",
                      new QFilter[]{
                              new QFilter("billstatus", "=", "C"),
                              new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", startPeriod),
                              new QFilter("yrpg_plansheet.yrpg_actualtime", "<=", endPeriod)
                      }
                      ,null).groupBy(new String[]{"org"})
              .count("yrpg_int_seqrate").finish();
      tmpDataSet=  tmpDataSet.leftJoin(dataSet6).on("org","org")
              .select(new String[]{"org","yrpg_bos_adminorg","yrpg_grassroots_exp","yrpg_collect_month","yrpg_int_1","yrpg_int_2","yrpg_int_seqrate"}).finish();
      //获取表间区间的sum
      DataSet dataSet7 = QueryServiceHelper.queryDataSet(getClass().getName(),
              "yrpg_epi", "yrpg_retail_province as org,yrpg_plansheet.yrpg_session",
              new QFilter[]{
                      new QFilter("yrpg_activitytime01", "in", periodYearList)
              }, null).groupBy(new String[]{"org"})
              .sum("yrpg_plansheet.yrpg_session","yrpg_collect_year").finish();
      // Planned sessions across all listed periods are summed under the alias yrpg_collect_year
      // and joined by province.
      tmpDataSet=tmpDataSet.leftJoin(dataSet7).on("org","org")
              .select(new String[]{"org","yrpg_bos_adminorg","yrpg_grassroots_exp","yrpg_collect_month","yrpg_int_1","yrpg_int_2","yrpg_int_seqrate","yrpg_collect_year"}).finish();
      //获取评分
      DataSet dataSet8 = QueryServiceHelper.queryDataSet(getClass().getName(),
              "yrpg_execute","yrpg_retail_province as org,yrpg_plansheet.yrpg_eventcode",
              new QFilter[]{
                      new QFilter("billstatus", "=", "C"),
                      new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", beginDate),
                      new QFilter("yrpg_plansheet.yrpg_actualtime", "<=", endDate)
              }
              ,null);
      // The month's executions are joined to per-event scores by event code; events with no
      // questionnaire get a null score, and scores are summed per province.
      DataSet actScore = getActScore();
      DataSet tmpDataSet2 = dataSet8.leftJoin(actScore).on("yrpg_plansheet.yrpg_eventcode", "yrpg_epinum")
              .select(new String[]{"org", "score"}).finish().groupBy(new String[]{"org"}).sum("score").finish();
      tmpDataSet2=tmpDataSet2.select(new String[]{"org","score"});
      tmpDataSet=tmpDataSet.leftJoin(tmpDataSet2).on("org","org")
              .select(new String[]{"org","yrpg_bos_adminorg","yrpg_grassroots_exp","yrpg_collect_month","yrpg_int_1","yrpg_int_2","yrpg_int_seqrate","yrpg_collect_year","score"}).finish();
      //汇总
      tmpDataSet=tmpDataSet.groupBy(new String[]{"yrpg_bos_adminorg","yrpg_grassroots_exp"})
              .sum("yrpg_collect_month")
              .sum("yrpg_int_1")
              .sum("yrpg_int_2")
              .sum("yrpg_int_seqrate")
              .sum("yrpg_collect_year")
              .sum("score")
              .finish();
      // Several provinces under one pair add up here, and nulls from missing joins are summed with
      // the rest.
      return getResultDataSet(tmpDataSet.copy());
   }
   
   /**
    * 封装数据集
    *
    * @param dataSet dataset
    * @return DataSet dataset
    */
   DataSet getResultDataSet(DataSet dataSet) {
      // Turns each summed row into output values: counts are copied, and three ratios are derived
      // with guards for null and zero.
      Collection<Object[]> coll = new ArrayList<>();
      for (Row row : dataSet) {
         Object[] resultValue = new Object[FIELDS.length];
         resultValue[0] = row.getLong("yrpg_bos_adminorg");
         resultValue[1] = row.get("yrpg_grassroots_exp");
         resultValue[2] = row.getInteger("yrpg_collect_month");
         resultValue[3] = row.getInteger("yrpg_int_1");
         resultValue[4] = row.getInteger("yrpg_int_2");//执行情况
         // Execution rate: 0 with no executions, 100 with executions but no plan, otherwise 100 ×
         // executed / planned at scale 10, half-up; 3 of 4 gives 75.
         if(row.getInteger("yrpg_int_2")==null||row.getInteger("yrpg_int_2").equals(0)) {
            resultValue[5]=BigDecimal.valueOf(0);//执行率
         }else{
            if(row.getInteger("yrpg_collect_month")==null||row.getInteger("yrpg_collect_month").equals(0)) {
               resultValue[5]=BigDecimal.valueOf(100);//执行率
            }else {
               resultValue[5] = BigDecimal.valueOf(100).multiply(BigDecimal.valueOf(row.getInteger("yrpg_int_2")).divide(
                       BigDecimal.valueOf(row.getInteger("yrpg_collect_month")),
                       10, BigDecimal.ROUND_HALF_UP));
            }
         }
         // Year-to-date rate uses the same guards with yrpg_int_seqrate over yrpg_collect_year; 9
         // of 12 gives 75.
         if(row.getInteger("yrpg_int_seqrate")==null||row.getInteger("yrpg_int_seqrate").equals(0)) {
            resultValue[6]=BigDecimal.valueOf(0);//环比率
         }else{
            if(row.getInteger("yrpg_collect_year")==null||row.getInteger("yrpg_collect_year").equals(0)) {
               resultValue[6]=BigDecimal.valueOf(100);//环比率
            }else {
               resultValue[6] = BigDecimal.valueOf(100).multiply(BigDecimal.valueOf(row.getInteger("yrpg_int_seqrate")).divide(
                       BigDecimal.valueOf(row.getInteger("yrpg_collect_year")),
                       10, BigDecimal.ROUND_HALF_UP));
            }
         }
         // Satisfaction is the month's summed score divided by the month's executions; 160 over 2
         // executions gives 80. A null or zero score gives 0.
         if(row.getBigDecimal("score")==null||row.getBigDecimal("score").compareTo(BigDecimal.ZERO)==0) {
            resultValue[7]=BigDecimal.valueOf(0);//满意度
         }else {
            if(row.getInteger("yrpg_int_2")==null||row.getInteger("yrpg_int_2").equals(0)) {
               resultValue[7]=BigDecimal.valueOf(100);//满意度
            }else {
               resultValue[7] = row.getBigDecimal("score").divide(
                   BigDecimal.valueOf(row.getInteger("yrpg_int_2")),
                       10, BigDecimal.ROUND_HALF_UP);
            }
         }
         coll.add(resultValue);
      }
      RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
      CollectionInput inputs = new CollectionInput(rowMeta, coll);
      // Rows are rebuilt with the declared metadata and sorted by execution rate, highest first.
      return Algo.create(this.getClass().getName())
              .createDataSet(new Input[]{inputs}).orderBy(new String[]{"yrpg_decimal_0 desc"});
   }
   
   
   /**
    * Returns one weighted score per questionnaire episode: each type's average (score sum / count,
    * the count held in yrpg_type) times 0.3 for A, 0.4 for B and 0.3 for D, summed per episode.
    */
   private DataSet getActScore() {
      DataSet dataSetDateScore = QueryServiceHelper.queryDataSet(getClass().getName(), "yrpg_questionnaire_score", "yrpg_epinum,yrpg_type,yrpg_score", null, null);
      dataSetDateScore = dataSetDateScore.groupBy(new String[]{"yrpg_epinum", "yrpg_type as type"}).count("yrpg_type").sum("yrpg_score").finish();
      dataSetDateScore = dataSetDateScore.filter(new FilterFunction() {
         @Override
         public boolean test(Row row) {
            String type = row.get("type").toString();
            Long typeCount = row.getLong("yrpg_type");
            // && binds before ||: type C is dropped, type A needs at least two answers, and other
            // types are kept.
            return !type.equals("C") && !type.equals("A") || type.equals("A") && typeCount >= 2;
         }
      });
      dataSetDateScore = dataSetDateScore.select(new String[]{"yrpg_epinum", "case when type = 'A' then 0.3*yrpg_score/yrpg_type when type = 'B' then 0.4*yrpg_score/yrpg_type when type = 'D' then 0.3*yrpg_score/yrpg_type END as score"}).groupBy(new String[]{"yrpg_epinum"}).sum("score").finish();
      return dataSetDateScore;
   }
}
