package yrpg.slm.bllc.plugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Toolbar plugin on the ranking report. It turns the rows currently shown into one audited monthly
 * reward bill, paying 1000 to about the top tenth of qualifying officers.
 */
public class AcademicRankingMoneyReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // checkData runs outside the try, so its KDBizException messages reach the user unchanged.
        // Only KDException thrown inside makeMoney is replaced by the generic failure notice.
        if ("yrpg_ack".equals(itemKey)) {
            checkData();
            try {
                makeMoney();
                this.getView().showSuccessNotification("学术专员联动活动月度奖励单-生成成功");
            } catch (KDException e) {
                this.getView().showErrorNotification("学术专员联动活动月度奖励单-生成失败");
            }
        }

    }

    /**
     * Rejects the click in three cases: no period is chosen, a reward bill for the period already
     * exists, or any shown row belongs to another period.
     */
    public void checkData(){
        DynamicObject searchDate = (DynamicObject) this.getModel().getValue("yrpg_search_date");//选择期间字段
        if (searchDate == null) {
            throw new KDBizException("请选择月份！");
        }

        // An existing bill is found when the period number appears anywhere in billno. This check
        // only works if the code rule puts that number into the bill number.
        DataSet dataSet = QueryServiceHelper.queryDataSet("","yrpg_monthreward_officer","billno"
                ,new QFilter[]{new QFilter("billno", "like","%"+searchDate.get("number")+"%")},null);
        if(dataSet.isEmpty()==false){
            dataSet.close();
            throw new KDBizException("已存在相同期间的“学术专员联动活动月度奖励单”。");
        }
        dataSet.close();

        ReportList billList = this.getView().getControl("reportlistap");
        int rowCount = billList.getReportModel().getRowCount();
        // Report rows are read from index 1 through rowCount inclusive.
        for (int i = 1; i <= rowCount; i++) {
            DynamicObject daydata = billList.getReportModel().getRowData(i);
            if (!daydata.getString("yrpg_datetime").equals(searchDate.get("number").toString())) {
                throw new KDBizException(" 存在过滤期间与报表期间不匹配。");
            }
        }
    }

    /**
     * Builds the bill from the shown report rows and saves it already audited. Only rewarded rows
     * end up in the entry.
     */
    public void makeMoney(){
        ReportList billList = this.getView().getControl("reportlistap");
        int rowCount = billList.getReportModel().getRowCount();

        // 获取当前用户id
        long userID = UserServiceHelper.getCurrentUserId();
        // 通过用户id获取当前用户
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");

        // 接口创建 yrpg_monthreward_officer 学术专员联动活动月度奖励单
        DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_monthreward_officer");
        //获取编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(totalsavedata.getDataEntityType().getName(), totalsavedata, null);
        //设值期间
        totalsavedata.set("yrpg_period",this.getModel().getValue("yrpg_search_date"));
        //设置单据编码
        String billno = CodeRuleServiceHelper.getNumber(codeRule,totalsavedata);
        totalsavedata.set("billno",billno);
        //单据状态
        totalsavedata.set("billstatus", "C");
        //创建者、审核者
        totalsavedata.set("creator",user);
        // The current user is recorded as both creator and auditor, to match status C.
        totalsavedata.set("auditor",user);

        // 获取单据体
        DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("yrpg_entryentity");
        //存储报表数据
        List<DynamicObject> entryRows = new ArrayList<>();
        for (int i = 1; i <= rowCount; i++) {
            // Only officers with at least 3 activities become candidates. Rows below that are
            // dropped before the headcount is taken.
            DynamicObject daydata = billList.getReportModel().getRowData(i);
            //获取统计完成总数量
            if(daydata.getInt("yrpg_activity_num")>=3){
                // 单据体增加数据
                DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
                entry.set("yrpg_officers",daydata.getDynamicObject("yrpg_name"));
                entry.set("yrpg_org_name",daydata.getString("yrpg_org_name"));
                entry.set("yrpg_datetime",daydata.getString("yrpg_datetime"));
                entry.set("yrpg_activity_num",daydata.getInt("yrpg_activity_num"));
                entry.set("yrpg_act_scoreavg",daydata.getBigDecimal("yrpg_act_scoreavg"));
                entryRows.add(entry);
            }
        }

        //求标准奖励人数
        int headcount = entryRows.size();//人数
        // The standard reward count is a tenth of the candidates, rounded up only when the
        // remainder is 6 or more. For example, 25 candidates give 2, 26 give 3, and fewer than 6
        // give 0.
        int x = headcount/10;//求整除
        int y = headcount%10;//求余数
        int redhead = 0;
        if(y>=6) redhead =x+1;
        else redhead = x;

        //全部评级降序
        entryRows.sort(new Comparator<DynamicObject>() {
            // Sorts by average score descending, then by activity count descending.
            // BigDecimal.equals also compares scale, so 2.5 and 2.50 count as different scores
            // here and in the loop below. A null score or count throws.
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                BigDecimal o1avgscore = o1.getBigDecimal("yrpg_act_scoreavg");
                BigDecimal o2avgscore = o2.getBigDecimal("yrpg_act_scoreavg");
                BigDecimal o1activitynum = o1.getBigDecimal("yrpg_activity_num");
                BigDecimal o2activitynum = o2.getBigDecimal("yrpg_activity_num");
                if(o1avgscore.equals(o2avgscore)){
                    return -o1activitynum.compareTo(o2activitynum);//平均分相等权重活动次数多
                }
                return -o1avgscore.compareTo(o2avgscore);
            }
        });

        // Rows receive 1000 in sorted order until the standard count is used up. Rows tied on both
        // score and count are never split at the cutoff.
        List<DynamicObject> resultList = new ArrayList<>(); //存储最后结果
        //开始处理前10相等及奖励问题
        for (int i = 1; i <= entryRows.size(); i++) {
            DynamicObject nowEntryRow = entryRows.get(i - 1);//当前行数据
            // The count is checked only before a row is taken, so a tie group can push it below
            // zero. With 1 left and three rows tied on score and count, all three get 1000.
            if(redhead<=0) break;//如果奖励人数到标准提前退出循环功能
            // Always true here, since candidates were already filtered to 3 or more.
            if(nowEntryRow.getInt("yrpg_activity_num")>= 3){//前提统计次数必须大于等于3

                if (i == entryRows.size()) { //当前是最后一行直接奖励
                    nowEntryRow.set("yrpg_money", BigDecimal.valueOf(1000));
                    //结果集添加
                    redhead--;
                    resultList.add(nowEntryRow);
                } else {//还不是最后一行，对比当前和下一行是否相同
                    //获取下一行奖励数据
                    DynamicObject nextEntryRow = entryRows.get(i);
                    BigDecimal o1avgscore = nowEntryRow.getBigDecimal("yrpg_act_scoreavg");
                    BigDecimal o2avgscore = nextEntryRow.getBigDecimal("yrpg_act_scoreavg");

                    if (!o1avgscore.equals(o2avgscore)) {//如果平均分不等直接奖励
                        nowEntryRow.set("yrpg_money", BigDecimal.valueOf(1000));
                        //结果集添加
                        redhead--;
                        resultList.add(nowEntryRow);
                    } else {//平均分如果持平开始比对次数
                        int o1activitynum = nowEntryRow.getInt("yrpg_activity_num");
                        int o2activitynum = nextEntryRow.getInt("yrpg_activity_num");
                        // A tie needs both equal score and equal count. Same score with different
                        // counts is not a tie, because the sort already ordered those rows by
                        // count.
                        if(o1activitynum==o2activitynum){//次数相同进入配对奖励阶段
                            nowEntryRow.set("yrpg_money", BigDecimal.valueOf(1000));
                            //结果集添加
                            redhead--;
                            resultList.add(nowEntryRow);

                            nextEntryRow.set("yrpg_money", BigDecimal.valueOf(1000));
                            redhead--;
                            //结果集添加
                            resultList.add(nextEntryRow);

                            //处理前十平均分和活动次数都一样特殊情况
                            i++;//相等越过
                            for (int j=i+1;j<=entryRows.size();j++){//循环寻找和当前行一样的奖励！避免相同权重三个人以上情况
                                DynamicObject tmpentryRow = entryRows.get(j - 1);
                                BigDecimal tmpo2avgscore = tmpentryRow.getBigDecimal("yrpg_act_scoreavg");
                                int tmpo2activitynum = tmpentryRow.getInt("yrpg_activity_num");
                                // Compares with the next row's values, which equal the current
                                // row's in this branch.
                                if(tmpo2avgscore.equals(o2avgscore)&&tmpo2activitynum==o2activitynum){
                                    tmpentryRow.set("yrpg_money", BigDecimal.valueOf(1000));
                                    redhead--;
                                    resultList.add(tmpentryRow);
                                    i++;
                                }else{
                                    break;
                                }
                            }
                        }else{//次数没有相同直接奖励
                            nowEntryRow.set("yrpg_money", BigDecimal.valueOf(1000));
                            //结果集添加
                            redhead--;
                            resultList.add(nowEntryRow);
                        }
                    }
                }
            }
        }


        //保存数据
        entryentity.clear();
        // Entry rows were built with the entry type, but only the rewarded ones are attached.
        // Qualifying rows past the cutoff are not saved.
        entryentity.addAll(resultList);

        // With fewer than 6 candidates nobody is rewarded, and the bill is still saved with an
        // empty entry.
        SaveServiceHelper.save(new DynamicObject[]{totalsavedata});
    }



}
