// Stand-in for the Kingdee Cosmic platform: an entity or entry type and its fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.host.Field;

public class DynamicObjectType {

    private final String name;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public Collection<Field> getFields() {
        return fields.values();
    }

    public void addField(Field field) {
        fields.put(field.getName(), field);
    }
}
