// Stand-in for the host platform: reads entity records from the embedded H2 database (kd.bos.orm.query.EntityStore).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * The "FromCache" variants read the database as well, so they always see the latest saves.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.load(entity, selectProperties, filters, orderBy);
    }

    /** Records by primary key, in load order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : EntityStore.load(entity, selectProperties, filters, null)) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    /** The whole record, or null if there is none with this id. */
    public static DynamicObject loadSingle(long pk, String entity) {
        DynamicObject[] records = EntityStore.load(entity, null, new QFilter[] {new QFilter("id", "=", pk)}, null);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingleFromCache(long pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** A new, unsaved record; saving it gives it an id. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
