/*
 * Mutable bean describing one database configuration row of a data center, filled through setters
 * and read through getters. It records where the row sits, by entry name and row index, along with
 * its database identifiers, split route keys and flags for read-only, existence, archive and
 * blue-green use.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据中心的一个数据库配置行
 */
public class DataBase {

    /**
     * dcId, dbId and rowInEntry are 0 until set.
     */
    private long dcId;
    private long dbId;
    private String dbName;
    private String dbinstance;
    /**
     * Both lists start empty rather than null. The getters return the live list, so adding to it
     * changes this row, and the setters replace the reference without copying.
     */
    private List<String> ids = new ArrayList<>();
    private List<Long> splitList = new ArrayList<>();
    private String loadfactor;
    private String currentEntry;
    private int rowInEntry;
    /**
     * Boxed and defaulting to FALSE. setReadOnly(null) is accepted, after which isReadOnly returns
     * null and throws NullPointerException if a caller unboxes it.
     */
    private Boolean readOnly = Boolean.FALSE;
    /**
     * The primitive flags default to false until set.
     */
    private boolean exist;
    private boolean archiveDb;
    private boolean blueGreen;

    public long getDcId() {
        return dcId;
    }

    public void setDcId(long dcId) {
        this.dcId = dcId;
    }

    /**
     * 数据库连接(mc_dbconnection_entity)主键
     */
    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }

    /**
     * 数据库标识, 如 sys、sys.meta
     */
    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    /**
     * 分库路由(mc_dbkey_entity)主键
     */
    public List<Long> getSplitList() {
        return splitList;
    }

    public void setSplitList(List<Long> splitList) {
        this.splitList = splitList;
    }

    public String getLoadfactor() {
        return loadfactor;
    }

    public void setLoadfactor(String loadfactor) {
        this.loadfactor = loadfactor;
    }

    /**
     * 所在分录: entryentity 主库, entryentitya / entryentityb 元数据库A / B
     */
    public String getCurrentEntry() {
        return currentEntry;
    }

    public void setCurrentEntry(String currentEntry) {
        this.currentEntry = currentEntry;
    }

    public int getRowInEntry() {
        return rowInEntry;
    }

    public void setRowInEntry(int rowInEntry) {
        this.rowInEntry = rowInEntry;
    }

    public Boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    /**
     * 归档库, ids 仅含归档路由编码
     */
    public boolean isArchiveDb() {
        return archiveDb;
    }

    public void setArchiveDb(boolean archiveDb) {
        this.archiveDb = archiveDb;
    }

    /**
     * 元数据库B(蓝绿部署的绿集群使用)
     */
    public boolean isBlueGreen() {
        return blueGreen;
    }

    public void setBlueGreen(boolean blueGreen) {
        this.blueGreen = blueGreen;
    }
}
