/*
 * Background task that loads a tenant by id, collects the license file ids tied to its signature,
 * and writes them as a JSON array into its cluster's common properties. The tenant record supplies
 * the signature for the lookup, the cluster id for the target and the bill number for the key.
 */
package kd.bos.mc.license;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.slf4j.Logger;

/**
 * 在线更新许可后，把租户当前使用的许可文件发布到所在集群，节点：{commonPropPath}mc.tenant.{租户编码}.license
 */
public class LicenseUpdater implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(LicenseUpdater.class);

    private final long tenantId;

    public LicenseUpdater(long tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public void run() {
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        // Without a tenant or a cluster there is nowhere to publish, so the task ends silently.
        if (tenant == null || tenant.getCluster() == null) {
            return;
        }
        try {
            List<Long> fileIds = LicenseService.getFileIds(tenant.getSignature());
            // With bill number t01 and file ids 11 and 12, the key is mc.tenant.t01.license and
            // the value is [11,12].
            new DefaultZookeeperSender(tenant.getCluster().getLong("id"))
                    .setCommonPropData("mc.tenant." + tenant.getBillNo() + ".license", JSONArray.toJSONString(fileIds));
        } catch (Exception e) {
            // Errors are logged and not rethrown, so whoever started this task never sees them.
            LOGGER.error("update license for cluster error.", e);
        }
    }
}
