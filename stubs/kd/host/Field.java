// Stand-in for the Kingdee Cosmic platform: a field of the metadata, and the conversion of values set on it.
package kd.host;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Field implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String ref;
    private final DynamicObjectType parent;
    private final DynamicObjectType itemType;

    public Field(String name, String kind, String ref, DynamicObjectType parent, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.ref = ref;
        this.parent = parent;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getKind() {
        return kind;
    }

    public String getRef() {
        return ref;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The value as this field holds it: a basedata from its id, numbers in the field's number type. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        switch (kind) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return text.isEmpty() || "0".equals(text) ? null : Store.find(ref, Long.valueOf(text));
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text.isEmpty() ? "0" : text);
            case "integer":
                return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            case "long":
                return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "text":
                return value.toString();
            default:
                return value;
        }
    }
}
