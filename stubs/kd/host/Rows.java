// Stand-in for the Kingdee Cosmic platform: the ORM's reading of stored objects as SQL rows, one row for each row
// of the entries and multi-select basedata that the paths go through (an empty collection gives one row of nulls).
package kd.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Rows {

    /** For each stored object of the entity: the flattened rows (values of the paths) that pass every filter. */
    public static Map<DynamicObject, List<Object[]>> select(String entity, List<String> paths, QFilter[] filters) {
        List<QFilter> tests = new ArrayList<>();
        Set<String> all = new LinkedHashSet<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    tests.add(filter);
                    filter.collectProperties(all);
                }
            }
        }
        Map<DynamicObject, List<Object[]>> result = new LinkedHashMap<>();
        for (DynamicObject object : Store.all(entity)) {
            List<Object[]> rows = new ArrayList<>();
            for (Map<String, DynamicObject> binding : flatten(object, all)) {
                Map<String, Object> cache = new HashMap<>();
                boolean pass = true;
                for (QFilter filter : tests) {
                    pass = pass && filter.test(p -> cache.computeIfAbsent(p, k -> value(object, binding, k)));
                }
                if (pass) {
                    Object[] row = new Object[paths.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = value(object, binding, paths.get(i));
                    }
                    rows.add(row);
                }
            }
            if (!rows.isEmpty()) {
                result.put(object, rows);
            }
        }
        return result;
    }

    /** The field a path ends on, or null. */
    public static Field field(String entity, String path) {
        DynamicObjectType type = Meta.of(entity).getType();
        Field field = null;
        for (String segment : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            field = type.getField(segment);
            if (field == null) {
                return null;
            }
            type = "basedata".equals(field.getKind()) ? Meta.of(field.getRef()).getType() : field.getItemType();
        }
        return field != null && "prop".equals(field.getKind())
                ? field(entity, path.substring(0, path.lastIndexOf('.') + 1) + field.getRef()) : field;
    }

    private static List<Map<String, DynamicObject>> flatten(DynamicObject object, Collection<String> paths) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType type = object.getDataEntityType();
            String[] segments = path.split("\\.");
            String prefix = "";
            for (int i = 0; i < segments.length && type != null; i++) {
                prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
                Field field = type.getField(segments[i]);
                boolean rows = field != null && ("entry".equals(field.getKind())
                        || "mulbasedata".equals(field.getKind()) && i < segments.length - 1);
                if (rows) {
                    prefixes.add(prefix);
                }
                type = rows ? field.getItemType() : null;
            }
        }
        List<String> ordered = new ArrayList<>(prefixes);
        ordered.sort(Comparator.comparingInt(String::length));
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        expand(object, ordered, 0, new HashMap<>(), out);
        return out;
    }

    private static void expand(DynamicObject object, List<String> prefixes, int index,
                               Map<String, DynamicObject> binding, List<Map<String, DynamicObject>> out) {
        if (index == prefixes.size()) {
            out.add(new HashMap<>(binding));
            return;
        }
        String prefix = prefixes.get(index);
        int dot = prefix.lastIndexOf('.');
        DynamicObject holder = dot < 0 ? object : binding.get(prefix.substring(0, dot));
        List<DynamicObject> rows = holder == null ? null : holder.getDynamicObjectCollection(prefix.substring(dot + 1));
        if (rows == null || rows.isEmpty()) {
            binding.put(prefix, null);
            expand(object, prefixes, index + 1, binding, out);
            return;
        }
        for (DynamicObject row : rows) {
            binding.put(prefix, row);
            expand(object, prefixes, index + 1, binding, out);
        }
    }

    private static Object value(DynamicObject object, Map<String, DynamicObject> binding, String path) {
        Object current = object;
        String[] segments = path.split("\\.");
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            if (binding.containsKey(prefix)) {
                current = binding.get(prefix);
            } else if (current instanceof DynamicObject) {
                DynamicObject holder = (DynamicObject) current;
                Field field = holder.getDataEntityType().getField(segments[i]);
                if (field != null && "mulbasedata".equals(field.getKind())) {
                    return holder.getPkValue();
                }
                current = holder.get(segments[i]);
            } else {
                return null;
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }
}
