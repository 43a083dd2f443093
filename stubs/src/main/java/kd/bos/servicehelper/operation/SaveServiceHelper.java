/* Stand-in of the host platform for running the project here: saves into the in-memory store of BusinessDataServiceHelper. */
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong IDS = new AtomicLong();

    /** Saves new rows, each given an id. */
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            row.set("id", IDS.incrementAndGet());
            BusinessDataServiceHelper.store(row);
        }
    }

    public static void update(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            BusinessDataServiceHelper.store(row);
        }
    }
}
