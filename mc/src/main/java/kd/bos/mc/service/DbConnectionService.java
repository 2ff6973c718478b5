/*
 * Reads database-connection records and tells whether a connection is referenced by a data
 * center's database entries or by a cluster's monitor database.
 */
package kd.bos.mc.service;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据库连接(mc_dbconnection_entity): dbtype 为数据库类型名(如 mysql), password 为加密后的密码
 */
public class DbConnectionService {

    private static final String ENTITY = "mc_dbconnection_entity";
    /**
     * 引用数据库连接的数据中心分库分录
     */
    private static final String[] DC_ENTRIES = {"entryentity", "entryentitya", "entryentityb", "archiveentryentity"};

    public static DynamicObject getDbConnection(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject[] getDbConnections(Set<Object> ids) {
        // Loads only address fields, including each cluster node's ips and ports from the
        // connection's own entry.
        return BusinessDataServiceHelper.load(ENTITY, "id,ip,port,iscluster,entryentity.ips,entryentity.ports",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 连接不存在时按 MYSQL
     */
    public static MCDBType getMCDBType(long id) {
        DynamicObject conn = getDbConnection(id);
        // A missing connection passes an empty name to getByDbName.
        return MCDBType.getByDbName(Objects.isNull(conn) ? "" : conn.getString("dbtype"));
    }

    /**
     * @return 已保存的（加密）密码，无记录时为null
     */
    public static String getPassword(Long id) {
        DynamicObject conn = QueryServiceHelper.queryOne(ENTITY, "password", new QFilter[]{new QFilter("id", "=", id)});
        return Objects.isNull(conn) ? null : conn.getString("password");
    }

    /**
     * 是否被数据中心分库或集群监控库使用
     */
    public static boolean isAlreadyUsed(Long id) {
        // Each entry is checked with its own exists query and the first hit returns; the cluster
        // monitor database is checked only after all four come back empty.
        for (String entry : DC_ENTRIES) {
            if (QueryServiceHelper.exists("mc_datacenter_entity", new QFilter[]{new QFilter(entry + ".dbsource", "=", id)})) {
                return true;
            }
        }
        return QueryServiceHelper.exists("mc_environment_entity", new QFilter[]{new QFilter("monitordb", "=", id)});
    }
}
