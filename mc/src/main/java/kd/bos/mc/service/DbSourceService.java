/*
 * Checks a data center's database list for required writable databases and builds a default
 * instance name from a data-center code.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.mode.DataBase;
import kd.bos.util.StringUtils;

/**
 * 数据中心分库(数据源)配置校验
 */
public class DbSourceService {

    private static final String SYS_DB_ID = "sys";
    private static final String META_DB_ID = "sys.meta";

    /**
     * 主库必须包含系统库(sys)的写库
     */
    public static void checkMustConfig(List<DataBase> dbs) throws Exception {
        if (!hasWriteDb(dbs, SYS_DB_ID)) {
            throw new Exception(String.format("分库信息未配置必须的分库标识[%s]，请检查", SYS_DB_ID));
        }
    }

    /**
     * 主库与元数据库中必须配置元数据库(sys.meta)的写库
     */
    public static void checkMetaConfig(List<DataBase> dbs) throws Exception {
        if (!hasWriteDb(dbs, META_DB_ID)) {
            throw new Exception(String.format("未配置元数据库[%s]，请检查", META_DB_ID));
        }
    }

    private static boolean hasWriteDb(List<DataBase> dbs, String dbId) {
        for (DataBase db : dbs) {
            // Read-only databases do not satisfy the check, while a null readOnly counts as
            // writable.
            if (!Boolean.TRUE.equals(db.isReadOnly()) && db.getIds().contains(dbId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 默认实例名: 数据中心编码_首个分库标识最后一段, 如 dc01 与 sys.meta 得 dc01_meta
     */
    public static String getInstanceByDcCode(List<String> ids, String code) {
        if (StringUtils.isEmpty(code) || ids == null || ids.isEmpty()) {
            return code;
        }
        List<String> keys = new ArrayList<>(ids);
        // Only the first id is used; "sys.meta" gives "meta", and "sys" has no dot, so lastIndexOf
        // is -1 and the whole text is kept, giving dc01_sys.
        String number = keys.get(0).trim();
        return String.format("%s_%s", code, number.substring(number.lastIndexOf('.') + 1));
    }
}
