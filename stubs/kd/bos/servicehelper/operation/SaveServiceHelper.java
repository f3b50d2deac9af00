// Stand-in for the Kingdee Cosmic platform: saving data entities to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            Store.save(object);
        }
        return dataEntities;
    }
}
