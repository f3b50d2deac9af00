// Stand-in for the Kingdee Cosmic platform: loading whole data entities from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.host.Meta;
import kd.host.Rows;
import kd.host.Store;

public class BusinessDataServiceHelper {

    /**
     * This stub ignores selectProperties and copies every property of each matching object, while
     * the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject object : Rows.select(entityName, new ArrayList<>(), filters).keySet()) {
            list.add(object.copy());
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject object = Store.find(entityName, pk);
        return object == null ? null : object.copy();
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.of(entityName).getType());
    }
}
