/*
 * Shows users outside role HD_006 only the execution bills that list them as an officer. setFilter
 * runs when the list builds its query, and members of HD_006 return early with no added filter.
 * For everyone else it loads every yrpg_execute bill with its plan-sheet rows and officers. It
 * then collects the ids of bills naming the current user and adds an id IN filter.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 非HD_006角色的用户只能看到自己作为执行人员的执行单
 */
public class ActivityExecuteViewControlListPlugin extends AbstractListPlugin implements Plugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long currUserId = UserServiceHelper.getCurrentUserId();
        // Role membership is looked up by role number, and a member leaves the list without this
        // filter.
        List<Long> usersByRoleId = PermissionServiceHelper.getUsersByRoleNum("HD_006");
        if (usersByRoleId.contains(currUserId))
            return;
        // The null filter loads all execution bills, so the cost grows with the total number of
        // bills.
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_execute", "id,yrpg_plansheet,yrpg_plansheet.yrpg_officers", null);
        Set<Long> billIds = new HashSet<>();
        // The loops walk bill, then plan-sheet row, then officer, and each officer entry holds its
        // user in fbasedataid.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("yrpg_plansheet");
            for (DynamicObject row : rows) {
                DynamicObjectCollection officers = row.getDynamicObjectCollection("yrpg_officers");
                for (DynamicObject officer : officers) {
                    Long officerId = officer.getDynamicObject("fbasedataid").getLong("id");
                    // A bill naming the user on several rows is stored once, because billIds is a
                    // set.
                    if (officerId.equals(currUserId))
                        billIds.add(bill.getLong("id"));
                }
            }

        }
        // Example: a user who is an officer only on bills 11 and 42 sees the list filtered to id
        // in {11, 42}.
        e.addCustomQFilter(new QFilter("id", "in", billIds));
    }
}
