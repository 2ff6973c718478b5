/*
 * Reads and writes version records in the base database route. getCurrentVersions maps each data
 * center row into a DynamicObject, and getMapCurrVersions reduces those rows to a product number
 * to version map. saveCurrVersion replaces one product's row, and saveFirstVersion inserts
 * first-upgrade rows only where none exists for that tenant and product.
 */
package kd.bos.mc.version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 版本记录：数据中心当前版本(T_MC_DATACENTERVERSIONS)及租户首次升级版本(T_MC_UPGRADEFIRSTRECORD)
 */
public class VersionRecordService {

    /**
     * Selects every product row of one data center; the seven columns map one to one onto the
     * property names set in getCurrentVersions.
     */
    private static final String CURRENT_VERSIONS_SQL = "SELECT FPRODUCTNUMBER, FVERSION, FDISPLAYNAME, FISV, FFORMATVER, FREGION, FEXECUTETIME "
            + "FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ?";

    /**
     * 参数顺序：id, 租户id, 产品编码, 产品名称, 版本, 时间, 显示名称, 租户id, 产品编码；已有该租户该产品的记录则不写
     */
    private static final String FIRST_VERSION_SQL = "INSERT INTO T_MC_UPGRADEFIRSTRECORD "
            + "(FID, FTENANTID, FPRODUCTNUMBER, FPRODUCTNAME, FVERSION, FCREATETIME, FDISPLAYNAME) SELECT ?, ?, ?, ?, ?, ?, ? FROM DUAL "
            + "WHERE NOT EXISTS (SELECT 1 FROM T_MC_UPGRADEFIRSTRECORD WHERE FTENANTID = ? AND FPRODUCTNUMBER = ?)";

    private VersionRecordService() {
    }

    /**
     * 数据中心当前各产品版本：productnumber, version, displayname, isv, formatver, region, executetime
     */
    public static DynamicObjectCollection getCurrentVersions(long dcId) {
        // A fresh type instance is created on each call and shared by the collection and all of
        // its rows.
        DynamicObjectType type = new DynamicObjectType("mc_datacenterversions");
        return DB.query(DBRoute.base, CURRENT_VERSIONS_SQL, new Object[]{dcId}, rs -> {
            // Starts empty, so a data center with no rows gives an empty collection rather than
            // null.
            DynamicObjectCollection versions = new DynamicObjectCollection(type, null);
            while (rs.next()) {
                DynamicObject version = new DynamicObject(type);
                version.set("productnumber", rs.getString("FPRODUCTNUMBER"));
                version.set("version", rs.getString("FVERSION"));
                version.set("displayname", rs.getString("FDISPLAYNAME"));
                version.set("isv", rs.getString("FISV"));
                version.set("formatver", rs.getString("FFORMATVER"));
                version.set("region", rs.getString("FREGION"));
                // Read as a timestamp, while every other column is read as a string.
                version.set("executetime", rs.getTimestamp("FEXECUTETIME"));
                versions.add(version);
            }
            return versions;
        });
    }

    /**
     * 产品编码 -> 当前版本
     */
    public static Map<String, String> getMapCurrVersions(Long dcId) {
        Map<String, String> versions = new HashMap<>();
        // Rows are keyed by product number, so if two rows share one, the row read later
        // overwrites the earlier.
        for (DynamicObject version : getCurrentVersions(dcId)) {
            versions.put(version.getString("productnumber"), version.getString("version"));
        }
        return versions;
    }

    /**
     * Runs one statement per array, without batching; each array must hold the nine values in the
     * order given on the SQL constant.
     */
    public static void saveFirstVersion(List<Object[]> params) {
        for (Object[] param : params) {
            // The NOT EXISTS clause makes a repeated call a no-op for a tenant and product already
            // recorded, and a later array for the same pair inserts nothing once the earlier row
            // is in the table.
            DB.execute(DBRoute.base, FIRST_VERSION_SQL, param);
        }
    }

    /**
     * 记录数据中心某产品升级后的当前版本
     */
    public static void saveCurrVersion(long dcId, String productNumber, String version, String displayName, String isv,
            String formatVer) {
        // Deleting first keeps at most one row per data center and product, so this acts as an
        // upsert.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = ?",
                new Object[]{dcId, productNumber});
        // The execute time comes from the database clock, not the caller, and the region column is
        // not written here.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTERVERSIONS (FDATACENTERID, FPRODUCTNUMBER, FVERSION, FDISPLAYNAME, FISV, "
                + "FFORMATVER, FEXECUTETIME) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                new Object[]{dcId, productNumber, version, displayName, isv, formatVer});
    }
}
