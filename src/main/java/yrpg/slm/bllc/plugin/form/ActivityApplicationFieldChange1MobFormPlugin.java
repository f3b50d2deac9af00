package yrpg.slm.bllc.plugin.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Mobile form plugin for the activity application, with the same field keys and the same rules for
 * entry-row code, name, location and budget cap as the desktop form plugin.
 */
public class ActivityApplicationFieldChange1MobFormPlugin extends AbstractMobFormPlugin implements Plugin {
    private final static String ORG="org";//组织
    private final static String BILLNO="billno";//单据编号
    private final static String YRPG_PLANSHEET1 ="yrpg_plansheet1";//【分录】计划行
    private final static String YRPG_EVENTCODE = "yrpg_textfield";
    private final static String YRPG_EVENTNAME = "yrpg_textfield1";
    private final static String YRPG_CUSTOMERNUMBER = "yrpg_basedatafield2";
    private final static String YRPG_LINKAGENAME = "yrpg_basedatapropfield";
    private final static String YRPG_DOORKEEPERDATA = "yrpg_basedatafield3";
    private final static String YRPG_LOCATION = "yrpg_newlocation1";
    private final static String YRPG_DEVELOPACTIVITIES = "yrpg_combofield";
    private final static String YRPG_EVENTTIME = "yrpg_datefield";
    private final static String YRPG_PERIOD = "yrpg_period1";
    private final static String YRPG_DOCTORS = "yrpg_doctors1";
    private final static String YRPG_EVENTBUDGET = "yrpg_eventbudget1";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if("copyentryrow".equals(afterDoOperationEventArgs.getOperateKey())||
                "newentry".equals(afterDoOperationEventArgs.getOperateKey())||
                "deleteentry".equals(afterDoOperationEventArgs.getOperateKey())){
            // Codes are rebuilt for every row after copying, adding or deleting a row, so they
            // stay numbered from 01 in row order with no gaps.
            getEventCode();
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey=e.getProperty().getName();
        //获取单据后默认获取一次【活动单号】
        if (BILLNO.equals(fieldKey)){
            getEventCode();
        }
        //组织、联动名称、发展活动、时间设置【活动名称】
        if(YRPG_EVENTTIME.equals(fieldKey)
                ||ORG.equals(fieldKey)
                ||YRPG_LINKAGENAME.equals(fieldKey)
                ||YRPG_DEVELOPACTIVITIES.equals(fieldKey)){
            getEventName(e);
        }
        //设定门店后默认获取一次【修改后的地点】
        if(YRPG_DOORKEEPERDATA.equals(fieldKey)){
            storeAddressChange(e);
        }
        //活动时间、医师、活动预算会对活动预算进行限制。
        if(YRPG_PERIOD.equals(fieldKey)||YRPG_DOCTORS.equals(fieldKey)||YRPG_EVENTBUDGET.equals(fieldKey)){
            // If writing back the budget runs this handler again, the new value is 0 or within the
            // limit, so it is not changed a second time.
            eventBudgetLimit(e);
        }
    }

    /*
     * 功能：获取活动单号的值
     * 返回：分录。
     * 规格：单据编号 + “-”+顺序号。
     * 点击：自动获取一次。
     *      分录增行的情况下自动获取。
     * */
    private void getEventCode(){
        String billno = (String) this.getModel().getValue(BILLNO);
        DynamicObjectCollection plansheet1 = (DynamicObjectCollection) this.getModel().getValue(YRPG_PLANSHEET1);
        for (int i = 0; i < plansheet1.size(); i++) {
            // Sequence numbers are padded to two digits: row 1 gives billno-01, row 12 gives
            // billno-12. From the 100th row on no code is written, so those rows keep what they
            // had.
            if (i + 1 < 10) {
                this.getModel().setValue(YRPG_EVENTCODE, billno + "-0" + (i + 1), i);
            } else if (i + 1 < 100) {
                this.getModel().setValue(YRPG_EVENTCODE, billno + "-" + (i + 1), i);
            }
        }
    }

    /*
     * 功能：活动名称
     * 返回：分录。
     * 规格：活动时间+组织+联动名称+发展活动
     * 点击：分录的行中 活动时间或者组织改变时调用
     * */
    private void getEventName(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        //组织在表头，其改变时遍历全部分录行
        boolean orgChanged = ORG.equals(e.getProperty().getName());
        DynamicObjectCollection plansheet1 = (DynamicObjectCollection) this.getModel().getValue(YRPG_PLANSHEET1);
        // Org is a header field, so its change set does not point at entry rows; in that case
        // every entry row is rebuilt, otherwise only the changed rows are.
        for (int i = 0; i < (orgChanged ? plansheet1.size() : changeSet.length); i++) {
            int rowIndex = orgChanged ? i : changeSet[i].getRowIndex();
            DynamicObject row = orgChanged ? plansheet1.get(i) : changeSet[i].getDataEntity();
            //判断时间
            try {
                // A NullPointerException anywhere in this block is swallowed, so that row keeps
                // its old name and the loop goes on to the next row.
                Date eventDate = row.getDate(YRPG_EVENTTIME);
                // A name is written only when date, org, linked base data and activity code are
                // all set; if any is missing the row keeps its old name.
                if (eventDate != null) {
                    //判断组织
                    DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                    if (org != null) {
                        DynamicObject linkage = row.getDynamicObject(YRPG_CUSTOMERNUMBER);
                        if (linkage != null) {
                            //获取发展活动
                            String developActivities = row.getString(YRPG_DEVELOPACTIVITIES);
                            if (developActivities != null) {
                                //创建日期格式规范
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                String dateTime = sdf.format(eventDate);
                                String orgName = org.getString("name");
                                String linkageName = linkage.getString("name");
                                //设置活动名称
                                String developActivitiesName;
                                switch (developActivities) {
                                    case "JKZX":
                                        developActivitiesName = "健康咨询";
                                        break;
                                    case "HZJY":
                                        developActivitiesName = "患者教育";
                                        break;
                                    case "DYJY":
                                        developActivitiesName = "店员教育";
                                        break;
                                    case "SQHD":
                                        developActivitiesName = "社区活动";
                                        break;
                                    // Codes outside the four known values still produce a name,
                                    // with a placeholder label.
                                    default:
                                        developActivitiesName = "？？？？";
                                        break;
                                }
                                // Parts are joined with "-" in the order date, org name, linked
                                // name, activity label.
                                String eventName = dateTime + "-" + orgName + "-" + linkageName + "-" + developActivitiesName;
                                this.getModel().setValue(YRPG_EVENTNAME, eventName, rowIndex);
                            }
                        }
                    }
                }
            } catch (NullPointerException exception) {
                //忽略空值异常
            }
        }
    }
    /*
     * 功能：修改后的地点
     * 返回：分录。
     * 规格：dynamicObject（默认值的地址）
     * 点击：分录的行中【门店资料】改变调用
     * */
    private void storeAddressChange(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        changes:
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject row = changeData.getDataEntity();
            DynamicObject newYrpgDoorkeeperdata = row.getDynamicObject(YRPG_DOORKEEPERDATA);
            if(newYrpgDoorkeeperdata==null){
                // Clearing the store also clears the location.
                this.getModel().setValue(YRPG_LOCATION,null,rowIndex);
            } else{
                //根据field获取数据库数据
                String customerEntity = "rm_mkt_custom";
                String selectProperties = "customer_address,customer_address.address,customer_address.default_address";
                QFilter[] filters = new QFilter[] {
                        new QFilter("number", "=", newYrpgDoorkeeperdata.getString("number")),
                };
                // Only the first customer matching the store number is used.
                DynamicObject[] dataInfo = BusinessDataServiceHelper.load(customerEntity, selectProperties, filters);
                //没有对应的标准客户时，地点不变
                if (dataInfo.length == 0) {
                    continue;
                }
                DynamicObjectCollection addresses = dataInfo[0].getDynamicObjectCollection("customer_address");
                for (DynamicObject dynamicObject : addresses) {
                    //获取默认地址
                    boolean defaultAddress = dynamicObject.getBoolean("default_address");
                    //获取地址
                    String address = dynamicObject.getString("address");
                    if (defaultAddress) {
                        this.getModel().setValue(YRPG_LOCATION, address, rowIndex);
                        // The first default address wins; the labelled continue skips the
                        // first-address fallback and moves to the next changed row.
                        continue changes;
                    }
                }
                //解决默认地址不存在的问题，设置默认地址为收货地址列表的第一位。
                if(!addresses.isEmpty()){
                    String address = addresses.get(0).getString("address");
                    this.getModel().setValue(YRPG_LOCATION, address, rowIndex);
                }
            }
        }
    }
    /*
     * 功能：活动预算金额的上限，注意使用精度
     * 返回：分录。
     * 规格：活动时间和人员的等级乘积
     * 点击：分录的行中【活动时间】and【医师】改变调用
     * 范围：BigDecimal 、 int
     * */
    private void eventBudgetLimit(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject row = changeData.getDataEntity();
            //获取时长
            if(row.getDynamicObject(YRPG_PERIOD)==null){
                // With no period set the budget is reset to 0.
                this.getModel().setValue(YRPG_EVENTBUDGET,0,rowIndex);
            }else{
                DynamicObject yrpgPeriod = row.getDynamicObject(YRPG_PERIOD);
                int minute = yrpgPeriod.getInt("yrpg_minute");
                // Integer division counts whole 30-minute class hours only: 75 minutes gives 2,
                // and anything under 30 gives 0, which makes the limit 0.
                int classHour = minute / 30;
                //获取医生
                if(row.getDynamicObjectCollection(YRPG_DOCTORS).isEmpty()){
                    // With no doctors the budget is reset to 0.
                    this.getModel().setValue(YRPG_EVENTBUDGET,0,rowIndex);
                }else{
                    DynamicObjectCollection yrpgDoctors = row.getDynamicObjectCollection(YRPG_DOCTORS);
                    //判断预算是否负数
                    BigDecimal eventBudget = row.getBigDecimal(YRPG_EVENTBUDGET);
                    // A negative budget is reset to 0 and the user is told; the limit check does
                    // not run in that case.
                    if(eventBudget.compareTo(BigDecimal.valueOf(0))<0){
                        this.getModel().setValue(YRPG_EVENTBUDGET,0,rowIndex);
                        this.getView().showTipNotification("活动预算不能为负数。");
                    }else{
                        // Class-hour wage per doctor level, indexed by the numeric job title.
                        int[] classHourWages = {1000, 1000, 800, 500, 300, 200};
                        BigDecimal sumLimit = new BigDecimal(0);
                        for (DynamicObject doctor : yrpgDoctors) {
                            //获取人员等级值
                            String jobTitle = ((DynamicObject)doctor.get("fbasedataid")).getString("job_title");
                            int jobTitleNumber;
                            try {
                                // A null or non-numeric job title throws NumberFormatException
                                // here, and that doctor is skipped.
                                jobTitleNumber = new Integer(jobTitle);
                            } catch (NumberFormatException exception) {
                                //岗位为空或非数字时不计入
                                continue;
                            }
                            // A level outside 0 to 5 adds nothing to the limit rather than
                            // failing.
                            if(jobTitleNumber>=0&&jobTitleNumber<classHourWages.length){
                                int classHourWage = classHourWages[jobTitleNumber];
                                // The product is taken as long so a large minute count cannot
                                // overflow int. Example: 60 minutes gives 2 class hours; doctors
                                // at levels 0 and 3 give 2*1000 + 2*500 = 3000.
                                sumLimit = sumLimit.add(BigDecimal.valueOf((long) classHour * classHourWage));
                            }
                        }
                        // Only a budget above the limit is lowered to it; a budget at or below the
                        // limit is kept as entered.
                        if(eventBudget.compareTo(sumLimit)>0){
                            this.getModel().setValue(YRPG_EVENTBUDGET,sumLimit,rowIndex);
                            this.getView().showTipNotification("活动预算超出，最高额度"+sumLimit+"元。");
                        }
                    }
                }
            }

        }
    }

}
