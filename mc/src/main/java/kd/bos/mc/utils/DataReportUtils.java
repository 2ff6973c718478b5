/*
 * Decides whether usage data should be reported. It reports only when the report URL property is
 * set and at least one of the given tenants has joined the improvement plan.
 */
package kd.bos.mc.utils;

import java.util.List;

import kd.bos.mc.MCProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据上报(用户体验改进计划)
 */
public class DataReportUtils {

    private DataReportUtils() {
    }

    /**
     * 配置了上报地址(mc.datareport.url)且有租户加入了用户体验改进计划
     */
    public static boolean isReport(List<Long> tenantIds) {
        // Returns false before any query is run when the tenant list is null or empty, or when no
        // URL is configured.
        if (CollectionUtils.isEmpty(tenantIds) || StringUtils.isEmpty(MCProperties.get(DataReportPoster.URL_KEY))) {
            return false;
        }
        return QueryServiceHelper.exists("mc_tenants",
                new QFilter[]{new QFilter("id", "in", tenantIds), new QFilter("joinimprovement", "=", true)});
    }
}
