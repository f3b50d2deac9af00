/*
 * Builds a ranking of grassroots units for one selected period by the share of their activities
 * that scored below 60. It loads the period's dates, resolves the organisations to cover, counts
 * completed executions per retail province in the period and how many of them have a weighted
 * questionnaire score under 60, then rolls those counts up to organisation and grassroots-name
 * pairs. The pairs are sorted by that share and then by activity count, and numbered from 1.
 * getActScore supplies the per-event score, and collectionToString supplies the id list for the
 * final organisation filter.
 */
package yrpg.slm.bllc.plugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/***************************************
*基层管理能力排名
***************************************/
public class GrassrootsMgRankingReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
   // 返回字段定义
   private static final String[] FIELDS1 = {"yrpg_org_name","yrpg_name","yrpg_datetime","yrpg_activity_num","yrpg_activity_num2","yrpg_proportion","yrpg_ranking"};
   
   /**
    * Matched to FIELDS1 by position: organisation and name hold ids as Long, yrpg_datetime carries
    * the period number as text, and yrpg_proportion is text because it ends in '%'.
    */
   private static final DataType[] DATATYPES1 = {DataType.LongType, DataType.LongType, DataType.StringType, DataType.LongType,DataType.LongType,DataType.StringType,DataType.LongType};
   
   @Override
   public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
      FilterInfo filter = reportQueryParam.getFilter();
      DynamicObject searchDate = filter.getDynamicObject("yrpg_search_date");
      // The period is required, so the query stops with a business error before any data is read.
      if (searchDate == null) throw new KDBizException("选择期间！");
      // 获取期间的开始时间和结束时间
      DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "id,begindate,enddate", new QFilter[]{new QFilter("id", "=", searchDate.getPkValue())});
      // These dates bound the execution query inclusively at both ends, since it uses >= and <=.
      Date beginDate = period.getDate("begindate");
      Date endDate = period.getDate("enddate");
      // 获取期间编码
      Object periodNumber = searchDate.get("number");
      // 获取 查询过滤条件组织字段
      DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_search_org");
      Set<Long> orgSet = new HashSet<>();
      if (searchOrg != null) {
         searchOrg.stream().forEach(org -> orgSet.add(org.getLong("id")));
      } else {
         // With no organisation chosen, every organisation named on an approved (status C) and
         // enabled mapping row is used; get(0) reads yrpg_bos_adminorg, the only selected column.
         DynamicObjectCollection queryOrg = QueryServiceHelper.query("yrpg_hdjclsdyb", "yrpg_bos_adminorg", new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
         queryOrg.stream().forEach(org -> orgSet.add(Long.parseLong(org.get(0).toString())));
      }
      // 取基础数据--组织及基层名称
      QFilter qFilterDateStatus2 = new QFilter("status", "=", "C");
      QFilter qFilterDateEnable = new QFilter("enable", "=", "1");
      // Mapping rows give province, organisation id and grassroots id; several rows may share a
      // province, and each of them later receives that province's full counts.
      DataSet dataSetDate2 = QueryServiceHelper.queryDataSet(getClass().getName(), "yrpg_hdjclsdyb", "yrpg_retail_province,yrpg_bos_adminorg as yrpg_org_name,yrpg_grassroots_exp as yrpg_name", new QFilter[]{qFilterDateStatus2, qFilterDateEnable, new QFilter("yrpg_bos_adminorg", "in", orgSet)}, null);
      //取计划单内容信息
      QFilter qFilterDateStatus = new QFilter("billstatus", "=", "C");
      //按期间开始和结束时间筛选
      DataSet dataSetDate1 = QueryServiceHelper.queryDataSet(getClass().getName(), "yrpg_execute", "yrpg_retail_province,yrpg_plansheet.yrpg_eventcode as yrpg_eventcode", new QFilter[]{qFilterDateStatus, new QFilter("yrpg_plansheet.yrpg_actualtime", ">=", beginDate), new QFilter("yrpg_plansheet.yrpg_actualtime", "<=", endDate)}, null);
      //获取问卷的评分数据
      DataSet score = getActScore();
      //问卷评分关联实际执行的信息
      DataSet dataSetDate = dataSetDate1.leftJoin(score).on("yrpg_eventcode", "yrpg_epinum").select(new String[]{"yrpg_retail_province", "yrpg_eventcode", "score"}).finish();
      
      // A copy is taken so the same joined rows feed both the below-60 count here and the total
      // count below.
      DataSet copy1 = dataSetDate.copy();
      // count keeps the column name score, so after grouping it holds the number of low-scoring
      // events per province, and a null count becomes 0.
      copy1 = copy1.filter("score<60").groupBy(new String[]{"yrpg_retail_province"}).count("score").finish().select(new String[]{"yrpg_retail_province", "case when score = null then 0 else score end as yrpg_activity_num2"});
      // The count of event codes per province is the total activity number, again with null turned
      // into 0.
      dataSetDate = dataSetDate.groupBy(new String[]{"yrpg_retail_province"}).count("yrpg_eventcode").finish().select(new String[]{"yrpg_retail_province", "case when yrpg_eventcode = null then 0 else yrpg_eventcode end as yrpg_activity_num"});
      //通过组织和基层名称 获取每个组织名下面不同基层名称的活动总数和满意度低于60的次数
      dataSetDate = dataSetDate.leftJoin(copy1).on("yrpg_retail_province", "yrpg_retail_province").select(new String[]{"yrpg_retail_province", "yrpg_activity_num"}, new String[]{"yrpg_activity_num2"}).finish();
      // Province counts are joined onto the mapping rows and summed per organisation and name; for
      // example, two provinces with 5 and 3 activities under one pair give 8.
      dataSetDate = dataSetDate2.leftJoin(dataSetDate).on("yrpg_retail_province", "yrpg_retail_province").select(new String[]{"yrpg_org_name", "yrpg_name"}, new String[]{"yrpg_activity_num", "yrpg_activity_num2"}).finish().groupBy(new String[]{"yrpg_org_name", "yrpg_name"}).sum("yrpg_activity_num").sum("yrpg_activity_num2").finish();
      // Share = low / total × 100, rounded to 2 places, so 3 of 8 gives 37.5. Sorting happens
      // while the value is still numeric; only then is it turned into text with '%', and null or 0
      // shows as 0%.
      dataSetDate = dataSetDate.select(new String[]{"yrpg_org_name", "yrpg_name", "yrpg_activity_num", "yrpg_activity_num2", "round(cast(yrpg_activity_num2 as double)*100/yrpg_activity_num,2) as yrpg_proportion"}).orderBy(new String[]{"yrpg_proportion desc", "yrpg_activity_num desc"})
              .select(new String[]{"yrpg_org_name", "yrpg_name", "yrpg_activity_num", "yrpg_activity_num2", "concat(case when yrpg_proportion = 0 then 0 when yrpg_proportion = null then 0 else yrpg_proportion end,'%') as yrpg_proportion"})
              ;
      if (searchOrg != null) {
         // Builds a comma-joined id list such as "101,102" for the expression filter.
         String qFilterDateOrgName = collectionToString(searchOrg);
         dataSetDate = dataSetDate.filter("yrpg_org_name in (" + qFilterDateOrgName + ") ");
      }
      Collection<Object[]> coll = new ArrayList<>();
      RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS1, DATATYPES1);
      DataSet copy11 = dataSetDate.copy();
      //排名
      Long yrpg_ranking=1L;
      // Ranks follow the sorted order one by one, so equal shares still get different ranks.
      while(copy11.hasNext()){
         Row next = copy11.next();
         Object[] resultValue = new Object[FIELDS1.length];
         resultValue[0] = next.getLong("yrpg_org_name");
         resultValue[1] = next.getLong("yrpg_name");
         resultValue[2] = periodNumber;
         resultValue[3] = next.getLong("yrpg_activity_num");
         resultValue[4] = next.getLong("yrpg_activity_num2");
         resultValue[5] =next.get("yrpg_proportion");
         resultValue[6] = yrpg_ranking;
         yrpg_ranking=yrpg_ranking+1L;
         coll.add(resultValue);
      }
      CollectionInput inputs = new CollectionInput(rowMeta, coll);
      // The filled rows are wrapped in a new DataSet using the declared field names and types.
      DataSet resultDataSet = Algo.create(getClass().getName()).createDataSet(new Input[]{inputs});
      return resultDataSet;
   }
   
   
   /**
    * Returns one weighted score per questionnaire episode number. Rows are grouped by episode and
    * type; the count lands in the column yrpg_type and the score sum in yrpg_score. Each type's
    * average is weighted: A by 0.3, B by 0.4, D by 0.3. For example, A scores 80 and 90 give 85 ×
    * 0.3 = 25.5, plus one B score of 70 giving 28, for a total of 53.5.
    */
   private DataSet getActScore() {
      DataSet dataSetDateScore = QueryServiceHelper.queryDataSet(getClass().getName(), "yrpg_questionnaire_score", "yrpg_epinum,yrpg_type,yrpg_score", null, null);
      dataSetDateScore = dataSetDateScore.groupBy(new String[]{"yrpg_epinum", "yrpg_type as type"}).count("yrpg_type").sum("yrpg_score").finish();
      dataSetDateScore = dataSetDateScore.filter(new FilterFunction() {
         @Override
         public boolean test(Row row) {
            String type = row.get("type").toString();
            Long typeCount = row.getLong("yrpg_type");
            // && binds tighter than ||: type C is dropped, type A is kept only with at least two
            // answers, and every other type is kept.
            return !type.equals("C") && !type.equals("A") || type.equals("A") && typeCount >= 2;
         }
      });
      dataSetDateScore = dataSetDateScore.select(new String[]{"yrpg_epinum", "case when type = 'A' then yrpg_score*1.00/yrpg_type*0.3 when type = 'B' then yrpg_score*1.00/yrpg_type*0.4 when type = 'D' then yrpg_score*1.00/yrpg_type*0.3 END as score"}).groupBy(new String[]{"yrpg_epinum"}).sum("score").finish();
      return dataSetDateScore;
   }
   
   
   /**
    * Joins the ids with commas and trims the last comma; it expects at least one element, because
    * with none substring(0, -1) throws.
    */
   private String collectionToString(DynamicObjectCollection collection) {
      StringBuilder sb = new StringBuilder();
      for (DynamicObject dynamicObject : collection) {
         long id = dynamicObject.getLong("id");
         sb.append(id).append(",");
      }
      return sb.substring(0, sb.length() - 1);
   }
}
