/*
 * Updates up to three MC self-configuration entries through the API, each stored as a key/value
 * row of mc_selfconf_entity. doCustomService maps each non-empty request field to a fixed key and
 * hands it to modifyByKey. modifyByKey writes the row and, on error, records the key in a shared
 * failure list instead of throwing. After all three keys are tried, any recorded failure becomes
 * one error naming the failed keys, so one bad key never stops the others from being saved. With
 * all three fields empty nothing is written and success is returned.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

/**
 * api修改MC自身配置
 *
 */
@McApiAuth(type = 5)
public class EditMCSelfConf extends McApiService {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(EditMCSelfConf.class);

    @McApiParam(notNull = false)
    public String mcServiceUrl; // MC服务地址
    @McApiParam(notNull = false)
    public String patchWareHouseUrl; // 补丁仓库地址
    @McApiParam(notNull = false)
    public String attachmentUrl; // 附件地址

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            // Shared by all modifyByKey calls; if only the attachment save fails, the error
            // message lists just "attachmenturl", and two failures appear joined as
            // "mcserviceurl,attachmenturl".
            List<String> modifyFailKeys = new ArrayList<>();
            if (StringUtils.isNotEmpty(mcServiceUrl)) {
                modifyByKey("mcserviceurl", mcServiceUrl, modifyFailKeys);
            }
            if (StringUtils.isNotEmpty(patchWareHouseUrl)) {
                modifyByKey("patchwarehouseurl", patchWareHouseUrl, modifyFailKeys);
            }
            if (StringUtils.isNotEmpty(attachmentUrl)) {
                modifyByKey("attachmenturl", attachmentUrl, modifyFailKeys);
            }
            if (CollectionUtils.isNotEmpty(modifyFailKeys)) {
                String keyStr = String.join(",", modifyFailKeys);
                throw new Exception(String.format("修改MC配置信息[%s]失败", keyStr));
            }
            return success(null);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /**
     * Upserts one key. With no row it creates a new one carrying the key; with several rows it
     * keeps the first and deletes the others by id, so the key ends with a single row. It then
     * saves the trimmed value and writes an operation log. Any exception is logged as a failure
     * and its key is appended to modifyFailKeys rather than propagated.
     */
    private void modifyByKey(String key, String value, List<String> modifyFailKeys) {
        try {
            DynamicObject data;
            DynamicObject[] loadData = BusinessDataServiceHelper.load("mc_selfconf_entity", "key,value,id",
                    new QFilter[] { new QFilter("key", "=", key) });
            if (loadData == null || loadData.length == 0) {
                data = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
                data.set("key", key);
            } else if (loadData.length > 1) {
                data = loadData[0];
                for (int i = 1; i < loadData.length; i++) {
                    DeleteServiceHelper.delete("mc_selfconf_entity",
                            new QFilter[] { new QFilter("id", "=", loadData[i].getLong("id")) });
                }
            } else {
                data = loadData[0];
            }
            // Surrounding whitespace is stripped before saving, so " abc " is stored as "abc".
            data.set("value", value.trim());
            SaveServiceHelper.save(new DynamicObject[] { data });
            Tools.addLog("mc_selfconf_entity", "修改", "调用接口修改MC配置信息[" + key + "]成功");
        } catch (Exception e) {
            Tools.addLog("mc_selfconf_entity", "修改", "调用接口修改MC配置信息[" + key + "]失败");
            modifyFailKeys.add(key);
        }

    }
}
