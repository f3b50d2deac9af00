/*
 * A modification bill's "yrpg_plansheet1" rows are copied back onto the plan rows of the upstream
 * "yrpg_epi" bill, then that bill is saved. The sum of the rows' "yrpg_integerfield1" values is
 * stored as the upstream "yrpg_collect". The upstream entry is trimmed or extended by position to
 * match the bill's row count, and copyOneRow maps differently named bill fields onto the upstream
 * fields.
 */
package yrpg.slm.bllc.plugin.operate;

import java.util.HashSet;
import java.util.Map;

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

public class ActivityPlanChangeUnAuditWriteBackOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	/**
	 * Requests the fields read later: "yrpg_plansheet1" with its seq and the three fields mapped
	 * in copyOneRow. Without them, those values would not be loaded on the operated bills.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("yrpg_collect");
		e.getFieldKeys().add("yrpg_plansheet1");
		e.getFieldKeys().add("yrpg_plansheet1.seq");
		e.getFieldKeys().add("yrpg_basedatafield");
		e.getFieldKeys().add("yrpg_basedatafield1");
		e.getFieldKeys().add("yrpg_integerfield1");		
		e.getFieldKeys().add("yrpg_plansheet");
		e.getFieldKeys().add("yrpg_plansheet.seq");
		e.getFieldKeys().add("yrpg_chainstore");
		e.getFieldKeys().add("yrpg_place");
		e.getFieldKeys().add("yrpg_session");
	}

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
	 * Takes the ids tracked under "yrpg_epi", loads them and edits only the first loaded bill, so
	 * at least one linked bill must exist.
	 */
	@SuppressWarnings("unchecked")
	private void manageOneBill(DynamicObject bill) {
		/*把所有相关的数据，反写到关联的单子上*/
		Map<String, HashSet<Long>> findSourceBills = BFTrackerServiceHelper.findSourceBills("yrpg_epi_modification",new Long[] { bill.getLong("id") });
		HashSet<Long> ids = findSourceBills.get("yrpg_epi");
		// 加载关联单
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("yrpg_epi",
				"id,"
				        + "yrpg_collect,"
			            + "yrpg_plansheet,"
			            + "yrpg_plansheet.seq,"
			            + "yrpg_plansheet.yrpg_chainstore,"
			            + "yrpg_plansheet.yrpg_place,"
			            + "yrpg_plansheet.yrpg_session,"
				        + "yrpg_plansheet.yrpg_integerfield",
				new QFilter[] { new QFilter("id", "in", ids) });
		DynamicObject sourceBill = sourceBills[0];	
		DynamicObjectCollection sourceBillEntries = sourceBill.getDynamicObjectCollection("yrpg_plansheet");
		// The rows come from "yrpg_plansheet1", not from the entry that shares the upstream
		// entry's name. Both the sum and the row alignment use this entry's size.
		DynamicObjectCollection writeBackEntries = bill.getDynamicObjectCollection("yrpg_plansheet1");
		
		
		//对当前单据的积分累计
		int sum = 0;
		// Example: three rows holding 2, 5 and 0 give 7. With no rows the sum is 0, and since len2
		// is then 0, the branch below removes every upstream plan row.
		for(int i = 0; i < writeBackEntries.size(); i++) {
			sum += writeBackEntries.get(i).getInt("yrpg_integerfield1");
			}
		//活动收集，反写
		sourceBill.set("yrpg_collect",sum);

		// 单据有三种情况，前面两种类似逻辑1，和逻辑2
		int len1 = sourceBillEntries.size();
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
				DynamicObject dynamicObject = sourceBillEntries.addNew();
				DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
				// The seq of each appended row comes from the matching "yrpg_plansheet1" row.
				dynamicObject.set("seq", targetBillEntriesRow.get("seq"));
				copyOneRow(dynamicObject, targetBillEntriesRow);
			}

		} else {
			// 源单明细体行数对不上，先删除再整体对应替换掉！！！
			int cnt = len1 - len2;
			// 删除len2之后的所有行，倒序删
			for (int i = 1; i <= cnt; i++) {
				// Removing from the tail, so with len1 = 4 and len2 = 2, index 3 and then index 2
				// go.
				sourceBillEntries.remove(len1 - i);
			}
			// 循环一遍行数就对的上了，整行替换
			for (int i = 0; i < sourceBillEntries.size(); i++) {
				DynamicObject sourceBillEntriesRow = sourceBillEntries.get(i);
				DynamicObject targetBillEntriesRow = writeBackEntries.get(i);
				copyOneRow(sourceBillEntriesRow, targetBillEntriesRow);
			}
		}
		// Saves all loaded bills; only the first carries the new total and rows.
		SaveServiceHelper.save(sourceBills);

	}

	/**
	 * copy一行对象
	 * 
	 * @param sourceBillEntriesRow
	 * @param targetBillEntriesRow
	 */
	public void copyOneRow(DynamicObject sourceBillEntriesRow, DynamicObject targetBillEntriesRow) {
		// Maps fields by position in this list: "yrpg_basedatafield" goes to "yrpg_chainstore",
		// "yrpg_basedatafield1" to "yrpg_place", and the integer "yrpg_integerfield1" to
		// "yrpg_session". That same integer also feeds the header sum.
		sourceBillEntriesRow.set("yrpg_chainstore", targetBillEntriesRow.get("yrpg_basedatafield"));
		sourceBillEntriesRow.set("yrpg_place", targetBillEntriesRow.get("yrpg_basedatafield1"));
		sourceBillEntriesRow.set("yrpg_session", targetBillEntriesRow.get("yrpg_integerfield1"));
	}

}
