/*
 * Builds the database from the erp_mysql.sql script bundled with OpenTenant and adds reference
 * rows. It then starts a local YzjServer, registers a sample company there with a fresh RSA public
 * key, and calls OpenTenant's steps in order with one parameter map. The map carries the matching
 * private key and the JDBC settings. The connection stays open for the whole run, and the final
 * queries read back the organizations and users.
 */
package example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bas.tenant.actions.OpenTenant;
import yzj.server.YzjServer;

/**
 * Opens a tenant: sets up the ERP database named on the command line (MariaDB, by default on 127.0.0.1:3307,
 * user mc/mc), starts the Yunzhijia replacement with a sample company, runs the tenant-opening steps and prints
 * their results and the imported organizations and users.
 * Arguments: database [jdbc server url] [user] [password]
 */
public class TenantExample {

    public static void main(String[] args) throws Exception {
        // args[0] is required; without it the program throws ArrayIndexOutOfBoundsException.
        String db = args[0];
        String server = args.length > 1 ? args[1] : "jdbc:mysql://127.0.0.1:3307/";
        String user = args.length > 2 ? args[2] : "mc";
        String psd = args.length > 3 ? args[3] : "mc";
        try (Connection conn = DriverManager.getConnection(server, user, psd)) {
            // IF NOT EXISTS lets the example run again on the same database; setCatalog then
            // points every later statement at it.
            conn.createStatement().execute("CREATE DATABASE IF NOT EXISTS " + db);
            conn.setCatalog(db);
            Statement st = conn.createStatement();
            try (InputStream in = OpenTenant.class.getResourceAsStream("/kd/bas/tenant/erp_mysql.sql")) {
                // Everything from -- to the end of a line is removed first, and then the text is
                // split at every semicolon. A statement in the script therefore must not contain
                // either of these inside a string literal.
                String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "");
                for (String sql : schema.split(";")) {
                    // The piece after the last semicolon is blank, and blank pieces are skipped.
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
            // reference data the ERP database brings along
            st.execute("INSERT IGNORE INTO t_int_language VALUES ('zh_CN', '0'), ('en_US', '0'), ('zh_TW', '0')");
            // INSERT IGNORE lets a second run over the same database pass over rows that are
            // already there instead of failing.
            st.execute("INSERT IGNORE INTO t_int_timezone VALUES (1, 'Asia/Shanghai'), (2, 'UTC')");
            st.execute("INSERT IGNORE INTO t_org_pattern VALUES (1), (2), (3), (4)");

            // A fresh key pair is made for each run. The public half is registered with the
            // company on the local server, and the private half goes into the map, PKCS#8 bytes
            // Base64-encoded, as the key parameter.
            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            try (YzjServer yzj = YzjServer.start();
                 InputStream company = TenantExample.class.getResourceAsStream("/example/yzj-company.json")) {
                // The company id given here, 20001, is the same value passed as eid below.
                yzj.addCompany("20001", keys.getPublic(), JSON.parseObject(new String(company.readAllBytes(), StandardCharsets.UTF_8)));
                Map<String, String> pm = new HashMap<>(Map.of("kstype", "6", "dbtype", "6", "dburl", server + db,
                        "dbdriver", "com.mysql.cj.jdbc.Driver", "instance", db, "user", user, "psd", psd));
                pm.putAll(Map.of("isyzjenable", "true", "yzjurl", yzj.getUrl(), "tenantmgrurl", "http://127.0.0.1/",
                        "timezone", "Asia/Shanghai", "languagelist", "zh_CN;en_US", "phone", "13900000000",
                        "email", "admin@example.com", "name", "示例集团"));
                // languageList, with a capital L, is a separate entry from languagelist above, and
                // both are set.
                pm.put("languageList", "[{\"ID\":\"1\",\"NUMBER\":\"zh_CN\",\"NAME\":\"简体中文\",\"ISDEFAULT\":\"1\"},"
                        + "{\"ID\":\"2\",\"NUMBER\":\"en_US\",\"NAME\":\"English\"}]");
                pm.putAll(Map.of("eid", "20001", "superUserPhone", "13900000000",
                        "key", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())));
                // The steps run in this fixed order, all with the same map, and each return value
                // is printed as it arrives.
                System.out.println("setSysParams: " + OpenTenant.setSysParams(pm));
                System.out.println("initLanguage: " + OpenTenant.initLanguage(pm));
                System.out.println("setRootOrg:   " + OpenTenant.setRootOrg(pm));
                System.out.println("setSuperAdmin: " + OpenTenant.setSuperAdmin(pm));
                System.out.println("importYzjData: " + OpenTenant.importYzjData4TenantMgr(pm));
            }
            // Runs after the server block has closed, on the same statement that loaded the
            // schema.
            print(st, "organizations (administrative view)", "SELECT s.FLONGNUMBER, l.FFULLNAME FROM t_org_structure s"
                    + " JOIN t_org_structure_l l ON l.FID = s.FID WHERE s.FVIEWID = 1 ORDER BY s.FLONGNUMBER");
            // The left joins keep users that have no position; such rows print null for position
            // and sequence.
            print(st, "users", "SELECT u.FNUMBER, l.FTRUENAME, u.FFULLPINYIN, p.FPOSITION, up.FSEQ FROM t_sec_user u"
                    + " JOIN t_sec_user_l l ON l.FID = u.FID LEFT JOIN t_sec_userposition up ON up.FID = u.FID"
                    + " LEFT JOIN t_sec_userposition_l p ON p.FENTRYID = up.FENTRYID ORDER BY u.FID, up.FSEQ");
        }
    }

    /**
     * Prints each row on one line with its columns in select order, separated by spaces. A SQL
     * NULL prints as null, because append writes a null String that way.
     */
    private static void print(Statement st, String title, String sql) throws Exception {
        System.out.println(title + ":");
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(" ");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(' ').append(rs.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
