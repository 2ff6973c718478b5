/*
 * Builds the SQL text that seeds a tenant's organization data. This covers view schemas, the root
 * and child organizations with their localized names, one structure-tree row per view, and
 * follow-up updates that relink parents and set unit flags. Each method appends statements to a
 * list the caller owns, or returns them; nothing is executed here. Values are spliced in with
 * String.format, and names, ids and numbers taken from YzjOrg objects pass through escapeSql.
 * Order matters: genInsertRootOrgSql may fill in the root org number that the structure rows store
 * later, and the update statements expect the inserted rows to exist already.
 */
package kd.bas.tenant.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bas.tenant.model.OrgViewTypeEnum;
import kd.bas.tenant.model.YzjOrg;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * SQL语句处理实现
 */
public class SQLUtils {

    private static final Logger LOGGER = Logger.getLogger(SQLUtils.class);

    /**
     * 业务组织根部门
     */
    public static final int ROOT_ORG_ID = 100000;

    /**
     * 超级用户的用户编码
     */
    public static final int SUPER_USER_ID = 1;

    /**
     * id系数，每个元数据中多租户导入数据区域分段，后续保持一致即可
     */
    public static final int ID_COEFFICIENT = 1000000000;

    /**
     * 排序号系数，代表每个层级最多容纳节点数
     */
    public static final int SORT_COEFFICIENT = 1000000;

    /**
     * 每层级编号位数
     */
    private static final String ORG_NUMBER_FORMAT = "%06d";

    /**
     * The multiplication is done in long because count is long. For example, count 2 gives
     * 2,000,000,000, which sets the start of that view's id range.
     */
    public static long getEntityId(long count) {
        return ID_COEFFICIENT * count;
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubling each quote keeps a value such as O'Brien inside its literal as O''Brien. A null
        // value stays null, and String.format then prints it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Emits two statements, the schema row and its localized row, both keyed by the same id.
     */
    public static void genInsertOrgViewSchemaSql(List<String> sqlList, long id, String name, String localeId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_ORG_ViewSchema(");
        sql.append(" FID,FMASTERID,FNumber,FTreeType,FEnable,FStatus,FCreatorID,FCreateTime");
        sql.append(" ,FCheckerID,FCheckDate,FModifierid,FModifytime,fisdefault,fstartdate,fenddate");
        sql.append(" )");
        sql.append(" values(");
        sql.append(" %s, %s,'%s','%s','1','C',%s,CURDATE(),%s,CURDATE(),%s,CURDATE(),'1',CURDATE(),%s");
        sql.append(" ) ");
        // The id is zero-padded to two digits, so id 1 becomes "01". That value is used for both
        // FNumber and FTreeType.
        String number = String.format("%02d", id);
        sqlList.add(String.format(sql.toString(), id, id, number, number, SUPER_USER_ID, SUPER_USER_ID, SUPER_USER_ID,
                "{ts'2999-12-31 00:00:00'}"));

        sql = new StringBuilder();
        sql.append(" insert into t_ORG_ViewSchema_L(");
        sql.append(" FPKID,FID,FNAME,FLOCALEID,FCOMMENT");
        sql.append(" )");
        sql.append(" values(");
        sql.append(" %s,%s,'%s','%s','默认视图'");
        sql.append(" ) ");
        sqlList.add(String.format(sql.toString(), id, id, escapeSql(name), localeId));
    }

    /**
     * 生成根组织sql
     * @param sqlList sqlList
     * @param org org
     * @param localeId 语种id
     */
    public static void genInsertRootOrgSql(List<String> sqlList, YzjOrg org, String localeId) {
        // The root takes the number supplied by the cloud data when present. Otherwise it gets
        // ROOT_ORG_ID padded to six digits, "100000".
        String number = org.getNumber();
        if (StringUtils.isBlank(number)) {
            number = String.format(ORG_NUMBER_FORMAT, ROOT_ORG_ID);
            // The default is written back to the org, so structure SQL built later from the same
            // object stores it as FLONGNUMBER.
            org.setNumber(number);
        }
        // The flag is 1 only when the org carries a cloud id.
        int yzjImorted = StringUtils.isBlank(org.getId()) ? 0 : 1; // 是否从云之家导入
        // The root row sets pattern 1, turns on every business-role flag and marks itself as a
        // business org.
        String sql = " insert into t_ORG_Org(" + getOrgFields()
            + " ) values( %s,%s,'%s','%s',%s,1,'1','1','1' ,'1','1','1','1','1','1','1','1' ,'1','1','1','C','1',%s,CURDATE(),%s,CURDATE() ,CURDATE(),%s,'1' ) ";
        sqlList.add(String.format(sql, ROOT_ORG_ID, ROOT_ORG_ID, escapeSql(org.getId()), escapeSql(number), yzjImorted,
            SUPER_USER_ID, SUPER_USER_ID, "{ts'2999-12-31 00:00:00'}"));
        sqlList.add(getOrgLanguageSql(ROOT_ORG_ID, org.getName(), localeId));
    }

    /**
     * 生成组织SQL
     * @param sqlList sqlList
     * @param org org
     */
    public static void genInsertOrgSql(List<String> sqlList, YzjOrg org, long id, String localeId) {
        // The number is the id padded to six digits, so id 42 becomes "000042". Ids wider than six
        // digits print in full.
        String number = String.format(ORG_NUMBER_FORMAT, id);
        // Child orgs use pattern 4 with only the administrative flag on and FISBIZORG set to '0'.
        String sql = " insert into t_ORG_Org(" + getOrgFields()
            + " ) values( %s,%s,'%s','%s',1,4,'1','0','0' ,'0','0','0','0','0','0','0','0' ,'0','0','0','C','1',%s,CURDATE(),%s,CURDATE() ,CURDATE(),%s,'0' ) ";
        sqlList.add(
            String.format(sql, id, id, escapeSql(org.getId()), number, SUPER_USER_ID, SUPER_USER_ID,
                "{ts'2999-12-31 00:00:00'}"));
        sqlList.add(getOrgLanguageSql(id, org.getName(), localeId));
    }

    /**
     * 获取组织字段
     */
    private static StringBuilder getOrgFields() {
        // The column order here must match the value templates in genInsertRootOrgSql and
        // genInsertOrgSql, because both rely on it position by position.
        StringBuilder sql = new StringBuilder();
        sql.append(" FID,FMASTERID,FYZJORGID,FNUMBER,FYZJIMORTED,FOrgPatternID,FISADMINISTRATIVE,FISCONTROLUNIT,FISACCOUNTING");
        sql.append(" ,FISPURCHASE,FISSALE,FISPRODUCE,FISINVENTORY,FISQC,FISSETTLEMENT,FISBANKROLL,FISASSET");
        sql.append(" ,FISHR,FISSCC,FISBUDGET,FSTATUS,FENABLE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME");
        sql.append(" ,fstartdate,fenddate,FISBIZORG");
        return sql;
    }

    /**
     * The localized name row reuses the org id as both FPKID and FID.
     */
    private static String getOrgLanguageSql(long id, String name, String localeId) {
        String sql = " insert into t_ORG_Org_L( FPKID,FID,FNAME,FLOCALEID,FCOMMENT ) values( %s,%s,'%s','%s',' ' ) ";
        return String.format(sql, id, id, escapeSql(name), localeId);
    }

    /**
     * 生成组织SQL
     * @param sqlList sqlList
     * @param org org
     */
    public static void genInsertAdminOrgSql(List<String> sqlList, YzjOrg org, long orgId, String localeId) {
        // The administrative tree is written into view 1.
        genInsertOrgStructureSql(sqlList, org, orgId, 1, localeId);
    }

    /**
     * 生成组织结构树SQL
     * @param sqlList sqlList
     * @param org org
     */
    public static void genInsertOrgStructureSql(List<String> sqlList, YzjOrg org, long orgId, long viewId,
        String localeId) {
        // The view id times one billion plus the org id keeps each view's rows in a separate id
        // range. For example, view 1 with org 100000 gives id 1,000,100,000.
        long id = getEntityId(viewId) + orgId;
        // The root gets parent 0. Every other org starts under the root, and
        // genUpdateAdminStructureSql relinks it later by its cloud parent id.
        long parentId = ROOT_ORG_ID;
        if (orgId == ROOT_ORG_ID) {
            parentId = 0L;
        }
        String yzjParentId = org.getParentId();
        if (StringUtils.isBlank(yzjParentId)) {
            yzjParentId = " ";
        }
        String sql = " insert into T_ORG_Structure(" + getOrgStructureFields()
            + " ) values( %s,%s,%s,%s,'%s',%s,'%s',1,'%s','%s' ,'1','0' ,'0',CURDATE(),%s,'C','1',1,CURDATE(),1,CURDATE() ) ";
        sqlList.add(String.format(sql, id, id, viewId, orgId, escapeSql(org.getId()), parentId, escapeSql(yzjParentId),
            escapeSql(org.getNumber()), org.getSortCode(), "{ts'2999-12-31 00:00:00'}"));
    }

    /**
     * 获取组织字段
     */
    private static StringBuilder getOrgStructureFields() {
        StringBuilder sql = new StringBuilder();
        sql.append(" FID,FMASTERID,FViewID,FORGID,FYZJORGID,FPARENTID,FYZJPARENTORGID,FLEVEL,FLONGNUMBER,FSortcode");
        sql.append(" ,FISLEAF,FISFREEZE");
        sql.append(" ,fishr,fstartdate,fenddate,FSTATUS,FENABLE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME");
        return sql;
    }

    /**
     * 生成组织结构树根SQL
     * @param sqlList sqlList
     * @param org org
     */
    public static void genInsertRootOrgStructureSql(List<String> sqlList, YzjOrg org, String localeId) {
        // One structure row is written for the root in each view type.
        for (OrgViewTypeEnum orgView : OrgViewTypeEnum.values()) {
            long id = orgView.getId();
            genInsertOrgStructureSql(sqlList, org, ROOT_ORG_ID, id, localeId);
            LOGGER.info(String.format("记录%s(%s)根组织信息到数据库", orgView.getName(), id));
        }
    }

    /**
     * 生成组织结构树根多语言SQL
     * @param sqlList sqlList
     * @param localeId 语种id
     */
    public static void genInsertRootOrgStructureNameSql(List<String> sqlList, String localeId) {
        // Adds a localized row with a blank full name for each structure row that has none in this
        // locale. The not-exists guard keeps reruns from adding duplicates.
        sqlList.add("insert into t_org_structure_L(fpkid, fid, flocaleid, ffullname) "
            + String.format(
                " select fid fpkid, fid fid, '%s' flocaleid, ' ' ffullname from t_org_structure v ", localeId)
            + String.format(
                " where not exists(select 1 from t_org_structure_L l where l.fid = v.fid and l.flocaleid = '%s')",
                localeId));
        // Fills the full name from the org's name in the same locale, for level-1 rows only. The
        // exists guard leaves rows without a matching name untouched instead of setting them to
        // null.
        sqlList.add(
            "update t_org_structure_L tl set ffullname = (select fname from t_org_org_l ol inner join t_org_structure t on ol.fid = t.forgid where tl.fid = t.fid and tl.flocaleid = ol.flocaleid and t.flevel = 1)  where exists(select fname from t_org_org_l ol inner join t_org_structure t on ol.fid = t.forgid where tl.fid = t.fid and tl.flocaleid = ol.flocaleid and t.flevel = 1)");
    }

    /**
     * 获取排序号
     * @param level 层级
     * @param sort 层级内序号
     * @return 排序号
     */
    public static long getOrgSortCode(int level, int sort) {
        // The product is computed in int, so the level must stay below 2148 to avoid overflow. For
        // example, level 2 with sort 5 gives 2,000,005.
        return level * SORT_COEFFICIENT + sort;
    }

    /**
     * 按云之家上级组织id更新组织结构的上级组织，找不到时置为0
     * @param sqlList
     */
    public static void genUpdateAdminStructureSql(List<String> sqlList) {
        String sql;
        // parent
        sql = " UPDATE T_ORG_Structure "
            + " SET FParentID=ISNULL( (SELECT FID FROM t_ORG_Org WHERE FYzjOrgID=T_ORG_Structure.FYzjParentOrgID ) ,0)"
            + " WHERE FYzjParentOrgID IS NOT NULL and FYzjParentOrgID <> ''";
        sqlList.add(sql);
    }

    public static List<String> genUpdateCtrlUnitSQL() {
        List<String> ctrlUnitSql = new ArrayList<>(1);
        // Later statements override earlier ones, so the order matters. Every row first becomes a
        // business unit, then non-leaf rows become control and statistics units, and finally rows
        // with parent 0 are also marked as control units.
        ctrlUnitSql.add(" update t_org_structure set FISCTRLUNIT = '0', FISSTATSUM = '0', FISBIZUNIT = '1'");
        ctrlUnitSql.add(
            " update t_org_structure set FISCTRLUNIT = '1', FISSTATSUM = '1', FISBIZUNIT = '0' where FISLEAF = '0'");
        ctrlUnitSql.add(" update t_org_structure set FISCTRLUNIT = '1' where FPARENTID = 0");
        return ctrlUnitSql;
    }

    public static String genUpdateRootOrgDutySQL() {
        // Setting fid to its own value gives the clause a first item, so each duty field can be
        // appended after a comma.
        StringBuilder sql = new StringBuilder(" update t_org_org set fid = ").append(ROOT_ORG_ID);
        for (OrgViewTypeEnum view : OrgViewTypeEnum.values()) {
            String fieldKey = view.getFieldKey();
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            // Each view type with a field key adds "key= '1'". View types without a key are
            // skipped.
            sql.append(',').append(fieldKey).append("= '1'");
        }
        sql.append(" where fid = ").append(ROOT_ORG_ID);
        return sql.toString();
    }
}
