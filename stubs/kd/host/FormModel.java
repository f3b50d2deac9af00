// Stand-in for the Kingdee Cosmic platform: the data model of an open form. setValue converts by the field's kind
// and, where the value changed, calls propertyChanged on the form's plug-ins (and for the prop fields that follow it).
package kd.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {

    private final FormView view;
    private final DynamicObject data;

    FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(field(key), row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        Field field = field(key);
        DynamicObject target = target(field, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for " + key);
        }
        Object old = snapshot(target, key);
        if (field != null && "mulbasedata".equals(field.getKind())) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
            rows.clear();
            for (Object item : items(value)) {
                boolean selectRow = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid");
                rows.addNew().set("fbasedataid", selectRow ? ((DynamicObject) item).get("fbasedataid") : item);
            }
        } else {
            target.set(key, value);
        }
        if (field == null || same(old, snapshot(target, key))) {
            return;
        }
        ChangeData[] changes = {new ChangeData(target == data ? 0 : row, target)};
        view.fire(p -> p.propertyChanged(new PropertyChangedArgs(field, changes)));
        if ("basedata".equals(field.getKind())) {
            for (Field prop : field.getParent().getFields()) {
                if ("prop".equals(prop.getKind()) && prop.getRef().startsWith(key + ".")) {
                    view.fire(p -> p.propertyChanged(new PropertyChangedArgs(prop, changes)));
                }
            }
        }
    }

    /** The field of this name on the bill or on one of its entries (null if undeclared). */
    Field field(String key) {
        Field field = data.getDataEntityType().getField(key);
        if (field != null) {
            return field;
        }
        for (Field entry : data.getDataEntityType().getFields()) {
            if ("entry".equals(entry.getKind()) && entry.getItemType().getField(key) != null) {
                return entry.getItemType().getField(key);
            }
        }
        return null;
    }

    /** The object holding the field: the bill, or the entry row (null if there is no such row). */
    private DynamicObject target(Field field, int row) {
        if (field == null || field.getParent() == data.getDataEntityType()) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(field.getParent().getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private static Object snapshot(DynamicObject target, String key) {
        Object v = target.get(key);
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(snapshot(row, "fbasedataid"));
            }
            return ids;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static Collection<?> items(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }
}
