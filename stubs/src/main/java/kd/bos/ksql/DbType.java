// Stand-in for the host platform's KSQL database type codes.
package kd.bos.ksql;

public class DbType {

    public static String getName(int dbType) {
        switch (dbType) {
            case 2: return "Oracle";
            case 3: return "MS_SQL_Server";
            case 5: return "PostgreSQL";
            case 6: return "MySQL";
            case 10: return "Derby";
            case 11: return "DM";
            case 12: return "Gauss";
            case 13: return "Gauss100";
            default: return "Unknown";
        }
    }
}
