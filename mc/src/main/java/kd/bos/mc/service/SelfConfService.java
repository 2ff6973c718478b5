/*
 * Looks up key-value settings of the management center by key. The generic lookup builds a JSON
 * object from the matching rows, and each typed getter asks for one key and reads it back, which
 * yields null when that key has no row.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import com.alibaba.fastjson.JSONObject;

/**
 * 管理中心自身配置（mc_selfconf_entity，键值对）
 */
public class SelfConfService {

    private static final String ENTITY_NAME = "mc_selfconf_entity";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private SelfConfService() {
    }

    /**
     * 按键读取配置，未配置的键不在结果中
     */
    public static JSONObject getMcSelfConf(String... keys) {
        JSONObject res = new JSONObject();
        // One query with an "in" filter fetches every requested key; if two rows share a key, the
        // later row in the result overwrites the earlier one in res.
        DynamicObject[] confs = BusinessDataServiceHelper.load(ENTITY_NAME, "key,value",
                new QFilter[]{new QFilter("key", "in", keys)});
        for (DynamicObject conf : confs) {
            res.put(conf.getString("key"), conf.getString("value"));
        }
        return res;
    }

    public static String getPatchWarehouseMachineId() {
        return getMcSelfConf("patchwarehousemachine").getString("patchwarehousemachine");
    }

    public static String getPatchWarehousePath() {
        return getMcSelfConf("patchwarehousepath").getString("patchwarehousepath");
    }

    public static String getPatchWarehouseUrl() {
        return getMcSelfConf("patchwarehouseurl").getString("patchwarehouseurl");
    }

    public static String getMCDMTimeout() {
        return getMcSelfConf("mcdmtimeout").getString("mcdmtimeout");
    }
}
