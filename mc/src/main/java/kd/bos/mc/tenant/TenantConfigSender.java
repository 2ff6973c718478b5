/*
 * Publishes the parameter rows of one tenant, passed in directly as a collection, to the cluster
 * given by envId. Each call builds its own zookeeper sender for that cluster and writes every
 * keyed row as a common property named tenant number, underscore, key.
 */
package kd.bos.mc.tenant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 发布单个租户界面上的个性化参数，节点：{commonPropPath}{租户编码}_{参数key}（与 TenantConfigBatchSender 相同）
 */
public class TenantConfigSender {

    private static final Logger logger = LoggerBuilder.gotLogger(TenantConfigSender.class);

    private final long envId;

    private final String tenantNo;

    private final DynamicObjectCollection configs;

    public TenantConfigSender(long envId, String tenantNo, DynamicObjectCollection configs) {
        this.envId = envId;
        this.tenantNo = tenantNo;
        this.configs = configs;
    }

    public void sendConfig() {
        DefaultZookeeperSender zookeeperSender = new DefaultZookeeperSender(envId);
        for (DynamicObject conf : configs) {
            String confKey = conf.getString("key");
            // Only null or empty keys are skipped. The key is trimmed afterwards, and a null value
            // is sent as null.
            if (StringUtils.isEmpty(confKey)) {
                continue;
            }
            String key = tenantNo + "_" + confKey.trim();
            String value = conf.getString("value");
            try {
                // A failed write ends the loop with a KDException; rows sent before it remain
                // published.
                zookeeperSender.setCommonPropData(key, value == null ? null : value.trim());
            } catch (Exception e) {
                String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error(errorStack);
                ErrorCode error = new ErrorCode(String.valueOf(609), String.format("租户参数%s发布zk失败", key));
                throw new KDException(error, new Object[]{errorStack});
            }
        }
    }
}
