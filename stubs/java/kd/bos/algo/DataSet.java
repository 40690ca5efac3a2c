// Stand-in for the host platform: rows read from a query; filter and order expressions run in H2.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private static final AtomicLong TEMP = new AtomicLong();

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Reads every row; a column name that repeats keeps its first occurrence. */
    public static DataSet of(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        List<Integer> cols = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnLabel(i).toLowerCase();
            if (seen.add(name)) {
                cols.add(i);
                fields.add(new Field(name, DataType.of(md.getColumnType(i))));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[cols.size()];
            for (int i = 0; i < r.length; i++) {
                Object v = rs.getObject(cols.get(i));
                r[i] = v instanceof java.sql.Clob ? rs.getString(cols.get(i)) : v;
            }
            rows.add(r);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet filter(String expr) {
        return viaH2("select * from %s where " + expr);
    }

    public DataSet orderBy(String[] fields) {
        return viaH2("select * from %s order by " + String.join(",", fields));
    }

    /** Loads the remaining rows into a temporary H2 table and runs the given select over it. */
    DataSet viaH2(String select) {
        try (Connection c = DB.open()) {
            String table = load(c, this);
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select.replace("%s", table))) {
                return of(rs);
            }
        } catch (Exception e) {
            throw new kd.bos.db.KDSqlException(e);
        }
    }

    /**
     * Does nothing in this stub, unlike the platform data set, whose close releases what the data
     * set holds.
     */
    @Override
    public void close() {
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, "left");
    }

    /** Loads both data sets into temporary H2 tables and joins them; each selected field comes from the side that has it. */
    DataSet join(DataSet right, String type, String leftKey, String rightKey, String[] fields) {
        try (Connection c = DB.open()) {
            String a = load(c, this);
            String b = load(c, right);
            StringBuilder sql = new StringBuilder("select ");
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i];
                boolean inLeft = Arrays.stream(meta.getFields()).anyMatch(f -> f.getName().equalsIgnoreCase(name));
                sql.append(i == 0 ? "" : ",").append(inLeft ? "a." : "b.").append('"').append(fields[i].toLowerCase())
                        .append("\" as \"").append(fields[i].toLowerCase()).append('"');
            }
            sql.append(" from ").append(a).append(" a ").append(type).append(" join ").append(b).append(" b on a.\"")
                    .append(leftKey.toLowerCase()).append("\" = b.\"").append(rightKey.toLowerCase()).append('"');
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql.toString())) {
                return of(rs);
            }
        } catch (Exception e) {
            throw new kd.bos.db.KDSqlException(e);
        }
    }

    private static String load(Connection c, DataSet ds) throws Exception {
        String table = "tmp_ds_" + TEMP.incrementAndGet();
        Field[] fs = ds.meta.getFields();
        StringBuilder ddl = new StringBuilder("create local temporary table ").append(table).append(" (");
        StringBuilder ins = new StringBuilder("insert into ").append(table).append(" values (");
        for (int i = 0; i < fs.length; i++) {
            ddl.append(i == 0 ? "" : ",").append('"').append(fs[i].getName().toLowerCase()).append("\" ").append(fs[i].getDataType().sqlType);
            ins.append(i == 0 ? "?" : ",?");
        }
        try (Statement st = c.createStatement()) {
            st.execute(ddl.append(")").toString());
        }
        try (PreparedStatement ps = c.prepareStatement(ins.append(")").toString())) {
            for (Object[] r : ds.rows.subList(ds.pos, ds.rows.size())) {
                for (int i = 0; i < r.length; i++) {
                    ps.setObject(i + 1, r[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
        return table;
    }
}
