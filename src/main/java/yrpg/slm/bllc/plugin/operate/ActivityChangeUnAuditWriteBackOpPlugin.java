/*
 * After an operation has finished on change bills, each bill's plan rows are written back onto the
 * linked upstream application bill, which is found through the business-flow tracker and then
 * saved. onPreparePropertys names the header and entry fields that must be loaded on the operated
 * bills. afterExecuteOperationTransaction then hands each bill to manageOneBill. manageOneBill
 * lines up the upstream "yrpg_plansheet" rows with the bill's rows by position and copies values
 * into them with copyOneRow. Rows are matched by index, not by any key, so the upstream entry ends
 * with exactly as many rows as the bill.
 */
package yrpg.slm.bllc.plugin.operate;

import java.util.HashSet;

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

public class ActivityChangeUnAuditWriteBackOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	/**
	 * The operation's data entities carry only the fields asked for here, so a field read later
	 * from the bill, including in copyOneRow, has to be on this list. Dotted keys such as
	 * "yrpg_plansheet.seq" request a field inside an entry, here the row sequence.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("yrpg_plansheet");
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
		e.getFieldKeys().add("yrpg_rank");
		e.getFieldKeys().add("yrpg_eventbudget");
		e.getFieldKeys().add("yrpg_officers");
		e.getFieldKeys().add("yrpg_officerphone");
		e.getFieldKeys().add("yrpg_integerfield");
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
		e.getFieldKeys().add("yrpg_basedatapropfield7");
		e.getFieldKeys().add("yrpg_amountfield");
		e.getFieldKeys().add("yrpg_officers1");
		e.getFieldKeys().add("yrpg_basedatapropfield8");
		e.getFieldKeys().add("yrpg_integerfield1");		
	}

	/**
	 * Runs once the operation's transaction has finished, so the upstream save below happens after
	 * the operated bills are committed. Bills are handled one at a time, in the order the array
	 * gives them.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 取到每一张单子
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			manageOneBill(bill);
		}
	}

	/**
	 * Takes the ids the tracker returns under the "yrpg_epi_application" key and loads those bills
	 * with the plan entry fields named in the select list. The cast is needed because the lookup
	 * result is read through a map whose values are cast to a set of ids.
	 */
	@SuppressWarnings("unchecked")
	private void manageOneBill(DynamicObject bill) {
		/*把所有相关的数据，反写到关联的单子上*/
		HashSet<Long> ids = (HashSet<Long>) BFTrackerServiceHelper.findSourceBills("yrpg_epi_changeorder",new Long[] { bill.getLong("id") })
				.get("yrpg_epi_application");
		// 加载关联单
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("yrpg_epi_application",
				"id,"
				+ "yrpg_plansheet,"
				+ "yrpg_plansheet.seq,"
				+ "yrpg_plansheet.yrpg_eventcode,"
				+ "yrpg_plansheet.yrpg_eventname,"
				+ "yrpg_plansheet.yrpg_principal,"
				+ "yrpg_plansheet.yrpg_customernumber,"
				+ "yrpg_plansheet.yrpg_linkagename,"
				+ "yrpg_plansheet.yrpg_levelcity,"
				+ "yrpg_plansheet.yrpg_doorkeeperdata,"
				+ "yrpg_plansheet.yrpg_storename,"
				+ "yrpg_plansheet.yrpg_newlocation,"
				+ "yrpg_plansheet.yrpg_representative,"
				+ "yrpg_plansheet.yrpg_newretailphone,"
				+ "yrpg_plansheet.yrpg_managername,"
				+ "yrpg_plansheet.yrpg_telephonefield,"
				+ "yrpg_plansheet.yrpg_developactivities,"
				+ "yrpg_plansheet.yrpg_eventtime,"
				+ "yrpg_plansheet.yrpg_scheduletime,"
				+ "yrpg_plansheet.yrpg_period,"
				+ "yrpg_plansheet.yrpg_administrative,"
				+ "yrpg_plansheet.yrpg_basedatafield,"
				+ "yrpg_plansheet.yrpg_linkageleader,"
				+ "yrpg_plansheet.yrpg_hospital,"
				+ "yrpg_plansheet.yrpg_hospitalname,"
				+ "yrpg_plansheet.yrpg_terminalproperty,"
				+ "yrpg_plansheet.yrpg_doctors,"
				+ "yrpg_plansheet.yrpg_eventbudget,"
				+ "yrpg_plansheet.yrpg_officers,"
				+ "yrpg_plansheet.yrpg_integerfield",
				new QFilter[] { new QFilter("id", "in", ids) });
		// Only element 0 is changed, so at least one linked bill must load; an empty result makes
		// this index fail. Any further loaded bills are left as loaded.
		DynamicObject sourceBill = sourceBills[0];
		DynamicObjectCollection sourceBillEntries = sourceBill.getDynamicObjectCollection("yrpg_plansheet");
		DynamicObjectCollection writeBackEntries = bill.getDynamicObjectCollection("yrpg_plansheet");
		// 单据有三种情况，前面两种类似逻辑1，和逻辑2
		int len1 = sourceBillEntries.size();
		// With len1 <= len2, existing upstream rows are overwritten and missing ones appended;
		// otherwise surplus upstream rows are removed first. Example: upstream has 2 rows and the
		// bill has 4, so rows 0 and 1 are overwritten and two new rows are added for bill rows 2
		// and 3.
		int len2 = writeBackEntries.size();
		// 逻辑1，把单据明细逐行反写
		if (len1 <= len2) {
			// 先把已有的 反写，再逐行新增
			// 前段反写
			for (int i = 0; i < len1; i++) {
				DynamicObject sourceBillEntriesRow = sourceBillEntries.get(i);
				DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
				copyOneRow(sourceBillEntriesRow, targetBillEntriesRow);
			}

			// 后段添加行
			for (int i = len1; i < len2; i++) {
				// Each appended row takes the bill row's seq, so the upstream rows keep the bill's
				// ordering numbers.
				DynamicObject dynamicObject = sourceBillEntries.addNew();
				DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
				dynamicObject.set("seq", targetBillEntriesRow.get("seq"));
				copyOneRow(dynamicObject, targetBillEntriesRow);
			}

		} else {
			// 源单明细体行数对不上，先删除再整体对应替换掉！！！
			int cnt = len1 - len2;
			// 删除len2之后的所有行，倒序删
			for (int i = 1; i <= cnt; i++) {
				// Removing from the tail keeps the remaining indexes valid. With len1 = 5 and len2
				// = 3, cnt = 2, so index 4 and then index 3 are removed, leaving rows 0 to 2 to
				// pair with the bill's three rows. If the bill has no rows, every upstream row is
				// removed.
				sourceBillEntries.remove(len1 - i);
			}
			// 循环一遍行数就对的上了，整行替换
			for (int i = 0; i < sourceBillEntries.size(); i++) {
				// After the trimming, sourceBillEntries.size() equals len2, so every index used
				// here also exists in the bill's entry.
				DynamicObject sourceBillEntriesRow = sourceBillEntries.get(i);
				DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
				copyOneRow(sourceBillEntriesRow, targetBillEntriesRow);
			}
		}
		// Saves every loaded upstream bill, including the first one that was edited above.
		SaveServiceHelper.save(sourceBills);

	}

	/**
	 * copy一行对象
	 * 
	 * @param sourceBillEntriesRow
	 * @param targetBillEntriesRow
	 */
	public void copyOneRow(DynamicObject sourceBillEntriesRow, DynamicObject targetBillEntriesRow) {
		// Values flow from the second argument into the first. Each field is read from the change
		// bill's row and set on the upstream row under the same key, whatever the parameter names
		// suggest.
		sourceBillEntriesRow.set("yrpg_eventcode", targetBillEntriesRow.get("yrpg_eventcode"));
		sourceBillEntriesRow.set("yrpg_eventname", targetBillEntriesRow.get("yrpg_eventname"));
		sourceBillEntriesRow.set("yrpg_principal", targetBillEntriesRow.get("yrpg_principal"));
		sourceBillEntriesRow.set("yrpg_customernumber", targetBillEntriesRow.get("yrpg_customernumber"));
		sourceBillEntriesRow.set("yrpg_doorkeeperdata", targetBillEntriesRow.get("yrpg_doorkeeperdata"));
		sourceBillEntriesRow.set("yrpg_newlocation", targetBillEntriesRow.get("yrpg_newlocation"));
		sourceBillEntriesRow.set("yrpg_representative", targetBillEntriesRow.get("yrpg_representative"));
		sourceBillEntriesRow.set("yrpg_newretailphone", targetBillEntriesRow.get("yrpg_newretailphone"));
		sourceBillEntriesRow.set("yrpg_managername", targetBillEntriesRow.get("yrpg_managername"));
		sourceBillEntriesRow.set("yrpg_telephonefield", targetBillEntriesRow.get("yrpg_telephonefield"));
		sourceBillEntriesRow.set("yrpg_developactivities", targetBillEntriesRow.get("yrpg_developactivities"));
		sourceBillEntriesRow.set("yrpg_eventtime", targetBillEntriesRow.get("yrpg_eventtime"));
		sourceBillEntriesRow.set("yrpg_scheduletime", targetBillEntriesRow.get("yrpg_scheduletime"));
		sourceBillEntriesRow.set("yrpg_period", targetBillEntriesRow.get("yrpg_period"));
		sourceBillEntriesRow.set("yrpg_administrative", targetBillEntriesRow.get("yrpg_administrative"));
		sourceBillEntriesRow.set("yrpg_basedatafield", targetBillEntriesRow.get("yrpg_basedatafield"));
		sourceBillEntriesRow.set("yrpg_linkageleader", targetBillEntriesRow.get("yrpg_linkageleader"));		
		sourceBillEntriesRow.set("yrpg_hospital", targetBillEntriesRow.get("yrpg_hospital"));
		//多选基础资料医护人员（多选）
		DynamicObjectCollection yrpgDoctors = targetBillEntriesRow.getDynamicObjectCollection("yrpg_doctors");
		// A multi-select base data field holds a collection of link rows. The upstream collection
		// is emptied and then gets one new link row per selected item, each carrying that item's
		// "fbasedataid" object. Clearing first stops earlier selections from surviving: two
		// doctors selected on the bill give exactly two link rows upstream, whatever was there
		// before.
		sourceBillEntriesRow.getDynamicObjectCollection("yrpg_doctors").clear();
		for (DynamicObject yrpgDoctor : yrpgDoctors) {
			sourceBillEntriesRow.getDynamicObjectCollection("yrpg_doctors").addNew().set("fbasedataid", yrpgDoctor.getDynamicObject("fbasedataid"));
		}
		sourceBillEntriesRow.set("yrpg_eventbudget", targetBillEntriesRow.get("yrpg_eventbudget"));
		//多选基础资料商业BD（多选）
		DynamicObjectCollection yrpgOfficers = targetBillEntriesRow.getDynamicObjectCollection("yrpg_officers");
		// Rebuilt the same way as the doctor list above: clear, then add one link row per selected
		// officer.
		sourceBillEntriesRow.getDynamicObjectCollection("yrpg_officers").clear();
		for (DynamicObject yrpgOfficer : yrpgOfficers) {
			sourceBillEntriesRow.getDynamicObjectCollection("yrpg_officers").addNew().set("fbasedataid", yrpgOfficer.getDynamicObject("fbasedataid"));
		}	
		sourceBillEntriesRow.set("yrpg_integerfield", targetBillEntriesRow.get("yrpg_integerfield"));
	}

}
