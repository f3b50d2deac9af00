// Stand-in for the Kingdee Cosmic platform: the org tree, read from bos_adminorg and its parent.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Store;

public class OrgUnitServiceHelper {

    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (Long id : orgIds) {
            DynamicObject org = Store.find("bos_adminorg", id);
            if (org != null && org.getDynamicObject("parent") != null) {
                parents.put(id, org.getDynamicObject("parent").getLong("id"));
            }
        }
        return parents;
    }

    /**
     * This stub ignores viewType and walks only the parent field of bos_adminorg, while the
     * platform reads the org structure of the given view.
     */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : Store.all("bos_adminorg")) {
                DynamicObject parent = org.getDynamicObject("parent");
                if (parent != null && level.contains(parent.getLong("id")) && !result.contains(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            result.addAll(next);
            level = next;
        }
        return result;
    }
}
