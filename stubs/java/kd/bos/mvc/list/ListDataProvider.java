// Stand-in for the host platform: gives a list its rows; by default it queries the list's entity with the list's filters.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private final QueryResult queryResult = new QueryResult();
    private String entityName;
    private List<QFilter> filters = List.of();
    private String orderBy;
    private List<String> selectFields;

    /** Set by the list before it asks for data; the list's columns are the fields to read (null: every mapped field). */
    public void setQuery(String entityName, List<QFilter> filters, String orderBy, List<String> selectFields) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
        this.selectFields = selectFields;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** Rows start .. start+limit-1 of the entity's rows matching the filters, every mapped field. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = queryAll();
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i - start < limit; i++) {
            page.add(all.get(i));
        }
        queryResult.setDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }

    public int getDataCount() {
        return queryResult.getDataCount();
    }

    public int getRealCount() {
        return getDataCount();
    }

    /** The order of the rows: the list's own, blank when it has none. */
    public String getOrderByExpr() {
        return orderBy;
    }

    /**
     * The entity's rows matching the filters: the select fields (property paths) or every mapped
     * field; a select field that is no property of the entity is present with no value. A row of
     * the entity appears once, in its first place, whatever entries its filters join.
     */
    private DynamicObjectCollection queryAll() {
        List<String> fields = selectFields != null ? selectFields : EntityMeta.load(entityName).fieldKeys();
        kd.bos.orm.impl.SelectBuilder b = new kd.bos.orm.impl.SelectBuilder(entityName);
        List<String> props = new java.util.ArrayList<>();
        List<String> others = new java.util.ArrayList<>();
        for (String f : fields) {
            try {
                b.column(f);
                props.add(f);
            } catch (IllegalArgumentException e) {
                others.add(f);
            }
        }
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, String.join(",", props),
                filters.toArray(new QFilter[0]), getOrderByExpr());
        java.util.Set<Object> shown = new java.util.HashSet<>();
        all.removeIf(row -> row.getPkValue() != null && !shown.add(row.getPkValue()));
        for (kd.bos.dataentity.entity.DynamicObject row : all) {
            others.forEach(o -> row.set(o, null));
        }
        return all;
    }

    /** Called by the host on "select all": whether only primary keys are fetched. */
    public boolean selectAllByPK() {
        return isOnlyPK4SelectedAllRows();
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
