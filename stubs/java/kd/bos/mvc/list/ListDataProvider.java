// Stand-in for the host platform: supplies the rows of a list (by default, the entity rows matching the list's filters).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.SelectBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private List<String> fields = new ArrayList<>();
    private QFilter[] filters = new QFilter[0];
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    /** Set by the host before getData: what the list shows. */
    public void setQuery(String entityName, List<String> fields, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.fields = fields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The rows; a column that is no property of the entity is present with no value. */
    public DynamicObjectCollection getData(int start, int limit) {
        SelectBuilder b = new SelectBuilder(entityName);
        List<String> props = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (String f : fields) {
            try {
                b.column(f);
                props.add(f);
            } catch (IllegalArgumentException e) {
                others.add(f);
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, String.join(",", props), filters, orderBy);
        for (DynamicObject row : rows) {
            others.forEach(o -> row.set(o, null));
        }
        queryResult.setDataCount(rows.size());
        queryResult.setCollection(rows);
        return rows;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** Called by the host on "select all": whether only primary keys are fetched. */
    public boolean selectAllByPK() {
        return isOnlyPK4SelectedAllRows();
    }

    /** The count and rows of the last query. */
    public static class QueryResult {
        private int dataCount;
        private DynamicObjectCollection collection;

        public int getDataCount() {
            return dataCount;
        }

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}
