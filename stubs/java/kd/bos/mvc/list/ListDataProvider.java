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

    /** Set by the list before it asks for data. */
    public void setQuery(String entityName, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** Rows start .. start+limit-1 of the entity's rows matching the filters, every mapped field. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityName,
                selectFields(), filters.toArray(new QFilter[0]), getOrderByExpr());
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

    private List<String> listFields = List.of();

    /** The list's own columns (property paths such as "bizobject.number"), read besides every mapped field. */
    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    private String selectFields() {
        java.util.Set<String> fields = new java.util.LinkedHashSet<>(EntityMeta.load(entityName).fieldKeys());
        fields.addAll(listFields);
        return String.join(",", fields);
    }

    /** The order of the rows: the list's own, blank when it has none. */
    public String getOrderByExpr() {
        return orderBy;
    }
}
