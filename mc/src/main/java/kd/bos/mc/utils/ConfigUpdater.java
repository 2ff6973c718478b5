/*
 * Adds the common configuration entries shipped with a management center self-upgrade patch.
 * getConfigList downloads commonconf.json from the self-upgrade folder under the HTTP root once
 * and caches the parsed entries. run then saves the entries whose number is not yet present and
 * records the outcome in the upgrade log for the given cluster and update.
 */
package kd.bos.mc.utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 管理中心升级后的公共配置更新：补丁仓库 mc-self-upgrade/commonconf.json 中的公共配置项
 * (parent, number, name, value, inheritnature, isencrypt)，尚不存在的编码导入公共配置
 */
public class ConfigUpdater {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ConfigUpdater.class);

    private final Long envId;
    private final Long updateId;
    private final String ver;
    private List<Map<String, String>> configList;
    /**
     * Set before loading, so a failed download is not retried and configList stays null.
     */
    private boolean loaded;

    public ConfigUpdater(Long envId, Long updateId, String ver) {
        this.envId = envId;
        this.updateId = updateId;
        this.ver = ver;
    }

    /**
     * 补丁中的公共配置项，补丁无公共配置时为null
     */
    public List<Map<String, String>> getConfigList() {
        if (!loaded) {
            loaded = true;
            String url = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath()) + Constants.MC_SELF_UPGRADE_PATH + "/commonconf.json";
            try (InputStream in = new URL(url).openStream()) {
                // The whole file is read and decoded as UTF-8.
                JSONArray array = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                configList = new ArrayList<>();
                // Each element is round-tripped through JSON text to become a plain map.
                array.forEach(o -> configList.add(JSON.parseObject(JSON.toJSONString(o), Map.class)));
            } catch (Exception e) {
                LOGGER.info("no common config in patch {}: {}", ver, e.getMessage());
            }
        }
        return configList;
    }

    public boolean run() {
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.COMMON_CONF_UPDATE);
        try {
            List<Map<String, String>> news = new ArrayList<>();
            for (Map<String, String> config : getConfigList()) {
                // Existing entries are left untouched, values included. Duplicate numbers within
                // the file are not filtered against each other.
                if (Objects.isNull(CommonConfService.getByNumber(config.get("number")))) {
                    news.add(config);
                }
            }
            // Saved in one call after the scan, even when the list is empty.
            CommonConfService.save(news);
            loggerHelper.info(String.format("公共配置更新成功，新增%s项", news.size()));
            return true;
        } catch (Exception e) {
            LOGGER.error("common config update error.", e);
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
    }
}
