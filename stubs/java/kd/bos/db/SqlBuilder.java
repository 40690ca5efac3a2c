// Stand-in for the host platform: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object v : values) {
            params.add(v);
        }
        return this;
    }

    /** Appends " in (?,?,...)" with one parameter per value. */
    public SqlBuilder appendIn(String field, Object values) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? java.util.Arrays.asList((Object[]) values) : List.of(values);
        sql.append(' ').append(field).append(" in (");
        if (list.isEmpty()) {
            sql.append("null");
        }
        int i = 0;
        for (Object v : list) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(")");
        return this;
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
