// Stand-in for the Kingdee Cosmic platform: the users given a role, read from perm_userrole.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static List<Long> getUsersByRoleNum(String roleNumber) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user",
                new QFilter[]{new QFilter("role.number", "=", roleNumber)})) {
            users.add(row.getLong("user"));
        }
        return users;
    }
}
