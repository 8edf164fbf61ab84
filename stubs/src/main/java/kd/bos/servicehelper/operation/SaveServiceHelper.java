// Stand-in for the host platform: saves entity records to the embedded H2 database (kd.bos.orm.query.EntityStore).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.EntityStore;

public class SaveServiceHelper {

    /** Inserts new records (giving them an id) and updates loaded ones, all in one transaction. */
    public static DynamicObject[] save(DynamicObject[] records) {
        return EntityStore.save(records);
    }
}
