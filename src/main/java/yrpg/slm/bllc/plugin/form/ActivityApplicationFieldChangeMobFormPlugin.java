/*
 * Mobile-form plugin that recomputes the plan-sheet row fields whenever their sources change.
 * After entry rows are added, copied or deleted, or when the bill number changes, every row's
 * activity code is renumbered. Edits to the time, company, customer or activity form rebuild the
 * activity name. A store change loads the matching customer's address into the location. Edits to
 * the duration, staff or budget clamp the budget between zero and a wage-based limit. Every
 * handler writes back through the form model at the row index taken from the change set, or at
 * every row when a header value drives the change.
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
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 字段改变影响其他字段
 */
public class ActivityApplicationFieldChangeMobFormPlugin extends AbstractMobFormPlugin implements Plugin {

    /**
     * ORG and BILLNO are header values read without a row; the remaining keys are row columns of
     * the YRPG_PLANSHEET entry, which this plugin reads from or writes to.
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
     * Entry row count or order changes after these operations, so all activity codes are rebuilt.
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
     * Dispatches on the changed field's key. The four key groups do not overlap, so at most one
     * handler runs per change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();

        if (BILLNO.equals(fieldKey)) {
            this.getEventCode();
        }

        if (YRPG_EVENTTIME.equals(fieldKey) || ORG.equals(fieldKey) || YRPG_LINKAGENAME.equals(fieldKey)
                || YRPG_DEVELOPACTIVITIES.equals(fieldKey)) {
            this.getEventName(e);
        }

        if (YRPG_DOORKEEPERDATA.equals(fieldKey)) {
            this.storeAddressChange(e);
        }

        if (YRPG_PERIOD.equals(fieldKey) || YRPG_DOCTORS.equals(fieldKey) || YRPG_EVENTBUDGET.equals(fieldKey)) {
            this.eventBudgetLimit(e);
        }
    }

    /**
     * Writes bill number, a hyphen and the two-digit 1-based row position into each row, for
     * example X-01 for the first row and X-10 for the tenth. Rows past the ninety-ninth are
     * skipped and keep their old code.
     */
    private void getEventCode() {
        String billno = (String)this.getModel().getValue(BILLNO);
        DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getValue(YRPG_PLANSHEET);

        for(int i = 0; i < rows.size(); ++i) {
            int index = i + 1;
            if (index < 10) {
                this.getModel().setValue(YRPG_EVENTCODE, billno + "-0" + index, i);
            } else if (index < 100) {
                this.getModel().setValue(YRPG_EVENTCODE, billno + "-" + index, i);
            }
        }

    }

    /**
     * Builds the name as date, company, customer and activity form joined by hyphens.
     */
    private void getEventName(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // The company is a header field, so its change event carries no meaningful entry rows; in
        // that case every entry row is rebuilt instead of only the changed ones.
        boolean orgChanged = ORG.equals(e.getProperty().getName());
        DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getValue(YRPG_PLANSHEET);

        for(int i = 0; i < (orgChanged ? rows.size() : changeSet.length); ++i) {
            int rowIndex = orgChanged ? i : changeSet[i].getRowIndex();
            DynamicObject dataEntity = orgChanged ? rows.get(i) : changeSet[i].getDataEntity();

            // A NullPointerException on one row is caught, that row is skipped, and the remaining
            // rows are still processed.
            try {
                Date date = dataEntity.getDate(YRPG_EVENTTIME);
                // Each of date, company, customer and activity form must be set, or the row's
                // existing name stays as it is.
                if (date != null) {
                    DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                    if (org != null) {
                        DynamicObject linkage = dataEntity.getDynamicObject(YRPG_CUSTOMERNUMBER);
                        if (linkage != null) {
                            String developActivities = dataEntity.getString(YRPG_DEVELOPACTIVITIES);
                            if (developActivities != null) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                String dateTime = sdf.format(date);
                                String orgName = org.getString("name");
                                String linkageName = linkage.getString("name");
                                String developActivitiesName;
                                // Unknown activity-form codes fall to the default and produce four
                                // full-width question marks in the name.
                                switch(developActivities) {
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
                                }

                                String eventName = dateTime + "-" + orgName + "-" + linkageName + "-" + developActivitiesName;
                                this.getModel().setValue(YRPG_EVENTNAME, eventName, rowIndex);
                            }
                        }
                    }
                }
            } catch (NullPointerException npe) {
            }
        }

    }

    /**
     * For each changed row, sets the location from the selected store's customer record: the
     * default address if one is flagged, else the first address, else nothing.
     */
    private void storeAddressChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();

        changes:
        for(ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject dataEntity = changeData.getDataEntity();
            DynamicObject newYrpgDoorkeeperdata = dataEntity.getDynamicObject(YRPG_DOORKEEPERDATA);
            // An emptied store selection empties the location too.
            if (newYrpgDoorkeeperdata == null) {
                this.getModel().setValue(YRPG_LOCATION, null, rowIndex);
            } else {
                // Looks up customers whose number equals the store's number, loading only the
                // address entry and its address and default flag.
                DynamicObject[] dataInfo = BusinessDataServiceHelper.load("rm_mkt_custom", "customer_address,customer_address.address,customer_address.default_address", new QFilter[]{new QFilter("number", "=", newYrpgDoorkeeperdata.getString("number"))});
                // No matching customer leaves the location as it was.
                if (dataInfo.length == 0) {
                    continue;
                }
                // Only the first loaded customer is consulted when more than one matches.
                DynamicObjectCollection rows = dataInfo[0].getDynamicObjectCollection("customer_address");

                for(DynamicObject row : rows) {
                    boolean defaultAddress = row.getBoolean("default_address");
                    String address = row.getString("address");
                    if (defaultAddress) {
                        this.getModel().setValue(YRPG_LOCATION, address, rowIndex);
                        // The labeled continue skips the first-row fallback once a default address
                        // has been set for this row.
                        continue changes;
                    }
                }

                // An empty address list writes nothing, so the previous location remains.
                if (!rows.isEmpty()) {
                    String address = rows.get(0).getString("address");
                    this.getModel().setValue(YRPG_LOCATION, address, rowIndex);
                }
            }
        }

    }

    /**
     * Clamps each changed row's budget to the range from zero to a limit built from class hours
     * and staff roles.
     */
    private void eventBudgetLimit(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();

        for(ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject dataEntity = changeData.getDataEntity();
            // A missing duration forces the budget to zero.
            if (dataEntity.getDynamicObject(YRPG_PERIOD) == null) {
                this.getModel().setValue(YRPG_EVENTBUDGET, 0, rowIndex);
            } else {
                DynamicObject period = dataEntity.getDynamicObject(YRPG_PERIOD);
                int periodMinute = period.getInt("yrpg_minute");
                // Whole 30-minute blocks only: 60 minutes gives 2, 89 gives 2, 29 gives 0.
                int classHour = periodMinute / 30;
                // No staff selected forces the budget to zero.
                if (dataEntity.getDynamicObjectCollection(YRPG_DOCTORS).isEmpty()) {
                    this.getModel().setValue(YRPG_EVENTBUDGET, 0, rowIndex);
                } else {
                    DynamicObjectCollection doctors = dataEntity.getDynamicObjectCollection(YRPG_DOCTORS);
                    BigDecimal eventBudget = dataEntity.getBigDecimal(YRPG_EVENTBUDGET);
                    // Negative budgets are reset to zero with a tip, and the limit is not
                    // computed.
                    if (eventBudget.compareTo(BigDecimal.valueOf(0L)) < 0) {
                        this.getModel().setValue(YRPG_EVENTBUDGET, 0, rowIndex);
                        this.getView().showTipNotification("活动预算不能为负数。");
                    } else {
                        int[] classHourWages = new int[]{1000, 1000, 800, 500, 300, 200};
                        BigDecimal sumLimit = new BigDecimal(0);

                        // Adds class hours times the hourly wage of each staff member's role. For
                        // example, 2 class hours with roles 1, 2 and 5 gives 2000 + 1600 + 400 =
                        // 4000.
                        for(DynamicObject doctor : doctors) {
                            String jobTitle = ((DynamicObject)doctor.get("fbasedataid")).getString("job_title");
                            int jobTitleNumber;
                            try {
                                // A null or non-numeric role throws NumberFormatException and that
                                // person is not counted.
                                jobTitleNumber = new Integer(jobTitle);
                            } catch (NumberFormatException nfe) {
                                continue;
                            }
                            // Role numbers outside the six wage slots add nothing.
                            if (jobTitleNumber >= 0 && jobTitleNumber < classHourWages.length) {
                                int classHourWage = classHourWages[jobTitleNumber];
                                // A long product keeps hours times wage from overflowing int.
                                sumLimit = sumLimit.add(BigDecimal.valueOf((long)classHour * classHourWage));
                            }
                        }

                        // Only an over-limit budget is reduced to the limit. For example, 5000
                        // against 4000 becomes 4000 with a tip; values up to the limit are kept.
                        if (eventBudget.compareTo(sumLimit) > 0) {
                            this.getModel().setValue(YRPG_EVENTBUDGET, sumLimit, rowIndex);
                            this.getView().showTipNotification("活动预算超出，最高额度" + sumLimit + "元。");
                        }
                    }
                }
            }
        }

    }
}
