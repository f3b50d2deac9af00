/*
 * Keeps the derived columns of each activity plan-sheet row in step with the fields they depend
 * on. Row add, copy and delete operations and bill-number edits renumber the activity code of
 * every row. Edits to the date, company, customer or activity-form fields rebuild the activity
 * name. Changing the store record looks up that store's customer address and copies it into the
 * row's location. Changing the duration, staff or budget caps the budget at a limit built from
 * class hours and per-role wages. All handlers read and write through the same form model, and
 * each uses the row indexes from the change set it was given.
 */
package yrpg.slm.bllc.plugin.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 字段改变影响其他字段
 */
public class ActivityApplicationFieldChangeFormPlugin extends AbstractFormPlugin implements Plugin {

    /**
     * ORG and BILLNO are read as header values without a row index. The code, name, location and
     * budget keys are written per row, and the time, customer, activity-form, store, duration and
     * staff keys are read from the changed row's entity.
     */
    private static final String ORG = "org";
    private static final String BILLNO = "billno";
    private static final String YRPG_PLANSHEET = "yrpg_plansheet";
    private static final String YRPG_EVENTCODE = "yrpg_eventcode";
    private static final String YRPG_EVENTNAME = "yrpg_eventname";
    private static final String YRPG_CUSTOMERNUMBER = "yrpg_customernumber";
    private static final String YRPG_LINKAGENAME = "yrpg_linkagename";
    private static final String YRPG_DOORKEEPERDATA = "yrpg_doorkeeperdata";
    private static final String YRPG_LOCATION = "yrpg_newlocation";
    private static final String YRPG_DEVELOPACTIVITIES = "yrpg_developactivities";

    private static final String YRPG_EVENTTIME = "yrpg_eventtime";

    private static final String YRPG_PERIOD = "yrpg_period";
    private static final String YRPG_DOCTORS = "yrpg_doctors";
    private static final String YRPG_EVENTBUDGET = "yrpg_eventbudget";

    /**
     * Adding, copying or deleting an entry row shifts row positions, so codes are rebuilt for the
     * whole entry rather than only the touched row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if ("copyentryrow".equals(afterDoOperationEventArgs.getOperateKey())
                || "newentry".equals(afterDoOperationEventArgs.getOperateKey())
                || "deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            getEventCode();
        }
    }

    /**
     * Routes a field change to one handler by field key. The groups share no key, so each change
     * runs at most one handler.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();

        // Codes embed the bill number, so a new number must be pushed into every row.
        if (BILLNO.equals(fieldKey)) {
            getEventCode();
        }

        // 生成活动名称
        if (YRPG_EVENTTIME.equals(fieldKey) || ORG.equals(fieldKey) || YRPG_LINKAGENAME.equals(fieldKey)
                || YRPG_DEVELOPACTIVITIES.equals(fieldKey)) {
            getEventName(e);
        }

        // 根据所选门店档案查询对应地址信息
        if (YRPG_DOORKEEPERDATA.equals(fieldKey)) {
            storeAddressChange(e);
        }

        // A change to any input of the limit, or to the budget itself, re-checks the budget of the
        // changed rows.
        if (YRPG_PERIOD.equals(fieldKey) || YRPG_DOCTORS.equals(fieldKey) || YRPG_EVENTBUDGET.equals(fieldKey)) {
            eventBudgetLimit(e);
        }
    }

    /**
     * 根据单号自动生成活动活动编码
     */
    private void getEventCode() {
        // 获取单号
        String billno = (String) getModel().getValue(BILLNO);

        // 获取分录
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue(YRPG_PLANSHEET);

        // 遍历分录
        for (int i = 0; i < rows.size(); i++) {
            // Codes use the 1-based row position padded to two digits. With bill number X, row 0
            // gets X-01, row 8 gets X-09 and row 9 gets X-10. Rows at position 100 or later match
            // neither branch and keep whatever code they had.
            int index = i + 1;

            // 当活动数量小于10
            if (index < 10) {
                getModel().setValue(YRPG_EVENTCODE, billno + "-0" + index, i);
            } else {
                // 当活动数量在10-99之间
                if (index < 100) {
                    getModel().setValue(YRPG_EVENTCODE, billno + "-" + index, i);
                }
            }
        }
    }

    /**
     * 活动名称：年月日-主题公司-联动客户名称-活动形式
     */
    private void getEventName(PropertyChangedArgs e) {
        // 获取行号
        ChangeData[] changeSet = e.getChangeSet();
        // 主题公司在表头，其改变时遍历全部分录行
        boolean orgChanged = ORG.equals(e.getProperty().getName());
        // Read on every call, but only used when the header company changed and every row must be
        // rebuilt.
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue(YRPG_PLANSHEET);

        // 遍历行号
        for (int i = 0; i < (orgChanged ? rows.size() : changeSet.length); i++) {
            // 获取活动行号
            int rowIndex = orgChanged ? i : changeSet[i].getRowIndex();

            // For a header change the entity comes from the entry collection; otherwise it is the
            // row entity carried by the change data.
            DynamicObject dataEntity = orgChanged ? rows.get(i) : changeSet[i].getDataEntity();
            // A NullPointerException raised while building one row's name is caught, so that row
            // is left unchanged and the loop moves on to the next row.
            try {
                // 活动时间
                Date date = dataEntity.getDate(YRPG_EVENTTIME);
                // All four inputs must be present. If any is missing, the existing name is kept
                // rather than cleared.
                if (date != null) {
                    // 主题公司
                    DynamicObject org = (DynamicObject) getModel().getValue(ORG);
                    if (org != null) {
                        // 联动客户名称
                        DynamicObject linkage = dataEntity.getDynamicObject(YRPG_CUSTOMERNUMBER);
                        if (linkage != null) {
                            // 活动形式
                            String developActivities = dataEntity.getString(YRPG_DEVELOPACTIVITIES);
                            if (developActivities != null) {
                                // The pattern gives a four-digit year, two-digit month and
                                // two-digit day, each followed by its Chinese unit character.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                // 0年月日
                                String dateTime = sdf.format(date);
                                // 1主题公司
                                String orgName = org.getString("name");
                                // 2联动客户名称
                                String linkageName = linkage.getString("name");
                                // 3活动形式
                                String developActivitiesName;
                                // Turns the stored activity-form code into the text used in the
                                // name. Any code outside these four yields four full-width
                                // question marks.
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
                                    default:
                                        developActivitiesName = "？？？？";
                                        break;
                                }

                                // 活动名称
                                String eventName = dateTime + "-" + orgName + "-" + linkageName + "-"
                                        + developActivitiesName;
                                // For a header change rowIndex equals the loop counter, so every
                                // row in the entry is written in order.
                                getModel().setValue(YRPG_EVENTNAME, eventName, rowIndex);
                            }
                        }
                    }
                }
            } catch (NullPointerException npe) {
            }

        }
    }

    // 门店档案改变，活动地点联动变化
    private void storeAddressChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // The label lets the inner address loop jump straight to the next changed row once a
        // default address is written, which skips the first-row fallback below.
        changes:
        for (ChangeData changeData : changeSet) {
            // 获取活动行号
            int rowIndex = changeData.getRowIndex();

            DynamicObject dataEntity = changeData.getDataEntity();
            // 根据编号查询是否有地址信息
            DynamicObject newYrpgDoorkeeperdata = dataEntity.getDynamicObject(YRPG_DOORKEEPERDATA);

            // 如果新选的门店档案为空，则活动地点也置空
            if (newYrpgDoorkeeperdata == null) {
                // Clearing the store also clears the location, so a stale address is not left
                // behind.
                getModel().setValue(YRPG_LOCATION, null, rowIndex);
            } else {
                // 获取门店档案对应客户信息
                DynamicObject[] dataInfo = BusinessDataServiceHelper.load("rm_mkt_custom", // 标准客户
                        "customer_address,customer_address.address,customer_address.default_address", // 客户地址、客户地址.地址、客户地址.默认地址
                        new QFilter[] {new QFilter("number", "=", newYrpgDoorkeeperdata.getString("number"))});
                // 没有对应的标准客户时，活动地点不变
                if (dataInfo.length == 0) {
                    // When no customer has the store's number, the location keeps its previous
                    // value.
                    continue;
                }
                // If several customers share the number, only the first one loaded is used.
                DynamicObjectCollection rows = dataInfo[0].getDynamicObjectCollection("customer_address");

                // 遍历门店档案的地址分录
                for (DynamicObject row : rows) {
                    // 判断分录行是否为默认地址
                    boolean defaultAddress = row.getBoolean("default_address");
                    // 获取详细地址信息
                    String address = row.getString("address");
                    // 如果是默认地址，则设置默认地址到活动地点
                    if (defaultAddress) {
                        getModel().setValue(YRPG_LOCATION, address, rowIndex);
                        continue changes;
                    }

                }

                // 如果没有找到默认地址，则使用第一行地址数据
                if (!rows.isEmpty()) {
                    // No address flagged as default, so the first address row is used. A customer
                    // with no address rows leaves the location unchanged.
                    String address = rows.get(0).getString("address");
                    getModel().setValue(YRPG_LOCATION, address, rowIndex);
                }
            }
        }
    }

    // 活动预算限制
    private void eventBudgetLimit(PropertyChangedArgs e) {
        // Each changed row is checked on its own, and only that row's budget is rewritten.
        ChangeData[] changeSet = e.getChangeSet();

        for (ChangeData changeData : changeSet) {
            // 获取活动行号
            int rowIndex = changeData.getRowIndex();

            DynamicObject dataEntity = changeData.getDataEntity();

            // 时长为空时，预算必为零
            if (dataEntity.getDynamicObject(YRPG_PERIOD) == null) {
                // With no duration the limit is zero, so the budget is forced to zero whatever was
                // entered.
                getModel().setValue(YRPG_EVENTBUDGET, 0, rowIndex);
            } else {
                // Class hours use integer division by 30. For example, 95 minutes gives 3 class
                // hours, and anything under 30 minutes gives 0, which makes the limit 0.
                DynamicObject period = dataEntity.getDynamicObject(YRPG_PERIOD);
                // 活动时长
                int periodMinute = period.getInt("yrpg_minute");
                // 活动课时
                int classHour = periodMinute / 30;
                // 校验时，当活动人员类型不为空时参与计算
                if (dataEntity.getDynamicObjectCollection(YRPG_DOCTORS).isEmpty()) {
                    // 设置活动预算为零
                    getModel().setValue(YRPG_EVENTBUDGET, 0, rowIndex);
                } else {
                    // A budget is allowed only when at least one staff member is selected; an
                    // empty list forces zero.
                    DynamicObjectCollection doctors = dataEntity.getDynamicObjectCollection(YRPG_DOCTORS);
                    // 获取当前活动预算
                    BigDecimal eventBudget = dataEntity.getBigDecimal(YRPG_EVENTBUDGET);
                    // 当预算为负数时，限定为零
                    if (eventBudget.compareTo(BigDecimal.valueOf(0)) < 0) {
                        getModel().setValue(YRPG_EVENTBUDGET, 0, rowIndex);
                        // A negative budget is reset to zero and no limit is computed for this
                        // row.
                        this.getView().showTipNotification("活动预算不能为负数。");
                    } else {
                        // 对应：厅经理、课老师、营养师、助教、超市店员、兼职询问
                        int[] classHourWages = {1000, 1000, 800, 500, 300, 200};
                        // 人员限制，厅经理、课老师、营养师、助教、超市店员、兼职询问
                        BigDecimal sumLimit = new BigDecimal(0);

                        // The limit is the sum over staff of class hours times the hourly wage of
                        // each person's role. For example, 3 class hours with roles 0 and 3 gives
                        // 3×1000 + 3×500 = 4500.
                        for (DynamicObject doctor : doctors) {
                            // 人员岗位
                            String jobTitle = ((DynamicObject)doctor.get("fbasedataid")).getString("job_title");
                            int jobTitleNumber;
                            try {
                                // The Integer constructor parses with parseInt, so a null title
                                // throws NumberFormatException here as well.
                                jobTitleNumber = new Integer(jobTitle);
                            } catch (NumberFormatException nfe) {
                                // 岗位为空或非数字时不计入
                                continue;
                            }
                            // Role numbers outside 0 to 5 add nothing to the limit. Inside that
                            // range the number indexes the wage table in the order listed above.
                            if (jobTitleNumber >= 0 && jobTitleNumber < classHourWages.length) {
                                int classHourWage = classHourWages[jobTitleNumber];
                                // The product is taken as a long so a large class-hour count
                                // cannot overflow int before being added.
                                sumLimit = sumLimit.add(BigDecimal.valueOf((long)classHour * classHourWage));
                            }

                        }
                        // 对输入预算进行对比
                        if (eventBudget.compareTo(sumLimit) > 0) {
                            // Only a budget above the limit is lowered. With a limit of 4500 and
                            // an entered budget of 5000, the row is set to 4500 and the tip shows
                            // 4500; a budget at or below the limit stays as entered.
                            getModel().setValue(YRPG_EVENTBUDGET, sumLimit, rowIndex);
                            this.getView().showTipNotification("活动预算超出，最高额度" + sumLimit + "元。");
                        }
                    }
                }
            }

        }
    }
}
