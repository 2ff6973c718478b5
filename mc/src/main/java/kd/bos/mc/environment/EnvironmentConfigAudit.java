/*
 * On save of a cluster, loads the stored record by primary key, turns the config entries and
 * advanced config rows of both versions into ordered key maps, and diffs them. Each change becomes
 * one text fragment; when any exist, the combined message goes to the SLF4J log and to
 * Tools.addLog.
 */
package kd.bos.mc.environment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

/**
 * 集群配置审计: 保存时比较配置项、高级配置与已保存数据, 记录新增、修改、删除。加密配置项只记录变更, 不记录值。
 */
public class EnvironmentConfigAudit {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EnvironmentConfigAudit.class);

    private final ExtendedDataEntity form;

    public EnvironmentConfigAudit(ExtendedDataEntity form) {
        this.form = form;
    }

    public void auditLog() {
        Object pk = form.getBillPkId();
        DynamicObject current = form.getDataEntity();
        DynamicObject stored = null;
        // A pk that is not a Long or is 0 means a new record: stored stays null, its maps are
        // empty, and every current entry is reported as added.
        if (pk instanceof Long && (Long) pk != 0L) {
            stored = BusinessDataServiceHelper.loadSingle(pk, "mc_environment_entity");
        }
        StringBuilder changes = new StringBuilder();
        compare(changes, "配置项", toConfigMap(stored), toConfigMap(current));
        compare(changes, "高级配置", toAdvanceMap(stored), toAdvanceMap(current));
        if (changes.length() == 0) {
            return;
        }
        String msg = String.format("集群%s配置变更：%s", current.getString("number"), changes);
        LOGGER.info(msg);
        Tools.addLog("mc_environment_entity", "配置审计", msg);
    }

    /**
     * Adds and edits come from walking after, deletions from walking before. Only value index 0 is
     * compared, so flipping just the encrypt flag records nothing. Example: before a=[1,false],
     * after a=[2,false] and b=[3,true] gives 修改配置项[a]:1->2； then 新增配置项[b]= followed by
     * Constants.CIPHER_TEXT.
     */
    private static void compare(StringBuilder changes, String type, Map<String, String[]> before,
                                Map<String, String[]> after) {
        for (Map.Entry<String, String[]> entry : after.entrySet()) {
            String[] old = before.get(entry.getKey());
            String[] now = entry.getValue();
            if (Objects.isNull(old)) {
                changes.append(String.format("新增%s[%s]=%s；", type, entry.getKey(), show(now)));
            } else if (!Objects.equals(old[0], now[0])) {
                changes.append(String.format("修改%s[%s]:%s->%s；", type, entry.getKey(), show(old), show(now)));
            }
        }
        for (Map.Entry<String, String[]> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                changes.append(String.format("删除%s[%s]；", type, entry.getKey()));
            }
        }
    }

    /**
     * 值与是否加密
     */
    private static String show(String[] value) {
        // Each side is masked by its own flag, so an edit can show one value in clear and the
        // other masked.
        return "true".equals(value[1]) ? Constants.CIPHER_TEXT : value[0];
    }

    private static Map<String, String[]> toConfigMap(DynamicObject env) {
        Map<String, String[]> map = new LinkedHashMap<>();
        if (Objects.isNull(env)) {
            return map;
        }
        DynamicObjectCollection rows = env.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            // Rows without a confproperty are skipped; keys are the property number, and a
            // repeated number keeps the last row's value.
            DynamicObject conf = row.getDynamicObject("confproperty");
            if (Objects.nonNull(conf)) {
                map.put(conf.getString("number"),
                        new String[]{row.getString("value"), String.valueOf(row.getBoolean("isencrypt"))});
            }
        }
        return map;
    }

    private static Map<String, String[]> toAdvanceMap(DynamicObject env) {
        Map<String, String[]> map = new LinkedHashMap<>();
        if (Objects.isNull(env)) {
            return map;
        }
        for (DynamicObject row : env.getDynamicObjectCollection("advanceconfig")) {
            // Advanced entries are never masked; their flag is fixed to false.
            map.put(row.getString("advancekey"), new String[]{row.getString("advancevalue"), "false"});
        }
        return map;
    }
}
