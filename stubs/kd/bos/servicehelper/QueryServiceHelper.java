// Stand-in for the Kingdee Cosmic platform: flat queries over the store, as the platform's SQL gives them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.host.Field;
import kd.host.Rows;

public class QueryServiceHelper {

    /**
     * This stub ignores orderBys, so rows come in store order, while the platform sorts the data
     * set by the given fields.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Object[]> rows = rows(entityName, selectFields, filters, paths, names);
        DataType[] types = new DataType[paths.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = type(Rows.field(entityName, paths.get(i)));
        }
        return Algo.create(algoKey).createDataSet(
                new CollectionInput(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types), rows));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] row : rows(entityName, selectFields, filters, paths, names)) {
            DynamicObject object = result.addNew();
            for (int i = 0; i < row.length; i++) {
                object.set(names.get(i), row[i]);
            }
        }
        return result;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Rows.select(entityName, new ArrayList<>(), filters).isEmpty();
    }

    private static List<Object[]> rows(String entityName, String selectFields, QFilter[] filters,
                                       List<String> paths, List<String> names) {
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            paths.add(words[0]);
            names.add(words[words.length - 1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (List<Object[]> objectRows : Rows.select(entityName, paths, filters).values()) {
            rows.addAll(objectRows);
        }
        return rows;
    }

    private static DataType type(Field field) {
        if (field == null) {
            return null;
        }
        switch (field.getKind()) {
            case "text":
                return DataType.StringType;
            case "integer":
                return DataType.IntegerType;
            case "long":
            case "basedata":
                return DataType.LongType;
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.DateType;
            default:
                return null;
        }
    }
}
