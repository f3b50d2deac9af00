/*
 * When an activity change order's operation completes, writes its plan entries back onto the
 * originating activity application. For each change order, manageOneBill traces the source bills
 * through BOTP link tracking and loads the application with its yrpg_plansheet entry columns. It
 * aligns those rows by index with the change order's yrpg_plansheet1 rows, adding or trimming
 * application rows so the counts match. copyOneRow then copies the values row by row, and the
 * application is saved. onPreparePropertys must list each change order field that copyOneRow
 * reads, or those values are not loaded.
 */
package yrpg.slm.bllc.plugin.operate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ActivityChangeAuditWriteBackOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预置字段，供后续使用
        e.getFieldKeys().add("yrpg_plansheet");
        // Listing keys here loads them on the change order entities handed to
        // afterExecuteOperationTransaction; seq gives each entry row its row number.
        e.getFieldKeys().add("yrpg_plansheet.seq");
        e.getFieldKeys().add("yrpg_plansheet1");
        e.getFieldKeys().add("yrpg_plansheet1.seq");
        e.getFieldKeys().add("yrpg_eventcode");
        e.getFieldKeys().add("yrpg_eventname");
        e.getFieldKeys().add("yrpg_principal");
        e.getFieldKeys().add("yrpg_customernumber");
        e.getFieldKeys().add("yrpg_linkagename");
        e.getFieldKeys().add("yrpg_levelcity");
        e.getFieldKeys().add("yrpg_doorkeeperdata");
        e.getFieldKeys().add("yrpg_storename");
        e.getFieldKeys().add("yrpg_newlocation");
        e.getFieldKeys().add("yrpg_representative");
        e.getFieldKeys().add("yrpg_newretailphone");
        e.getFieldKeys().add("yrpg_managername");
        e.getFieldKeys().add("yrpg_telephonefield");
        e.getFieldKeys().add("yrpg_developactivities");
        e.getFieldKeys().add("yrpg_eventtime");
        e.getFieldKeys().add("yrpg_scheduletime");
        e.getFieldKeys().add("yrpg_period");
        e.getFieldKeys().add("yrpg_administrative");
        e.getFieldKeys().add("yrpg_basedatafield");
        e.getFieldKeys().add("yrpg_linkageleader");
        e.getFieldKeys().add("yrpg_hospital");
        e.getFieldKeys().add("yrpg_hospitalname");
        e.getFieldKeys().add("yrpg_terminalproperty");
        e.getFieldKeys().add("yrpg_doctors");
        e.getFieldKeys().add("yrpg_eventbudget");
        e.getFieldKeys().add("yrpg_officers");
        e.getFieldKeys().add("yrpg_integerfield");

        // Most keys from here down are the change order's yrpg_plansheet1 columns that copyOneRow
        // reads; a new mapping needs its change-side key added here.
        e.getFieldKeys().add("yrpg_textfield");
        e.getFieldKeys().add("yrpg_textfield1");
        e.getFieldKeys().add("yrpg_basedatafield1");
        e.getFieldKeys().add("yrpg_basedatafield2");
        e.getFieldKeys().add("yrpg_basedatapropfield");
        e.getFieldKeys().add("yrpg_basedatapropfield1");
        e.getFieldKeys().add("yrpg_basedatafield3");
        e.getFieldKeys().add("yrpg_basedatapropfield2");
        e.getFieldKeys().add("yrpg_newlocation1");
        e.getFieldKeys().add("yrpg_basedatafield4");
        e.getFieldKeys().add("yrpg_newretailphone1");
        e.getFieldKeys().add("yrpg_textfield2");
        e.getFieldKeys().add("yrpg_telephonefield1");
        e.getFieldKeys().add("yrpg_combofield");
        e.getFieldKeys().add("yrpg_datefield");
        e.getFieldKeys().add("yrpg_combofield1");
        e.getFieldKeys().add("yrpg_period1");
        e.getFieldKeys().add("yrpg_textfield3");
        e.getFieldKeys().add("yrpg_basedatafield5");
        e.getFieldKeys().add("yrpg_basedatafield6");
        e.getFieldKeys().add("yrpg_basedatafield7");

        e.getFieldKeys().add("yrpg_basedatapropfield5");
        e.getFieldKeys().add("yrpg_basedatapropfield6");
        e.getFieldKeys().add("yrpg_doctors1");
        e.getFieldKeys().add("yrpg_eventbudget1");
        e.getFieldKeys().add("yrpg_officers1");
        e.getFieldKeys().add("yrpg_integerfield1");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 变更单生效时把数据写回至源单
        // 由于可能一次选择多个单据，因此逐单处理
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            manageOneBill(bill);
        }
    }

    /**
     * Handles one change order on its own: one source lookup, one write-back and one save per
     * change order.
     */
    private void manageOneBill(DynamicObject bill) {
        // *************************** 先获取源头单据 begin ***************************
        Long billPkId = bill.getLong("id");
        // findSourceBills takes an id array, so the single change order id is wrapped.
        Long[] ids = {billPkId};
        // source变更单起源单据
        Map<String, ? extends Set<Long>> sourceMaps = BFTrackerServiceHelper.findSourceBills("yrpg_epi_changeorder", ids);// 当前单的反查源
        HashSet<Long> sourceIds = (HashSet<Long>) sourceMaps.get("yrpg_epi_application");// 只取活动申请单的起源id集合
        // These are the application columns copyOneRow sets, plus a few more; a new mapping needs
        // its application-side column added to this list as well.
        String properties = "id,yrpg_plansheet,yrpg_plansheet.seq,yrpg_plansheet.yrpg_eventcode,yrpg_plansheet.yrpg_eventname,yrpg_plansheet.yrpg_principal,yrpg_plansheet.yrpg_customernumber,yrpg_plansheet.yrpg_linkagename,yrpg_plansheet.yrpg_levelcity,yrpg_plansheet.yrpg_doorkeeperdata,yrpg_plansheet.yrpg_storename,yrpg_plansheet.yrpg_newlocation,yrpg_plansheet.yrpg_representative,yrpg_plansheet.yrpg_newretailphone,yrpg_plansheet.yrpg_managername,yrpg_plansheet.yrpg_telephonefield,yrpg_plansheet.yrpg_developactivities,yrpg_plansheet.yrpg_eventtime,yrpg_plansheet.yrpg_scheduletime,yrpg_plansheet.yrpg_period,yrpg_plansheet.yrpg_administrative,yrpg_plansheet.yrpg_basedatafield,yrpg_plansheet.yrpg_linkageleader,yrpg_plansheet.yrpg_hospital,yrpg_plansheet.yrpg_hospitalname,yrpg_plansheet.yrpg_terminalproperty,yrpg_plansheet.yrpg_doctors,yrpg_plansheet.yrpg_eventbudget,yrpg_plansheet.yrpg_officers,yrpg_plansheet.yrpg_integerfield";
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_epi_application", properties, new QFilter[]{new QFilter("id", "in", sourceIds)});
        // *************************** 先获取源头单据 end ***************************

        // 源头分录与变更单分录按行号一一对应
        DynamicObject sourceBill = bills[0];
        DynamicObjectCollection sourceBillEntries = sourceBill.getDynamicObjectCollection("yrpg_plansheet");// 源头的分录
        DynamicObjectCollection writeBackEntries = bill.getDynamicObjectCollection("yrpg_plansheet1");
        int len1 = sourceBillEntries.size();// 源头分录行数
        int len2 = writeBackEntries.size();// 写回分录行数
        // Example: application has 3 rows and change order 5, so rows 0 to 2 are overwritten in
        // place and two new application rows are appended from change rows 3 and 4.
        if (len1 <= len2) {// 新增行或者行不变
            // 现有行修改
            for (int i = 0; i < len1; i++) {
                DynamicObject sourceBillEntriesRow = sourceBillEntries.get(i);
                DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
                copyOneRow(sourceBillEntriesRow, targetBillEntriesRow);

            }
            // 新增行，以变更单为主
            for (int i = len1; i < len2; i++) {
                // addNew appends an empty row to the application's entry collection; it is
                // persisted with the application by the save at the end.
                DynamicObject dynamicObject = sourceBillEntries.addNew();
                DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
                // The new row takes the change row's seq so the row numbers on both bills stay in
                // step.
                dynamicObject.set("seq",targetBillEntriesRow.get("seq"));

                copyOneRow(dynamicObject, targetBillEntriesRow);
            }

        } else {
            // 变更单行数减少，删除多余行
            int cnt = len1 - len2;
            // Example: application has 5 rows and change order 3, so cnt is 2 and indices 4 then 3
            // are removed; removing from the end keeps the lower indices valid while the
            // collection shrinks.
            for (int i = 1; i <= cnt; i++) {
                // 从后删到前
                sourceBillEntries.remove(len1 - i);
            }
            // 修改行为行数与变更相同
            for (int i = 0; i < sourceBillEntries.size(); i++) {
                DynamicObject sourceBillEntriesRow = sourceBillEntries.get(i);
                DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
                copyOneRow(sourceBillEntriesRow, targetBillEntriesRow);
            }
        }
        // Saves the loaded application array, persisting the first application's added, removed
        // and changed rows together.
        SaveServiceHelper.save(bills);
    }

    /**
     * 分录一行一行的赋值，方便后序维护，只有一个方法取值对应关系，添加字段
     */
    public void copyOneRow(DynamicObject sourceBillEntriesRow, DynamicObject targetBillEntriesRow) {
        // 逐字段赋值,
        sourceBillEntriesRow.set("yrpg_eventcode", targetBillEntriesRow.get("yrpg_textfield"));
        // Values flow from the second argument, the change order row, into the first, the
        // application row; each application column takes a differently named change column, e.g.
        // yrpg_eventname from yrpg_textfield1.
        sourceBillEntriesRow.set("yrpg_eventname", targetBillEntriesRow.get("yrpg_textfield1"));
        sourceBillEntriesRow.set("yrpg_principal", targetBillEntriesRow.get("yrpg_basedatafield1"));
        sourceBillEntriesRow.set("yrpg_customernumber", targetBillEntriesRow.get("yrpg_basedatafield2"));
        sourceBillEntriesRow.set("yrpg_doorkeeperdata", targetBillEntriesRow.get("yrpg_basedatafield3"));
        sourceBillEntriesRow.set("yrpg_newlocation", targetBillEntriesRow.get("yrpg_newlocation1"));
        sourceBillEntriesRow.set("yrpg_representative", targetBillEntriesRow.get("yrpg_basedatafield4"));
        sourceBillEntriesRow.set("yrpg_newretailphone", targetBillEntriesRow.get("yrpg_newretailphone1"));
        sourceBillEntriesRow.set("yrpg_managername", targetBillEntriesRow.get("yrpg_textfield2"));
        sourceBillEntriesRow.set("yrpg_telephonefield", targetBillEntriesRow.get("yrpg_telephonefield1"));
        sourceBillEntriesRow.set("yrpg_developactivities", targetBillEntriesRow.get("yrpg_combofield"));
        sourceBillEntriesRow.set("yrpg_eventtime", targetBillEntriesRow.get("yrpg_datefield"));
        sourceBillEntriesRow.set("yrpg_scheduletime", targetBillEntriesRow.get("yrpg_combofield1"));
        sourceBillEntriesRow.set("yrpg_period", targetBillEntriesRow.get("yrpg_period1"));
        sourceBillEntriesRow.set("yrpg_administrative", targetBillEntriesRow.get("yrpg_textfield3"));
        sourceBillEntriesRow.set("yrpg_basedatafield", targetBillEntriesRow.get("yrpg_basedatafield5"));
        sourceBillEntriesRow.set("yrpg_linkageleader", targetBillEntriesRow.get("yrpg_basedatafield6"));
        sourceBillEntriesRow.set("yrpg_hospital", targetBillEntriesRow.get("yrpg_basedatafield7"));
        // 多选基础资料：先清空原有的再复制
        DynamicObjectCollection yrpgDoctors1 = targetBillEntriesRow.getDynamicObjectCollection("yrpg_doctors1");
        // Because the collection is cleared first, entries removed on the change order are removed
        // on the application too; an empty change collection leaves the application's collection
        // empty.
        sourceBillEntriesRow.getDynamicObjectCollection("yrpg_doctors").clear();
        for (DynamicObject yrpgDoctor : yrpgDoctors1) {
            // Each new link row is given only fbasedataid, the referenced base data object taken
            // from the change row's link row.
            sourceBillEntriesRow.getDynamicObjectCollection("yrpg_doctors").addNew().set("fbasedataid", yrpgDoctor.getDynamicObject("fbasedataid"));
        }
        sourceBillEntriesRow.set("yrpg_eventbudget", targetBillEntriesRow.get("yrpg_eventbudget1"));
        // 多选基础资料：先清空原有的再复制
        DynamicObjectCollection yrpgOfficers1 = targetBillEntriesRow.getDynamicObjectCollection("yrpg_officers1");
        sourceBillEntriesRow.getDynamicObjectCollection("yrpg_officers").clear();
        for (DynamicObject yrpgOfficer : yrpgOfficers1) {
            sourceBillEntriesRow.getDynamicObjectCollection("yrpg_officers").addNew().set("fbasedataid", yrpgOfficer.getDynamicObject("fbasedataid"));
        }
        // Application columns not set in this method keep whatever value was loaded for them.
        sourceBillEntriesRow.set("yrpg_integerfield", targetBillEntriesRow.get("yrpg_integerfield1"));
    }
}
