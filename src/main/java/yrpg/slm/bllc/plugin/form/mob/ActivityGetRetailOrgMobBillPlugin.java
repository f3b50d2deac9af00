/*
 * On a new mobile activity application, fills the org field with an org found by walking up the
 * administrative org tree from the current business unit. getResultOrgId recurses one superior at
 * a time. It stops at the unit whose direct superior has number MR00266, at a unit with no
 * superior, or after five lookups, and returns that unit's id.
 */
package yrpg.slm.bllc.plugin.form.mob;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 活动申请单手机端审批单据获取相应组织的的下一级的表单插件
 *
 */
public class ActivityGetRetailOrgMobBillPlugin extends AbstractMobBillPlugIn {

    /**
     * 连锁公司和总部id
     */
    private static Long LSSYB_ID = getLsOrgId();

    /**
     * 业务单元id
     */
    private Long ORG_ID = 0L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前业务单元id
        long orgId = RequestContext.get().getOrgId();
        //获取需要的组织id
        ORG_ID = getResultOrgId(orgId, 0);
        this.getModel().setValue("org", ORG_ID);
    }

    /**
     * 递归获取组织id：向上查找，直到上级为连锁与总部、没有上级或已查找5层
     *
     * @param id 当前组织id
     * @param n 已查找层数
     * @return 组织id
     */
    private Long getResultOrgId(Long id, int n) {
        // Example: starting at a store (n=1) whose superiors are a district, a region, then
        // MR00266, the calls examine the store, the district and the region; at n=3 the region's
        // parent matches, so the region id is returned. If nothing matches, the fifth call returns
        // the org four levels above the start.
        n += 1;
        ArrayList<Long> list = new ArrayList<>();
        list.add(id);
        Map<Long, Long> map = OrgUnitServiceHelper.getDirectSuperiorOrg("01", list);
        Long parentId = map.get(id);
        QFilter qFilter = new QFilter("id", "=", parentId);
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number", new QFilter[]{qFilter});
        String number = null;
        if (org != null) {
            number = org.getString("number");
        }
        if (n == 5 || parentId == null || "MR00266".equals(number)) {
            return id;
        }
        return getResultOrgId(parentId, n);
    }

    /**
     * 获取连锁与总部的id
     *
     * @return 组织id
     */
    private static Long getLsOrgId() {
        QFilter qFilter = new QFilter("number", "=", "MR00266");
        DynamicObject lsOrg = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id", new QFilter[]{qFilter});
        return lsOrg == null ? null : Long.parseLong(lsOrg.get("id").toString());
    }

}
