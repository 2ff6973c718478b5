package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据库连接(mc_dbconnection_entity): dbtype 为数据库类型名(如 mysql), password 为加密后的密码
 */
public class DbConnectionService {

    private static final String ENTITY = "mc_dbconnection_entity";

    public static DynamicObject getDbConnection(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 连接不存在时按 MYSQL
     */
    public static MCDBType getMCDBType(long id) {
        DynamicObject conn = getDbConnection(id);
        return MCDBType.getByDbName(Objects.isNull(conn) ? "" : conn.getString("dbtype"));
    }
}
