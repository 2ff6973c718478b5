/*
 * Publishes stored tenant parameters for a set of tenants. loadTenantConf returns each tenant's
 * number with its parameter entries, and each entry is written through the shared zookeeper sender
 * as one common property named after the tenant number and the key.
 */
package kd.bos.mc.tenant;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 批量发布租户的个性化参数（库中租户配置），节点：{commonPropPath}{租户编码}_{参数key}
 */
public class TenantConfigBatchSender {

    private static final Logger logger = LoggerBuilder.gotLogger(TenantConfigBatchSender.class);

    private final DefaultZookeeperSender zookeeperSender;

    private final Set<Long> tenantIds;

    public TenantConfigBatchSender(DefaultZookeeperSender zookeeperSender, Set<Long> tenantIds) {
        this.zookeeperSender = zookeeperSender;
        this.tenantIds = tenantIds;
    }

    public void sendDBConfigBatch() {
        // A null or empty id set returns before any query runs.
        if (Objects.isNull(tenantIds) || tenantIds.isEmpty()) {
            return;
        }
        DynamicObject[] confs = TenantService.loadTenantConf(tenantIds);
        if (Objects.isNull(confs)) {
            return;
        }
        for (DynamicObject conf : confs) {
            String tenantNum = conf.getString("billno");
            for (DynamicObject entry : conf.getDynamicObjectCollection("entryentity1")) {
                String rawKey = entry.getString("key");
                if (rawKey == null || rawKey.trim().isEmpty()) {
                    continue;
                }
                // Key and value are trimmed: tenant "T1" with key " a " and value " 5 " is sent as
                // T1_a = "5". A null value is passed on as null.
                String key = tenantNum + "_" + rawKey.trim();
                String value = entry.getString("value");
                try {
                    // The first failing write throws a KDException carrying the stack trace, so
                    // the remaining entries are not sent, and entries already sent stay published.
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
}
