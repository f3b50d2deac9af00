/*
 * Builds a report that ranks users by the average questionnaire score of the events they took part
 * in during one chosen period. The query method reads approved execution sheets and pairs each
 * plan entry with its officer users. It replaces each event's actual time with the number of the
 * operating period that contains it. It then joins in each user's organization segment from
 * getUserOrg and each event's weighted score from getActScore. Rows are grouped per user,
 * organization and period, averaged, sorted, filtered by the chosen organizations and period, and
 * numbered to give the rank. Each static field array must stay index-aligned with its type array.
 */
package yrpg.slm.bllc.plugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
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

public class AcademicRankingReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Columns of the returned report: each DATATYPES entry types the FIELDS entry at the same
     * index, and the ranking loop in query fills them in this order, ending with the rank.
     */
    private static final String[] FIELDS = new String[]{"yrpg_name","yrpg_org_name","yrpg_datetime","yrpg_activity_num","yrpg_act_scoreavg","yrpg_ranking"};
    private static final DataType[] DATATYPES = new DataType[]{DataType.LongType,DataType.StringType,DataType.StringType,DataType.LongType,DataType.BigDecimalType,DataType.LongType};

    private static final String[] FIELDS1 = new String[]{"id","yrpg_org_name"};
    private static final DataType[] DATATYPES1 = new DataType[]{DataType.LongType,DataType.StringType};

    /**
     * Per-event rows: yrpg_datetime here holds the operating period number as a Long rather than a
     * date, so period numbers must be integers.
     */
    private static final String[] FIELDS2 = new String[]{"yrpg_name","yrpg_eventcode","userId","yrpg_datetime"};
    private static final DataType[] DATATYPES2 = new DataType[]{DataType.LongType, DataType.StringType,DataType.LongType,DataType.LongType};

    /**
     * Pairs a plan entry id, held as text, with one of that entry's officer user ids, so each
     * execution row can be expanded into one row per user.
     */
    private static final String[] FIELDS22 = new String[]{"officersId","userId"};
    private static final DataType[] DATATYPES22 = new DataType[]{DataType.StringType, DataType.LongType};

    /**
     * Each stage reassigns dataSetDate1, so the joins, grouping, filters and ranking must run in
     * this order.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject searchDate = filter.getDynamicObject("yrpg_search_date");//选择期间字段
        // With no period selected, the report stops before any data is read.
        if (searchDate == null) {
            throw new KDBizException("选择期间！");
        }

        //执行单已审核
        QFilter qFilterDateStatus = new QFilter("billstatus","=","C");
        //查询执行单中的数据（运营人员、事件、时间）
        DataSet dataSetDate1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_execute",
                "yrpg_plansheet.yrpg_officers as yrpg_officers," +
                        "yrpg_plansheet.yrpg_eventcode as yrpg_eventcode," +
                        "yrpg_plansheet.yrpg_actualtime as yrpg_datetime",
                new QFilter[]{qFilterDateStatus}, null);

        // 加载 yrpg_execute 结果集
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("yrpg_execute", "yrpg_plansheet.yrpg_officers", new QFilter[]{qFilterDateStatus});
        // 主key：yrpg_officers的 fbasedataid的 id , 副value: 计划分录的id
        IdentityHashMap<Long, String> map = new IdentityHashMap<>();
        if (dynamicObjects!=null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection doc = dynamicObject.getDynamicObjectCollection("yrpg_plansheet");
                for (DynamicObject object1 : doc) {
                    if (object1!=null){
                        // The map key is the user id and the value is the plan entry id.
                        // IdentityHashMap compares keys by reference, so separately boxed equal
                        // ids can sit side by side, and a user on several entries can keep one
                        // pair per entry.
                        String officersId = object1.get("id").toString();
                        DynamicObjectCollection yrpgOfficers = object1.getDynamicObjectCollection("yrpg_officers");
                        if (yrpgOfficers!=null) {
                            for (DynamicObject yrpgOfficer : yrpgOfficers) {
                                // Each officer row points to a user base record whose id becomes
                                // the key.
                                DynamicObject user = yrpgOfficer.getDynamicObject("fbasedataid");
                                Long userId = user.getLong("id");
                                map.put(userId,officersId);
                            }
                        }
                    }
                }
            }
        }

        // 存储用户id
        ArrayList<Long> list = new ArrayList<>();
        // The list holds the map's own key objects, so the map.get call in the loop below finds
        // each value by reference.
        map.forEach((k,v) -> {
            list.add(k);
        });


        // 将map集合转list集合并存储到数据集中
        Collection<Object[]> coll22 = new ArrayList<>();
        RowMeta rowMeta22 = RowMetaFactory.createRowMeta(FIELDS22, DATATYPES22);
        CollectionInput inputs11 = new CollectionInput(rowMeta22, coll22);
        DataSet dataSetDate22 = Algo.create(this.getClass().getName()).createDataSet(inputs11);
        // Each pair becomes one row. The left join that follows matches yrpg_officers against
        // officersId and copies userId into both yrpg_name and userId, so a row with no match gets
        // a null user.
        if(list.size()>0) {
            for (Long aLong : list) {
                Object[] resultValue = new Object[FIELDS22.length];
                resultValue[0] = map.get(aLong);
                resultValue[1] = aLong;
                coll22.add(resultValue);
            }
        }

        // 增加运营人员id和id来关联使用
         dataSetDate1 = dataSetDate1.leftJoin(dataSetDate22).on("yrpg_officers","officersId")
                 .select(new String[]{"yrpg_eventcode","yrpg_datetime"}, new String[]{"userId"})
                 .select(new String[]{"userId as yrpg_name", "yrpg_eventcode","yrpg_datetime"}, new String[]{"userId"})
                 .finish();


        //将获取的时间转换成时间数字（年月）
        Collection<Object[]> coll1 = new ArrayList<>();
        RowMeta rowMeta1 = RowMetaFactory.createRowMeta(FIELDS2, DATATYPES2);
        DataSet copy = dataSetDate1.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            Object[] resultValue = new Object[FIELDS2.length];
            resultValue[0] = next.getLong("yrpg_name");
            resultValue[1] = next.get("yrpg_eventcode");
            resultValue[2] = next.getLong("userId");
            Date yrpgDatetime = next.getDate("yrpg_datetime");

            // Each row runs its own bd_period query, limited to YXQJ periods whose begin and end
            // dates enclose the event time. The first match's number replaces the date; no match
            // leaves null, which can never equal the searched period later.
            QFilter qFilterCreateDate = new QFilter("begindate", "<=", yrpgDatetime);
            QFilter qFilterEndDate = new QFilter("enddate", ">=", yrpgDatetime);
            QFilter qFilterDate = new QFilter("periodtype.number", "=", "YXQJ");//查询出运营期间的数据
            DataSet dataSetDate = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                    "number",
                    new QFilter[]{qFilterDate,qFilterCreateDate,qFilterEndDate}, null);

            // 遍历期间的结果集
            Iterator<Row> iterator1 = dataSetDate.iterator();
            // 将主体的时间替换为期间number
            resultValue[3] = iterator1.hasNext() ? iterator1.next().get("number") : null;
            // Closed on every pass because a new query result is opened for each row.
            dataSetDate.close();
            coll1.add(resultValue);
        }
        CollectionInput inputs1 = new CollectionInput(rowMeta1, coll1);
        // This set is next left-joined with user organizations on userId, so a user without a
        // main-job organization keeps a null org. Event scores are then joined on the event code,
        // and rows are grouped per user, org and period, counting events and summing scores.
        DataSet dataSetDate2 = Algo.create(this.getClass().getName()).createDataSet(inputs1);

        //根据人员id查询人员组织并获得到结果集
        DataSet userOrg = getUserOrg(list);
        //关联活动人员id，增加组织结构
        dataSetDate1 = dataSetDate2.leftJoin(userOrg).on("userId", "id")
                .select(new String[]{"yrpg_name","yrpg_eventcode" ,"yrpg_datetime"},
                        new String[]{"yrpg_org_name"}).finish();


        //获取活动分数结果集
        DataSet score = getActScore();
        //关联增加分数结果
        dataSetDate1 = dataSetDate1.leftJoin(score)
                .on("yrpg_eventcode","yrpg_epinum")
                .select(new String[]{"yrpg_name", "yrpg_eventcode", "yrpg_org_name", "yrpg_datetime"},
                        new String[]{"score"}).finish();

        //获得  人员活动次数、含分数的结果集
        dataSetDate1 = dataSetDate1.groupBy(new String[]{"yrpg_name","yrpg_org_name" ,"yrpg_datetime"}).count("yrpg_eventcode").sum("score").finish();
        //增加平均分数
       dataSetDate1 = dataSetDate1.select(new String[]{"yrpg_name","yrpg_org_name", "yrpg_datetime","yrpg_eventcode as yrpg_activity_num","score/yrpg_eventcode as yrpg_act_scoreavg"})
                .orderBy(new String[]{"yrpg_act_scoreavg desc"});

       //限制组织和时间
        DynamicObjectCollection searchOrg = filter.getDynamicObjectCollection("yrpg_search_org");
        // Each row now holds yrpg_activity_num as the event count and yrpg_act_scoreavg as the
        // score sum divided by that count, sorted highest first. For example, scores 6.3, 3.6 and
        // 3.0 give 3 and 4.3. The organization filter applies only when at least one organization
        // is chosen, which also keeps collectionToString away from an empty collection.
        if (searchOrg != null && !searchOrg.isEmpty()) {
            String qFilterDateOrgName = collectionToString(searchOrg);
            dataSetDate1 = dataSetDate1.filter("yrpg_org_name in ("+qFilterDateOrgName+") ");
        }
        // Keeps only rows whose period number equals the chosen period's number parsed as a long;
        // a non-numeric number makes parseLong throw.
        dataSetDate1 = dataSetDate1.filter("yrpg_datetime = "+Long.parseLong(searchDate.get("number").toString()));

        //增加排名结果数据集
        DataSet copy1 = dataSetDate1.copy();
        Collection<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        // Ranks start at 1 and rise by one per row in descending-average order, so equal averages
        // still get distinct consecutive ranks.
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
            yrpg_ranking++;
            coll.add(resultValue);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet resultDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs);


        return resultDataSet;
    }

    /**
     * 将动态对象集合转为字符串
     * @param collection 动态对象的集合
     * @return 返回字符串
     */
    private String collectionToString(DynamicObjectCollection collection) {
        // Quotes each selected organization's name and joins the names with commas, so names X and
        // Y give 'X','Y'. The final substring drops the trailing comma, which assumes the
        // collection is not empty.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : collection) {
            String name = dynamicObject.get("name").toString();
            sb.append("'" + name + "'").append(",");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Returns one row per event code (yrpg_epinum) with a weighted score summed over the rating
     * types.
     */
    private DataSet getActScore(){
        // 获取题目分数关联表
        DataSet dataSetDateScore = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_questionnaire_score",
                "yrpg_epinum,yrpg_type,yrpg_score",
                null, null);
        //获取分数统计结果
        dataSetDateScore = dataSetDateScore.groupBy(new String[]{"yrpg_epinum", "yrpg_type as type"}).count("yrpg_type").sum("yrpg_score").finish();

        dataSetDateScore.print(true);
        //评级是C的去除，评级是A但数量小于2的去除
        dataSetDateScore = dataSetDateScore.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // After grouping, yrpg_type holds the row count for each rating and type holds the
                // rating itself. C is always dropped, A is kept only with two or more rows, and
                // any other rating is kept.
                String type = row.get("type").toString();
                Long typeCount = row.getLong("yrpg_type");
                return !type.equals("C") && !type.equals("A") || type.equals("A") && typeCount >= 2;
            }
        });

        //获取得 fx评级， fx总分， fx次数   然后进行归一化得到 f加权分数
        dataSetDateScore = dataSetDateScore.select(new String[]{"yrpg_epinum", "case " +
                        "when type = 'A' then yrpg_score*1.00/yrpg_type*0.3 " +
                        "when type = 'B' then yrpg_score*1.00/yrpg_type*0.4 " +
                        "when type = 'D' then yrpg_score*1.00/yrpg_type*0.3 END as score"})
                .groupBy(new String[]{"yrpg_epinum"}).sum("score").finish();

        dataSetDateScore.print(true);

        // Each rating's average score is weighted 0.3 for A, 0.4 for B and 0.3 for D, then summed
        // per event. For example, A rows of 8 and 10 give 18/2*0.3 = 2.7, and one B row of 9 gives
        // 3.6, for a total of 6.3. Ratings other than A, B and D match no case branch and get no
        // value.
        return dataSetDateScore;
    }


    /**
     * Looks up each listed user's main-job organization (ispartjob 0) and keeps one segment of its
     * full name as yrpg_org_name, keyed by user id.
     */
    private DataSet getUserOrg(ArrayList<Long> userIds){
        //限制主职
        QFilter qFilterDateUser1 = new QFilter("entryentity.ispartjob", "=", "0");
        //限制学术id
        QFilter qFilterDateUser3 = new QFilter("id", "in", userIds);

        //查询人员对应的组织结构
        DataSet dataSetDateOrg = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user",
                "id,name,entryentity.orgstructure.fullname as yrpg_org_name",
                new QFilter[]{qFilterDateUser1, qFilterDateUser3}, null);
        //处理结果只保留  xxx->事业群->业务中心->岗位小组 也就是第四段
        Collection<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS1, DATATYPES1);
        DataSet copy = dataSetDateOrg.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            Object[] resultValue = new Object[FIELDS1.length];
            resultValue[0] = next.getLong("id");
            String orgName = next.get("yrpg_org_name").toString();
            try {
                // Splitting on '_' turns a name such as A_B_C_D_E into D. A name with fewer than
                // four segments raises an index error, which is rethrown as a business exception
                // naming the user.
                String[] s = orgName.split("_");
                resultValue[1] = s[3];
                coll.add(resultValue);
            } catch (Exception e) {
                throw new KDBizException("请规范\"" + next.get("name") + "\"的人员组织！");
            }
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet resultDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs);
        return resultDataSet;
    }


}
