// Stand-in for the Kingdee Cosmic platform: the database, held in memory: entity name to objects by id, and bill links.
package kd.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final List<String[]> LINKS = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(1_900_000_000_000_000_000L);

    public static synchronized void clear() {
        TABLES.clear();
        LINKS.clear();
    }

    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        return id == null ? null : table(entity).get(Long.valueOf(id.toString()));
    }

    /** Stores a copy of the object, giving it and its rows ids where they have none. */
    public static synchronized void save(DynamicObject object) {
        assignIds(object);
        table(object.getDataEntityType().getName()).put(object.getLong("id"), object.copy());
    }

    public static synchronized void link(String targetEntity, long targetId, String sourceEntity, long sourceId) {
        LINKS.add(new String[]{targetEntity, String.valueOf(targetId), sourceEntity, String.valueOf(sourceId)});
    }

    public static synchronized List<String[]> links() {
        return new ArrayList<>(LINKS);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", IDS.incrementAndGet());
        }
        for (Field field : object.getDataEntityType().getFields()) {
            if ("entry".equals(field.getKind()) || "mulbasedata".equals(field.getKind())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }
}
