/*
 * Rebuilds the ERP organization tables from the full department list returned by
 * YzjServiceFactory's service. start first reads the existing department-ID-to-ERP-ID mapping,
 * then deletes the org, view-schema and structure tables. It reinserts the view schemas, org rows
 * and admin structure, then runs bulk SQL that derives leaf flags, levels, long numbers, full
 * names, org patterns, control-unit flags and root duty. Each step reads rows written by the steps
 * before it, so the order in start must be kept. The static counters orgId and iMaxOrgViewLevel
 * carry state between steps, and the mapping maps held by SyncParam are filled along the way.
 */
package kd.bas.tenant.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bas.tenant.model.OrgViewTypeEnum;
import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.model.YzjOrg;
import kd.bas.tenant.service.YzjServiceFactory;
import kd.bas.tenant.utils.SQLUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 云之家组织架构信息同步
 **/
public class SyncOrgAction {

    private static final Logger LOGGER = Logger.getLogger(SyncOrgAction.class);

    /** 从100001开始是组织的ID号 100000是集团的ID*/
    private static long orgId = 100001;

    /** 组织结构视图最大级次*/
    private static int iMaxOrgViewLevel = 1;

    /**
     * Returns an empty string on success, or an error message when the fetch yields no
     * departments. Database failures surface as exceptions from the step that hit them. It is
     * synchronized because the static counters are shared by all steps of a run.
     */
    public static synchronized String start(SyncParam syncParam) throws Exception {

        String msg = "";
        List<YzjOrg> yzjOrgList = YzjServiceFactory.getService(syncParam).getAllOrg();
        int count = yzjOrgList.size();
        // An empty list counts as a failed fetch, so the tables are left untouched rather than
        // cleared with nothing to put back.
        if( 0 == count ) {
            msg = "获取云之家组织信息失败";
            LOGGER.error(msg);
            return msg;
        }
        LOGGER.info("云之家组织总数：" + count);

        /** 在清空组织表之前，获取原有的组织表中云之家部门ID与ERP中组织ID的映射，以便重用ERP中组织ID*/
        Map<String,Long> oldIdMap = getOldIdMap(syncParam);
        // Reset after the old IDs are read. orgId restarts the allocation base for new IDs, and
        // iMaxOrgViewLevel restarts the depth tracking that later bounds the level, long-number
        // and full-name loops.
        orgId = 100001;
        iMaxOrgViewLevel = 1;

        // 清空数据
        clearOrg(syncParam);

        // 插入组织视图信息
        saveOrgViewSchema(syncParam);

        // 插入组织与行政组织结构信息
        saveOrgAndAdminStructure(syncParam, yzjOrgList, oldIdMap);

        // 更新组织的层级信息
        updateOrgViewLevel(syncParam);

        // 更新组织的形态信息
        updateOrgPattern(syncParam);

        // 更新组织的控制单元标志
        updateCtrlUnit(syncParam);

        // 更新根节点职责
        updateRootOrgDuty(syncParam);

        return msg;
    }

    /**
     * 获取原有的组织表中云之家部门ID与ERP中组织ID的映射
     * @param syncParam
     * @return
     * @throws Exception
     */
    private static Map<String,Long> getOldIdMap(SyncParam syncParam) throws Exception {

        String sql = "select fid,fyzjorgid from t_org_org";
        return ErpDataSource.getErpRs(syncParam.getParamMap(), sql, rs -> {
            // With no result set, the map stays empty, so every non-root department is treated as
            // new and gets a freshly allocated ID.
            Map<String,Long> idMap = new HashMap<>();
            if(rs == null) {
                return idMap;
            }

            while (rs.next()) {
                long id = rs.getLong("fid");
                String key = rs.getString("fyzjorgid");
                // Rows with a blank department ID are skipped. If two rows carry the same
                // department ID, the later row's fid wins.
                if( StringUtils.isNotBlank(key)) {
                    idMap.put(key, id);
                }
            }
            return idMap;
        });
    }


    /**
     * 清空数据
     * @param syncParam
     * @throws Exception
     */
    private static void clearOrg(SyncParam syncParam) throws Exception{
        LOGGER.info("清空组织信息相关数据表");
        List<String> sqlList = new ArrayList<>();
        sqlList.add(" delete from t_ORG_Org");
        sqlList.add(" delete from t_ORG_Org_L");

        sqlList.add(" delete from t_ORG_ViewSchema");
        sqlList.add(" delete from t_ORG_ViewSchema_L");

        sqlList.add(" delete from T_ORG_Structure");
        sqlList.add(" delete from T_ORG_Structure_L");

        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
    }

    /**
     * 插入组织视图信息
     * @param syncParam
     */
    private static void saveOrgViewSchema(SyncParam syncParam) throws Exception{
        List<String> sqlList = new ArrayList<>();

        String localeId = syncParam.getLocaleId();
        // Writes one view-schema row per enum constant, using that constant's fixed id and name.
        for (OrgViewTypeEnum orgView : OrgViewTypeEnum.values()) {
            long id = orgView.getId();
            String name = orgView.getName();

            LOGGER.info(String.format("记录%s组织视图方案信息到数据库",name));
            SQLUtils.genInsertOrgViewSchemaSql(sqlList, id, name, localeId);
        }

        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
    }

    /**
     * 插入组织与行政组织结构信息
     * @param syncParam
     * @param yzjOrgList
     * @throws Exception
     */
    private static void saveOrgAndAdminStructure(SyncParam syncParam, List<YzjOrg> yzjOrgList, Map<String,Long> oldIdMap) throws Exception{
        LOGGER.info("记录组织单元和行政组织结构信息到数据库");
        List<String> sqlList = new ArrayList<>();

        String localeId = syncParam.getLocaleId();
        // These maps are owned by syncParam and filled here as a side effect. They map department
        // full name to department ID, department ID to ERP ID, and full name to ERP ID, with ERP
        // IDs stored as strings.
        Map<String,String> orgDepIdMap = syncParam.getOrgDepIdMap();
        Map<String,String> orgYzjErpIdMap = syncParam.getOrgYzjErpIdMap();
        Map<String,String> orgDepErpIdMap = syncParam.getOrgDepErpIdMap();
        Map<String,Integer> sortMap = new HashMap<>();
        // Holds every ERP ID handed out in this run, so that getOrgId never gives the same ID to
        // two departments.
        List<Long> usedIds = new ArrayList<>();

        for(YzjOrg yzjOrg : yzjOrgList) {
            String yzjOrgId = yzjOrg.getId();
            String fullName = yzjOrg.getDepartment();
            orgDepIdMap.put(fullName, yzjOrgId);    // 云之家部门全称与部门Id的映射

            int level = 1;
            // Depth is the number of backslash-separated segments in the full name. For example,
            // A\B\C gives level 3. A name with no backslash after its first character stays at
            // level 1. The deepest value seen raises iMaxOrgViewLevel.
            if( StringUtils.isNotBlank(fullName)
                    && fullName.indexOf('\\') > 0 ) {
                String[] names = fullName.split("\\\\");
                level = names.length;
                if( iMaxOrgViewLevel < level) {
                    iMaxOrgViewLevel = level;
                }
            }

            // 查询同级的层次号
            String parentId = yzjOrg.getParentId();
            // sortMap counts children per parent in list order: a parent's first child gets
            // sortCode 1 and its second gets 2. Root entries always get 1. A non-root entry also
            // has its level raised by one before SQLUtils.getOrgSortCode combines level and
            // sortCode.
            int sortCode = 1;
            if (StringUtils.isNotBlank(parentId)) {
                level = level + 1;
                Integer parentIdObj = sortMap.get(parentId);
                if (Objects.nonNull(parentIdObj)) {
                    sortCode = parentIdObj + 1;
                }
                sortMap.put(parentId, sortCode);
            }
            yzjOrg.setSortCode(SQLUtils.getOrgSortCode(level, sortCode));

            // A blank parent ID marks a root. Every such entry maps to the fixed group ID 100000
            // instead of drawing an ID from getOrgId.
            if( StringUtils.isBlank(yzjOrg.getParentId())) {
                SQLUtils.genInsertRootOrgSql(sqlList, yzjOrg, localeId);
                SQLUtils.genInsertRootOrgStructureSql(sqlList, yzjOrg, localeId);
                String rootOrgId = Long.toString(100000);
                orgYzjErpIdMap.put(yzjOrgId, rootOrgId);
                orgDepErpIdMap.put(yzjOrg.getDepartment(), rootOrgId);
            }else {
                long fid = getOrgId(yzjOrg, oldIdMap, usedIds);
                SQLUtils.genInsertOrgSql(sqlList, yzjOrg, fid, localeId);
                SQLUtils.genInsertAdminOrgSql(sqlList, yzjOrg, fid, localeId);
                orgYzjErpIdMap.put(yzjOrgId, Long.toString(fid));
                orgDepErpIdMap.put(yzjOrg.getDepartment(), Long.toString(fid));
            }
            // Statements are flushed once more than 1000 have built up, which bounds the size of
            // each execution. Whatever is left is sent after the loop.
            if( sqlList.size() > 1000) {
                ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
                sqlList.clear();
            }
        }
        // The margin of 2 widens the bounds of the later loops, which run while iLevel <
        // iMaxOrgViewLevel. For example, a deepest name of 3 segments gives 5, so the level passes
        // assign levels up to 5.
        iMaxOrgViewLevel = iMaxOrgViewLevel + 2;
        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);

        // The admin-structure update goes out as its own batch after every insert, so it sees all
        // the rows written above.
        sqlList = new ArrayList<>();
        SQLUtils.genUpdateAdminStructureSql(sqlList);
        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
    }

    /**
     * 获取ERP中组织的ID（主键）
     * 1. 尽量获取云之家部门ID与ERP中组织ID的映射，重用ERP中原来的组织ID
     * 2. 当原来的映射ID为0或重复时，重新分配一个ID给新组织
     * 3. 当需要重新分配ID时，ID基数从100001开始（100000为集团）
     *
     * @param org
     * @param oldIdMap
     * @param usedIds
     * @return
     */
    private static long getOrgId(YzjOrg org, Map<String,Long> oldIdMap, List<Long> usedIds) {
        // Example: the old map is {d1→100001} and d2 is unmapped. For d2, 100001 is skipped
        // because an old mapping holds it, and 100002 is taken. d1 then reuses 100001. An ID
        // already in usedIds is not reused and falls through to the random branch.
        String key = org.getId();
        Long id = oldIdMap.get(key);

        // 假如没在映射中，说明此组织在ERP是新创建的。
        if( Objects.isNull(id) ) {
            // Post-increment moves the shared counter forward. Any number still held by an old
            // mapping is skipped, so new IDs never clash with reused ones.
            long newId = orgId++;
            while( oldIdMap.containsValue(newId) ) {
                newId = orgId++;
            }
            if( !usedIds.contains(newId) ) {
                id = newId;
            }
        }

        // 当没有可用ID，或其ID为0或重复，则需要分配新Id给它
        if( Objects.isNull(id) || 0 == id || usedIds.contains(id) ) {
            // Fallback ID taken from the low 64 bits of a random UUID and passed through Math.abs.
            // This branch also covers a stored ID of 0.
            id = Math.abs(UUID.randomUUID().getLeastSignificantBits());
        }

        // 记录用过的ID，以免重复
        usedIds.add(id);

        return id;
    }


    /**
     * 更新组织的上下级关系，并设置组织在各视图方案中的层级信息。
     * @param syncParam
     */
    private static void updateOrgViewLevel(SyncParam syncParam) throws Exception {
        // 6 为 MySQL 数据库
        if( 6 == syncParam.getDbType() ) {
            // MySQL gets its own statements because it refuses a subquery on the table being
            // updated. That variant wraps such subqueries in derived tables aliased temp or tlp.
            updateOrgViewLevelMysqlDb(syncParam);
        }else {
            updateOrgViewLevelOtherDb(syncParam);
        }
    }

    /**
     * 更新Mysql数据的组织层级信息
     * @param syncParam
     */
    private static void updateOrgViewLevelMysqlDb(SyncParam syncParam) throws Exception {
        LOGGER.info("更新组织层级关系信息");
        List<String> lstOrgView = new ArrayList<>(128);
        //默认无下级
        lstOrgView.add(" update t_org_structure p set fisleaf = 1;");
        // 有下级的组织设为非叶子节点
        lstOrgView.add(" update t_org_structure p set fisleaf = 0 where EXISTS(select fparentid from (select c.fparentid,c.FVIEWID from t_org_structure c) temp where temp.fviewid = p.fviewid and p.forgid = temp.fparentid);");
        // 更新集团层级为1集团
        lstOrgView.add("update t_org_structure set flevel = 1 where fparentid = 0;");

        // 逐级更新组织层级
        for( int iLevel = 1; iLevel < iMaxOrgViewLevel; iLevel ++) {
            // Each pass sets level n+1 on rows whose parent in the same view has level n, so the
            // passes must run in ascending order. Starting from the roots at level 1, pass 1 sets
            // level 2 and pass 2 sets level 3.
            String updateLevelSql = String.format("update t_org_structure set flevel = %s where fparentid in(select forgid from (select forgid, fviewid from t_org_structure where FLEVEL = %s) temp where temp.fviewid = t_org_structure.fviewid);",iLevel + 1,iLevel);
            LOGGER.info("更新组织层级："+updateLevelSql);
            lstOrgView.add(updateLevelSql);
        }

        // 更新顶级组织的长编码
        String updateLongnumberSql = "update t_org_structure set flongnumber = (select fnumber from t_org_org o where o.fid = t_org_structure.forgid ) where flevel = 1;";
        LOGGER.info("更新组织长编码："+ updateLongnumberSql);
        lstOrgView.add(updateLongnumberSql);

        for( int iLevel = 2; iLevel < iMaxOrgViewLevel; iLevel ++) {
            // The long number at level n is the parent's long number, then '!', then the org's own
            // number. For example, parent G!A and number B give G!A!B. This depends on level n-1
            // having been filled by the previous pass.
            updateLongnumberSql = String.format("update t_org_structure c set flongnumber = CONCAT('',( select flongnumber from (select p.flongnumber, p.forgid, p.fviewid from t_org_structure p where p.FLEVEL = %s) temp  where c.fviewid = temp.fviewid and  c.fparentid = temp.forgid), '!' ,(select o.fnumber from t_org_org o where o.fid = c.forgid))where c.flevel = %s;",iLevel-1,iLevel);
            LOGGER.info("更新组织长编码："+ updateLongnumberSql);
            lstOrgView.add(updateLongnumberSql);
        }

        // 插入组织的结构名字信息（顶级）
        SQLUtils.genInsertRootOrgStructureNameSql( lstOrgView, "zh_CN");
        // 更新组织的结构长名字信息
        for( int iLevel = 2; iLevel < iMaxOrgViewLevel; iLevel ++) {
            // The full name at level n is the parent's full name, then '_', then the org's name in
            // the same locale. The EXISTS clauses limit the update to rows where both parts are
            // found, so all other rows keep their current value.
            StringBuilder sbOrgFullName = new StringBuilder();
            sbOrgFullName.append(" update t_org_structure_L tlc set ffullname = CONCAT('', (select tlp.ffullname from ((select ffullname,fid,flocaleid from t_org_structure_L) tlp) ");
            sbOrgFullName.append(" inner join t_org_structure tp on tp.fid = tlp.fid  ");
            sbOrgFullName.append(" inner join t_org_structure tc on tc.fparentid = tp.FORGID ");
            sbOrgFullName.append(String.format(" where tp.fviewid = tc.fviewid and tlc.flocaleid = tlp.flocaleid and tc.flevel = %s and tlc.fid = tc.fid) ",iLevel));
            sbOrgFullName.append(" , '_' , (select fname from t_org_org_l ol ");
            sbOrgFullName.append(" inner join t_org_structure t on ol.fid = t.forgid ");
            sbOrgFullName.append(String.format(" where tlc.fid = t.fid and tlc.flocaleid = ol.flocaleid and t.flevel = %s)) ",iLevel));
            sbOrgFullName.append(" where  exists(select tlp.ffullname from ((select ffullname,fid,flocaleid from t_org_structure_L)as tlp) ");
            sbOrgFullName.append("               inner join t_org_structure tp on tp.fid = tlp.fid ");
            sbOrgFullName.append("               inner join t_org_structure tc on tc.fparentid = tp.FORGID ");
            sbOrgFullName.append(String.format("               where tp.fviewid = tc.fviewid and tlc.flocaleid = tlp.flocaleid and tc.flevel = %s and tlc.fid = tc.fid) ",iLevel));
            sbOrgFullName.append("   and exists(select fname from t_org_org_l ol ");
            sbOrgFullName.append("       inner join t_org_structure t on ol.fid = t.forgid ");
            sbOrgFullName.append(String.format("       where tlc.fid = t.fid and tlc.flocaleid = ol.flocaleid and t.flevel = %s);",iLevel));

            LOGGER.info(String.format("更新组织长名称：%s", sbOrgFullName.toString()));

            lstOrgView.add(sbOrgFullName.toString());
        }

        // 非冻结状态
        lstOrgView.add("update t_org_structure set fisfreeze = 0 ;");

        // All MySQL statements are sent in one call, in list order, which the level-by-level
        // passes depend on.
        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), lstOrgView);
    }



    /**
     * 更新除MysqlDb外的，其他数据库的组织层级信息到数据库
     * @param syncParam
     */
    private static void updateOrgViewLevelOtherDb(SyncParam syncParam) throws Exception{
        LOGGER.info("更新其他数据库的组织层级关系信息到数据库");
        // For other databases, the statements are built into one script string separated by
        // semicolons and newlines. isnull turns a missing subquery match into a single space
        // instead of null, and || concatenates.
        StringBuilder sbOrgView = new StringBuilder();

        // 有下级的组织设为非叶子节点，无下级的设为叶子节点
        sbOrgView.append("update t_org_structure set fisleaf = '0' where exists(select 1 from t_org_structure t1 where t_org_structure.forgid = t1.fparentid and t_org_structure.fviewid=t1.fviewid); \n");
        // The two complementary updates together set every structure row to either leaf or
        // non-leaf.
        sbOrgView.append("update t_org_structure set fisleaf = '1' where not exists(select 1 from t_org_structure t1 where t_org_structure.forgid = t1.fparentid and t_org_structure.fviewid=t1.fviewid);\n");
        //更新集团层级为1集团
        sbOrgView.append("update t_org_structure set flevel = 1 where fparentid = 0; \n");

        // 逐级更新组织层级
        for( int iLevel = 1; iLevel < iMaxOrgViewLevel; iLevel ++) {
            // Same ascending pass as the MySQL variant: a row gets level n+1 when its parent in
            // the same view already has level n.
            sbOrgView.append(String.format("update t_org_structure set flevel = %s where exists(select 1 from t_org_structure p where t_org_structure.fparentid = p.forgid and t_org_structure.fviewid=p.fviewid and p.flevel = %s); \n", iLevel + 1,iLevel));
            sbOrgView.append(" \n");
        }

        // 更新顶级组织的长编码
        sbOrgView.append("update t_org_structure set flongnumber = isnull((select fnumber from t_org_org o where o.fid = t_org_structure.forgid),' ' ) where flevel = 1; \n");

        for( int iLevel = 2; iLevel < iMaxOrgViewLevel; iLevel ++) {
            sbOrgView.append("update t_org_structure set flongnumber = \n");
            sbOrgView.append("  isnull((select p.flongnumber || '!' || o.fnumber from t_org_structure cur \n");
            sbOrgView.append("  inner join t_org_structure p on cur.fparentid = p.forgid and cur.fviewid=p.fviewid\n");
            sbOrgView.append("  inner join t_org_org o on cur.forgid=o.fid \n");
            sbOrgView.append(String.format("where cur.fid=t_org_structure.fid), ' ') where flevel = %s; \n",iLevel));
            sbOrgView.append(" \n");
        }
        // 插入组织结构的多语言表
        sbOrgView.append("insert into t_org_structure_L(fpkid, fid, flocaleid, ffullname) \n");
        // Seeds a zh_CN name row for each structure row that lacks one, keyed by fid followed by
        // '1' and given a blank name, so the name updates below have rows to fill.
        sbOrgView.append("select fid || '1' fpkid, fid fid, 'zh_CN' flocaleid, ' ' ffullname \n");
        sbOrgView.append("from t_org_structure v \n");
        sbOrgView.append("where not exists(select 1 from t_org_structure_L l where l.fid = v.fid and l.flocaleid = 'zh_CN') \n");
        sbOrgView.append("order by fid; \n");
        sbOrgView.append(" \n");

        // 更新组织结构顶级的名称
        sbOrgView.append("update t_org_structure_L set ffullname = isnull(( \n");
        sbOrgView.append("  select fname from t_org_org_l ol  \n");
        sbOrgView.append("  inner join t_org_structure t on ol.fid = t.forgid  \n");
        sbOrgView.append("  where t_org_structure_L.fid = t.fid and t_org_structure_L.flocaleid = ol.flocaleid and t.flevel = 1),' ')\n");
        sbOrgView.append("where exists(select fname from t_org_org_l ol inner join t_org_structure t on ol.fid = t.forgid where t_org_structure_L.fid = t.fid and t_org_structure_L.flocaleid = ol.flocaleid and t.flevel = 1); \n");
        sbOrgView.append(" \n");

        // Each deeper level appends '_' and the org's name to the parent's full name, one level
        // per pass, in ascending order.
        for( int iLevel = 2; iLevel < iMaxOrgViewLevel; iLevel ++) {
            sbOrgView.append("update t_org_structure_L  set ffullname = isnull(( \n");
            sbOrgView.append("  select tlp.ffullname || '_' || ol.fname \n");
            sbOrgView.append("  from t_org_structure_L tlp \n");
            sbOrgView.append("  inner join t_org_structure tp on tp.fid = tlp.fid \n");
            sbOrgView.append("  inner join t_org_structure tc on tc.fparentid = tp.forgid and tc.fviewid = tp.fviewid \n");
            sbOrgView.append("  inner join t_org_org_l ol on ol.fid = tc.forgid and tlp.flocaleid = ol.flocaleid \n");
            sbOrgView.append(String.format("  where tlp.flocaleid=t_org_structure_L.flocaleid and tc.flevel = %s and tc.fid=t_org_structure_L.fid),' ') \n", iLevel));

            sbOrgView.append("where exists(select tlp.ffullname \n");
            sbOrgView.append("  from t_org_structure_L tlp  \n");
            sbOrgView.append("  inner join t_org_structure tp on tp.fid = tlp.fid \n");
            sbOrgView.append("  inner join t_org_structure tc on tc.fparentid = tp.forgid and tc.fviewid = tp.fviewid \n");
            sbOrgView.append("  inner join t_org_org_l ol on ol.fid = tc.forgid and tlp.flocaleid = ol.flocaleid \n");
            sbOrgView.append(String.format("  where tlp.flocaleid=t_org_structure_L.flocaleid and tc.flevel = %s and tc.fid=t_org_structure_L.fid) \n", iLevel));
            sbOrgView.append(" \n");
        }
        LOGGER.info(syncParam.getDbType() + "执行更新组织层级："+ sbOrgView);

        // The whole script goes in as a single list element, followed by the freeze reset as a
        // second element.
        List<String> sqlList = new ArrayList<>(1);
        sqlList.add(sbOrgView.toString());

        // 非冻结状态
        sqlList.add("update t_org_structure set fisfreeze = 0 ;");

        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
    }

    /**
     * 更新组织的形态信息到数据库
     * @param syncParam
     */
    private static void updateOrgPattern(SyncParam syncParam) throws Exception {

        LOGGER.info("更新组织形态信息到数据库");

        // Keys are 1-based positions of t_org_pattern rows in fid order, so key 1 is the smallest
        // fid.
        Map<Integer,Long> patternMap = getOrgPatterns(syncParam.getParamMap());
        List<String> lstOrgPatternSQL = new ArrayList<>();

        // %% becomes a literal %, so each statement matches names ending in the given word. Order
        // matters: a name ending in 分公司 also ends in 公司, so it first gets pattern 1 and is then
        // overwritten with pattern 2. Orgs still without a pattern get pattern 4 last.
        String sqlStr = " update t_org_org set FOrgPatternID = %s  where fid in ( select fid from ( SELECT o.fid from t_org_org o INNER JOIN t_org_org_l ol on o.fid = ol.fid where ol.fname like '%%%s' ) t );";
        lstOrgPatternSQL.add(String.format(sqlStr, patternMap.get(1), "公司"));
        lstOrgPatternSQL.add(String.format(sqlStr, patternMap.get(2), "分公司"));
        lstOrgPatternSQL.add(String.format(sqlStr, patternMap.get(2), "省公司"));
        lstOrgPatternSQL.add(String.format(sqlStr, patternMap.get(2), "子公司"));
        lstOrgPatternSQL.add(String.format(sqlStr, patternMap.get(3), "事业部"));
        lstOrgPatternSQL.add("update t_org_org set FOrgPatternID =" + patternMap.get(4) + " where FOrgPatternID is null or FOrgPatternID = 0");

        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), lstOrgPatternSQL);
    }


    /**
     * 获取组织形态ID
     * @param paramMap
     * @return
     */
    @SuppressWarnings("boxing")
    private static Map<Integer, Long> getOrgPatterns(Map<String,String> paramMap){

        Map<Integer, Long> patternMap = new HashMap<>();

        String sql = "select fid from t_org_pattern order by fid ;";
        try {
            // The callback fills the patternMap captured from the enclosing method. The call's
            // return value is ignored, and the map is read after the call returns.
            ErpDataSource.getErpRs(paramMap, sql, rs -> {

                if(rs == null) {
                    return patternMap;
                }

                int index = 1;
                while (rs.next()) {
                    patternMap.put(index++, rs.getLong(1));
                }

               return patternMap;
            });

        }catch (Exception e) {
            // A query failure is logged and rethrown, so no pattern update runs without pattern IDs.
            LOGGER.error("查询组织形态失败：" + e.getMessage());
            throw new IllegalStateException("查询组织形态失败", e);
        }

        return patternMap;
    }

    /**
     * 更新组织的控制单元标志
     * @param syncParam
     */
    private static void updateCtrlUnit(SyncParam syncParam) throws Exception {

        LOGGER.info("更新组织的控制单元标志信息到数据库");

        // SQLUtils supplies the full statement list, which runs after patterns are set, as the
        // last step before the root-duty update.
        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), SQLUtils.genUpdateCtrlUnitSQL());
    }

    // 更新根节点职责
    public static void updateRootOrgDuty(SyncParam syncParam) throws Exception {
        // Public and not synchronized, unlike start. It runs the single root-duty statement built
        // by SQLUtils.
        ErpDataSource.execErpDBSQL(syncParam.getParamMap(), Collections.singletonList(SQLUtils.genUpdateRootOrgDutySQL()));
    }
}
