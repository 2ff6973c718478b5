/*
 * Callback that turns a JDBC ResultSet into a value of type T, letting any exception propagate.
 */
package kd.bas.tenant.dao;

import java.sql.ResultSet;

/**
 * 数据库查询结果集处理
 */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;

}
