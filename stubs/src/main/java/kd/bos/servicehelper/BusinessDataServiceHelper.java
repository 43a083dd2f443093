/* Stand-in of the host platform for running the project here: one in-memory store of rows per entity, read as copies. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return rows(entityName).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.matches(row)))
                .map(DynamicObject::new).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /** Keeps a copy of the row under its entity and id, in place of any row with that id. */
    public static void store(DynamicObject row) {
        rows(row.getEntityName()).put((Long) row.getPkValue(), new DynamicObject(row));
    }

    private static Map<Long, DynamicObject> rows(String entityName) {
        return STORE.computeIfAbsent(entityName, name -> new ConcurrentSkipListMap<>());
    }
}
