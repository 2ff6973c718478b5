// Stand-in for the host platform's kd.bos.db.DB: runs the code's own SQL through JDBC on an in-memory H2 database
// (MySQL mode). The tables come from the class-path resource schema.sql, run on first use.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.orm.EntityStore;

public class DB {

    private static final String URL = "jdbc:h2:mem:mc;MODE=MySQL;DB_CLOSE_DELAY=-1";
    private static final int MYSQL = 6;
    private static boolean initialized;

    public static synchronized Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            initialized = true;
            if (DB.class.getClassLoader().getResource("schema.sql") != null) {
                conn.createStatement().execute("RUNSCRIPT FROM 'classpath:schema.sql'");
            }
            conn.createStatement().execute("CREATE ALIAS IF NOT EXISTS P_ALTERPK FOR 'kd.bos.db.DB.alterPk'");
        }
        return conn;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /**
     * The route argument is ignored here and every statement goes to the one in-memory H2
     * database, whereas the platform sends a statement to the database its route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params);
                ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /** Runs the SQL as KSQL: translated for the MySQL dialect that H2 runs here (plain SQL passes unchanged). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, TransUtil.translate(sql, MYSQL, null), params)) {
            ps.execute();
            return true;
        } catch (SQLException | SqlTranslateException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static long genLongId(String table) {
        return EntityStore.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.newId();
        }
        return ids;
    }

    /** The platform's KSQL procedure P_ALTERPK: gives the table its primary key unless it has one. */
    public static void alterPk(Connection conn, String pkName, String table, String fields, String flag) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
            if (rs.next()) {
                return;
            }
        }
        try (Statement st = conn.createStatement()) {
            st.execute("ALTER TABLE " + table + " ADD CONSTRAINT " + pkName + " PRIMARY KEY (" + fields + ")");
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
