// Stand-in for the host platform: thin JDBC over one embedded H2 database per account.
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {
    /** Schema files run on the first use of each account's database: the platform's, then the module's. */
    private static final String[] SCHEMAS = {"schema/platform.sql", "schema/license.sql"};
    private static final Set<String> READY = Collections.synchronizedSet(new HashSet<>());

    public static String url(String accountId) {
        return "jdbc:h2:mem:" + accountId + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    }

    /** A new connection to the current account's database (schema created on first use). */
    public static Connection open() throws SQLException {
        String account = RequestContext.get().getAccountId();
        Connection c = DriverManager.getConnection(url(account), "sa", "");
        if (!READY.contains(account)) {
            synchronized (READY) {
                if (READY.add(account)) {
                    runSchemas(c);
                }
            }
        }
        return c;
    }

    private static void runSchemas(Connection c) throws SQLException {
        try {
            for (String name : SCHEMAS) {
                Enumeration<URL> urls = DB.class.getClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        for (String stmt : text.split(";\\s*(\\r?\\n|$)")) {
                            if (!stmt.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                                try (var st = c.createStatement()) {
                                    st.execute(stmt);
                                }
                            }
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    interface Work<T> {
        T run(Connection c) throws Exception;
    }

    static <T> T withConnection(Work<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.connection());
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDSqlException(e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp) && !(p instanceof java.sql.Date)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /**
     * The route is not read in this stub. Every query, like every execute, update and batch call
     * here, runs on the current account's database, or on the connection of the thread's open
     * transaction. In the platform, the route chooses which database the call goes to.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** Runs one statement; true when it ran. */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] p : params) {
                    bind(ps, p);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }

    public static long genLongId(String table) {
        return genLongIds(table, 1)[0];
    }

    public static String genStringId(String table) {
        return String.valueOf(genLongId(table));
    }

    public static long[] genLongIds(String table, int count) {
        return withConnection(c -> {
            long[] ids = new long[count];
            try (PreparedStatement ps = c.prepareStatement("select next value for kd_id_seq")) {
                for (int i = 0; i < count; i++) {
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        ids[i] = rs.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }
}
