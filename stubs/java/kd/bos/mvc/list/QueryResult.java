// Stand-in for the host platform: the page a list provider returned and the total it counted.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private int dataCount;
    private DynamicObjectCollection collection;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
