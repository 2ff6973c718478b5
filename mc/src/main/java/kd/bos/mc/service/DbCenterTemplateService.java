/*
 * Looks up data-center database templates by number or id and tells whether a template is a preset
 * standard one; getTemplate and getTemplate4Modify load the full record by id in the same way.
 */
package kd.bos.mc.service;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DbCenterTemplateEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据中心分库模板(mc_datacenter_db_rule), 分录 entryentity 为分库: dbname 与多选分库标识 dbkey
 */
public class DbCenterTemplateService {

    private static final String ENTITY = DbCenterTemplateEntity.DB_RULE_ENTITY_NAME;

    public static boolean exists(String number) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter(DbCenterTemplateEntity.NUMBER, "=", number)});
    }

    public static DynamicObject getTemplate(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject getTemplate4Modify(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按主键取模板(含分库分录), 按主键顺序
     */
    public static DynamicObject[] getTemplatesByNumbers(List<Long> ids) {
        // Despite the method name, this filters by a list of ids, sorts by id, and loads only
        // number, name and the two entry fields.
        return BusinessDataServiceHelper.load(ENTITY, "number,name,entryentity.dbname,entryentity.dbkey",
                new QFilter[]{new QFilter(DbCenterTemplateEntity.ID, "in", ids)}, DbCenterTemplateEntity.ID);
    }

    /**
     * 预置的标准模板, 只读
     */
    public static boolean isStandard(long id) {
        DynamicObject template = QueryServiceHelper.queryOne(ENTITY, "isstandard",
                new QFilter[]{new QFilter(DbCenterTemplateEntity.ID, "=", id)});
        // A missing template counts as not standard.
        return Objects.nonNull(template) && template.getBoolean("isstandard");
    }
}
