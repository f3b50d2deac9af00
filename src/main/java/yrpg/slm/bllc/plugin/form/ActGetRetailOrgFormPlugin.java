/*
 * Sets the org field of a new form to an ancestor of the current user's org, found by climbing the
 * org chain one direct superior per recursive call. The class also looks up, once when it loads,
 * the id of the admin org numbered "MR00266".
 */
package yrpg.slm.bllc.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ActGetRetailOrgFormPlugin extends AbstractFormPlugin {


    private static Long LSSYB_ID = getLsOrgId();
    private Long ORG_ID = 0L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        ORG_ID = getResultOrgId(orgId,0);
        getModel().setValue("org",ORG_ID);
    }

    /**
     * n counts the calls. The method returns id when its superior is numbered "MR00266", when it
     * has no superior, or when n reaches 5. Example: if user org A sits under B, and B sits under
     * "MR00266", the result is B. Climbing stops at the fourth ancestor.
     */
    private Long getResultOrgId(Long id,int n) {
        n++;
        ArrayList<Long> list = new ArrayList<>();
        list.add(id);
        Map<Long, Long> map = OrgUnitServiceHelper.getDirectSuperiorOrg("01", list);
        Long parent = map.get(id);
        QFilter qFilter = new QFilter("id", "=", parent);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number", new QFilter[]{qFilter});
        String number = null;
        if (dynamicObject!=null){
            number = dynamicObject.getString("number");
        }
        if (n==5||parent==null||"MR00266".equals(number)){
            return id;
        }
        return getResultOrgId(parent,n);
    }

    private static Long getLsOrgId() {

        QFilter qFilter = new QFilter("number", "=", "MR00266");
        DynamicObject lsOrg = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id", new QFilter[]{qFilter});
        // Null when no admin org has that number.
        return lsOrg == null ? null : Long.parseLong(lsOrg.get("id").toString());
    }

}
