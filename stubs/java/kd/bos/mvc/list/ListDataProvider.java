// Stand-in for the host platform: gives a list its rows, a page at a time.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    public DynamicObjectCollection getData(int start, int limit) {
        return new DynamicObjectCollection();
    }

    public int getDataCount() {
        return 0;
    }

    public int getRealCount() {
        return 0;
    }
}
