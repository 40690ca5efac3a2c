// Stand-in for the host platform: deletes entity data matching filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the matching rows and their entry rows; null filters delete every row. Returns the count. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
