/*
 * Describes each supported database kind by its numeric codes, default port, name and default
 * instance, and turns a kind plus addresses into a JDBC driver class and a connection URL. Callers
 * first resolve a constant with getByDbName or getByDbType, then call getDriver and getURL; the
 * static arrays answer capability questions through ArrayUtils.contains. dbSchema is mutable state
 * on each constant, shared by every caller: setDbSchema writes it and getURL reads it only for
 * ORACLE and POSTGRES_SHARED, so it must be set before those URLs are built. checkInvalidUrl
 * validates a finished URL.
 */
package kd.bos.mc;

import java.util.List;

import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public enum MCDBType {
    /**
     * Arguments in order are dbType, ksType, default port, the dbName used for name lookup, and
     * the default instance that getURL falls back to when none is given.
     */
    ORACLE(0, 2, 1521, "oracle", "orcl"),
    POSTGRES(1, 5, 5432, "postgresql", "postgres"),
    MYSQL(2, 6, 3306, "mysql", ""),
    DM(3, 11, 5236, "dameng", ""),
    GS(4, 12, 1888, "gauss", ""),
    GS_100(5, 13, 1888, "gauss100", ""),
    SQL_SERVER(6, 3, 1433, "sqlserver", ""),
    XDB(7, 6, 3306, "xdb", ""),

    POSTGRES_SHARED(8, 5, 5432, "postgresql_shared", "public"),
    /**
     * apache derby,通过网络连接方式
     */
    DERBY(10,10, 1527, "derby", ""),

    OPENGAUSS(14, 5, 5432, "opengauss", ""),

    KINGBASE(15, 5, 54322, "kingbase", "system"),
    VASTBASE(16, 5, 5432, "vastbase", ""),
    TDSQL(17, 6, 3306, "tdsql", ""),

    GBASE(18, 5, 5432, "gbase", "postgres"),
    TIDB(19, 6, 5432, "tidb", ""),
    ;

    private int dbType;
    private int ksType;
    private int dbPort;
    private String dbName;
    private String dbInstance;
    /**
     * Not set by the constructor; it stays null until setDbSchema is called.
     */
    private String dbSchema;

    /**
     * 必须选择实例的数据库类型
     */
    private static final MCDBType[] NEED_INSTANCE_TYPES = new MCDBType[]{ORACLE, POSTGRES, POSTGRES_SHARED, SQL_SERVER, XDB, OPENGAUSS, KINGBASE, DERBY, VASTBASE, GBASE};
    /**
     * 支持管理中心中创建的数据库类型
     */
    public static final MCDBType[] SUPPORTED_CREATE_TYPES = new MCDBType[]{POSTGRES, MYSQL};
    /**
     * 支持主备的数据库类型
     */
    public static final MCDBType[] SUPPORTED_CLUSTER = new MCDBType[]{ORACLE, POSTGRES, DM, TDSQL};

    /**
     * Option names that checkInvalidUrl matches case-insensitively anywhere in a MYSQL URL.
     */
    private static final String[] MYSQL_BLACK_LIST = new String[]{
            "allowLoadLocalInFile"
    };

    MCDBType(int dbType, int ksType, int dbPort, String dbName, String dbInstance) {
        this.dbType = dbType;
        this.ksType = ksType;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbInstance = dbInstance;
    }

    public int getDbType() {
        return dbType;
    }

    public int getKsType() {
        return ksType;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbName() {
        return this.dbName;
    }

    public String getDbInstance() {
        return this.dbInstance;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    /**
     * Case-insensitive match against dbName, so "PostgreSQL" returns POSTGRES; an unknown name
     * falls back to MYSQL instead of failing, and a null name throws NullPointerException.
     */
    public static MCDBType getByDbName(String dbName) {
        for (MCDBType value : values()) {
            if (dbName.equalsIgnoreCase(value.dbName)) {
                return value;
            }
        }
        return MYSQL;
    }

    /**
     * A linear scan over dbType codes; an unmatched code such as 9 also falls back to MYSQL.
     */
    public static MCDBType getByDbType(int dbType) {
        for (MCDBType value : values()) {
            if (dbType == value.dbType) {
                return value;
            }
        }
        return MYSQL;
    }

    /**
     * A non-empty type name wins over the numeric code; only when the name is null or empty is
     * type4Login used, so ("", 3) gives DM.
     */
    public static MCDBType getByDbType(String type, int type4Login) {
        if (StringUtils.isEmpty(type)) {
            return getByDbType(type4Login);
        } else {
            return getByDbName(type);
        }
    }

    public boolean mustInputInstance() {
        return ArrayUtils.contains(NEED_INSTANCE_TYPES, this);
    }

    /**
     * 支持主备
     */
    public boolean isSupportedCluster(){
        return ArrayUtils.contains(SUPPORTED_CLUSTER, this);
    }
    /**
     * 支持新建
     */
    public boolean isSupportedCreate(){
        return ArrayUtils.contains(SUPPORTED_CREATE_TYPES, this);
    }

    /**
     * Several kinds share one driver class; for example POSTGRES, GS, KINGBASE and others all use
     * org.postgresql.Driver. Every current constant has a case, so the default branch is reached
     * only by a constant added without one.
     */
    public String getDriver() {
        switch (this) {
            case ORACLE:
                return "oracle.jdbc.driver.OracleDriver";
            case POSTGRES:
            case POSTGRES_SHARED:
            case GS:
            case KINGBASE:
            case VASTBASE:
            case GBASE:
                return "org.postgresql.Driver";
            case GS_100:
                return "com.huawei.gauss.jdbc.ZenithDriver";
            case SQL_SERVER:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case XDB:
                return "xdb.jdbc.driver.Driver";
            case DM:
                return "dm.jdbc.driver.DmDriver";
            case OPENGAUSS:
                return "com.huawei.gauss200.jdbc.Driver";
            case DERBY:
                return "org.apache.derby.jdbc.ClientDriver";
            case TDSQL:
                return "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
            case MYSQL:
            case TIDB:
                return "com.mysql.cj.jdbc.Driver";
            default:
                throw new RuntimeException("Unknown db type: " + this.getDbName());
        }
    }

    public String getURL(final List<MCDBAddress> addresses, String instance) {
        String urls = MCDBAddress.getUrls(addresses);
        if (StringUtils.isEmpty(instance)) {
            instance = dbInstance;
        }
        switch (this) {
            case ORACLE:
                // When the JVM system property jdbc_oracle_description is set, it replaces the
                // whole descriptor and both addresses and dbSchema are ignored.
                String desc = System.getProperty("jdbc_oracle_description");
                if (StringUtils.isNotEmpty(desc)) {
                    return "jdbc:oracle:thin:@" + desc;
                }
                // jdbc:oracle:thin:@(DESCRIPTION=(ENABLE=BROKEN)(LOAD_BALANCE=off)(FAILOVER=on)(ADDRESS=(PROTOCOL=TCP)(HOST=ip1)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=orcl)(FAILOVER_MODE=(TYPE=select)(METHOD=basic))(server=dedicated)))
                if (addresses.size() > 1) {
                    // With two or more addresses, each becomes its own ADDRESS entry with failover
                    // on and load balancing off; the service name comes from dbSchema, not from
                    // instance.
                    StringBuilder rs = new StringBuilder("jdbc:oracle:thin:@(DESCRIPTION=(ENABLE=BROKEN)(LOAD_BALANCE=off)(FAILOVER=on)");
                    for (MCDBAddress address : addresses) {
                        rs.append(String.format("(ADDRESS=(PROTOCOL=TCP)(HOST=%s)(PORT=%s))", address.getHost(), address.getPort()));
                    }
                    rs.append(String.format("(CONNECT_DATA=(SERVICE_NAME=%s)", dbSchema));
                    rs.append("(FAILOVER_MODE=(TYPE=select)(METHOD=basic))");
                    rs.append("(server=dedicated)");
                    rs.append(")");
                    rs.append(")");
                    return rs.toString();
                } else {
                    // An empty address list also reaches this branch, and get(0) then throws
                    // IndexOutOfBoundsException.
                    MCDBAddress address = addresses.get(0);
                    return "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + address.getHost() + ")(PORT=" + address.getPort() + "))(CONNECT_DATA=(SERVICE_NAME=" + dbSchema + ")))";
                }
            case POSTGRES:
            case GS:
            case KINGBASE:
            case VASTBASE:
            case GBASE:
                return "jdbc:postgresql://" + urls + "/" + instance;
            case POSTGRES_SHARED:
                //dbSchema为数据库名称，instance为schema名称
                return "jdbc:postgresql://" + urls + "/" + dbSchema + "?currentSchema=" + instance;
            case GS_100:
                return "jdbc:zenith:@" + urls;
            case SQL_SERVER:
                return "jdbc:sqlserver://" + urls + ";DatabaseName=" + instance;
            case XDB:
                return "jdbc:xdb:replication://" + urls + "/" + instance + "?serverTimezone=UTC&useSSL=false&useCursorFetch=true&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
            case DM:
                if (addresses.size() > 1) {
                    // Two or more addresses form one read-write group in the URL, and the instance
                    // is not used in this form.
                    return "jdbc:dm://dmrw?dmrw=(" + urls + ")&rwSeparate=0&rwPercent=0&login_mode=1";
                }
                // With one address, an empty instance (DM's default is empty) gives a bare host
                // URL; otherwise the instance becomes the schema and compatibleMode is set to
                // oracle.
                if (StringUtils.isEmpty(instance)) {
                    return "jdbc:dm://" + urls;
                } else {
                    return "jdbc:dm://" + urls + "?schema=" + instance + "&compatibleMode=oracle";
                }
            case OPENGAUSS:
                return "jdbc:gaussdb://" + urls + "/" + instance;
            case DERBY:
                return "jdbc:derby://" + urls + "/" + instance;
            case TDSQL:
                //多地址时使用负载均衡连接
                if (addresses.size() > 1) {
                    return "jdbc:tdsql-mysql:loadbalance://" + urls + "/" + instance;
                } else {
                    return "jdbc:tdsql-mysql://" + urls + "/" + instance;
                }
            case MYSQL:
            case TIDB:
                return "jdbc:mysql://" + urls + "/" + instance;


            default:
                throw new RuntimeException("Unknown db type: " + this.getDbName());
        }
    }

    public void checkInvalidUrl(String url) throws Exception {
        if (this == MYSQL) {
            if (url.contains("?")) {
                throw new Exception("连接串存在参数注入风险");
            }
            for (String s : MYSQL_BLACK_LIST) {
                // Both sides are lowercased, so "ALLOWLOADLOCALINFILE" matches as well.
                if (url.toLowerCase().contains(s.toLowerCase())) {
                    throw new Exception(String.format("存在不可用的MySQL驱动参数：%s", s));
                }
            }
        }
    }
}
