// Stand-in for the host platform: writes the INSERT script of the rows a filter selects.
package kd.bos.sqlscript;

import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
    /** One INSERT statement a line for each row of the table that the where clause selects, returned under "sql". */
    public Map<String, String> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy, String remark) {
        String sql = "select " + fields + " from " + table + (where == null || where.isEmpty() ? "" : " where " + where)
                + (orderBy == null || orderBy.isEmpty() ? "" : " order by " + orderBy);
        String script = DB.query(route, sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append("INSERT INTO ").append(table).append(" (").append(fields).append(") VALUES (");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    sb.append(i > 1 ? ", " : "").append(literal(rs.getObject(i)));
                }
                sb.append(");\n");
            }
            return sb.toString();
        });
        Map<String, String> result = new HashMap<>();
        result.put("sql", script);
        return result;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof java.util.Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
