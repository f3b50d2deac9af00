/*
 * Fills and restricts a form's org field using the administrative hierarchy under the organisation
 * numbered MR00266. On new data, the login org is walked upward until the org directly below
 * MR00266 is reached, and that org is written to the field. The org picker is filtered to MR00266
 * and its direct children. Both paths share the static id of MR00266.
 */
package yrpg.slm.bllc.plugin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class GetRetailOrgFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Looked up once when the class loads, so every form instance reuses it; it is null if no org
     * numbered MR00266 is found.
     */
    private static Long LSSYB_ID = getLsOrgId();
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin with the org field so beforeF7Select runs before that field's
        // picker opens.
        BasedataEdit fieldEdit = this.getView().getControl("org");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // The climb starts from the login org. The counter starts at 0 and is raised before the
        // first lookup, so at most five parent lookups run.
        long orgId = RequestContext.get().getOrgId();
        Long resultOrgId = getResultOrgId(orgId, 0);
        if (resultOrgId != null) {
            getModel().setValue("org",resultOrgId);
        }

    }

    /**
     * Returns the ancestor of id whose parent is MR00266. For org A under B under MR00266: call 1
     * finds parent B, which is not MR00266, and recurses on B; call 2 finds parent MR00266 and
     * returns B. It also stops and returns the org it holds when there is no parent or on the
     * fifth call.
     */
    private Long getResultOrgId(Long id, int n) {

        n++;

        ArrayList<Long> list = new ArrayList<>();
        list.add(id);

        //根据组织id，获取它的上级组织id
        Map<Long, Long> map = OrgUnitServiceHelper.getDirectSuperiorOrg("01", list);

        //得到父级id
        Long parent = map.get(id);

        //组装查询条件
        QFilter qFilter = new QFilter("id", "=", parent);

        //根据父级id查询部门信息
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number",
                new QFilter[]{qFilter});

        String number = null;
        if (dynamicObject != null) {
             number = dynamicObject.getString("number");

        }

        //当n等于5，没有上级，或查询到的上级是零售事业部时，返回本身的id
        if (n == 5 || parent == null || "MR00266".equals(number)) {
            return id;
        } else {
            //递归 返回得到的id
            return getResultOrgId(parent, n);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ArrayList<Long> orgIds = new ArrayList<>();
        orgIds.add(LSSYB_ID);
        //获取零售事业部下的所有下级组织
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, false);
        List<String> oneSubordinateOrgs = getOneSubordinateOrgs(subOrgIds);
        QFilter qFilter = new QFilter("number", "in", oneSubordinateOrgs);
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 获取一级的零售组织number
     * @param subOrgIds
     * @return
     */
    private List<String> getOneSubordinateOrgs(List<Long> subOrgIds) {
        List<Long> ids = new ArrayList<>();
        for (Long subOrgId : subOrgIds) {
            Long resultOrgId = getLsDirectSubOrg(subOrgId);
            if (resultOrgId != null) {
                ids.add(resultOrgId);
            }
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_adminorg", "id,number",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<String> resultNumbers = Arrays.stream(orgs).map(dynamicObject -> dynamicObject.get("number").toString()).collect(Collectors.toList());
        // Adds MR00266 itself so the division can also be picked.
        resultNumbers.add("MR00266");
        return resultNumbers;
    }

    /**
     * 判断当前组织的上级是不是零售事业部
     * @param id 组织的id
     */
    private Long getLsDirectSubOrg(Long id) {

        ArrayList<Long> list = new ArrayList<>();
        list.add(id);

        //根据组织id，获取它的上级组织id
        Map<Long, Long> map = OrgUnitServiceHelper.getDirectSuperiorOrg("01", list);
        // Keeps id only when its direct superior is the MR00266 org; deeper descendants return
        // null and are skipped by the caller.
        if (LSSYB_ID == Long.parseLong(map.get(id).toString())) {
            return id;
        }
        return null;
    }

    private static Long getLsOrgId() {
        //组装查询条件
        QFilter qFilter = new QFilter("number", "=", "MR00266");

        //根据编码查询零售事业部信息
        DynamicObject lsOrg = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id",
                new QFilter[]{qFilter});
        return lsOrg == null ? null : Long.parseLong(lsOrg.get("id").toString());
    }

}
