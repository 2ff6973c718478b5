/*
 * Queries and stores a cluster's mc_gray_version records and publishes values derived from them to
 * ZooKeeper. The graying version is the newest record when it is not marked allappgray. The main
 * versions are the allappgray records, newest first. The processors in this package compute a
 * value from these queries and pass it to deploy, which writes it as a common property only for
 * clusters that have at least one record.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 灰度版本记录(mc_gray_version)：每次灰度升级一行，allappgray表示全部应用已升级到该版本
 */
public class GrayVersionService {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(GrayVersionService.class);

    /**
     * 集群的灰度版本，新的在前
     */
    public static List<DynamicObject> getGrayVersions(long envId) {
        return QueryServiceHelper.query("mc_gray_version", "appgroup,upgradedc,allappgray,createtime",
                        new QFilter[]{new QFilter("envid", "=", envId)}, "createtime desc")
                .stream().collect(Collectors.toList());
    }

    /**
     * 正在灰度的版本（最新一次且未全部升级），无则为null
     */
    public static DynamicObject getGrayingVersion(long envId) {
        List<DynamicObject> versions = getGrayVersions(envId);
        // Only the newest record is checked. If it is complete, older incomplete records are
        // ignored and null is returned.
        return versions.isEmpty() || versions.get(0).getBoolean("allappgray") ? null : versions.get(0);
    }

    /**
     * 第index个全部升级的版本标识（0为当前主版本，1为上一主版本），无则为空
     */
    public static String getMainAppGroup(long envId, int index) {
        // Example with records newest first: g00003 (graying), g00002 (all), g00001 (all). Index 0
        // gives g00002, index 1 gives g00001, and index 2 gives an empty string.
        List<String> mains = getGrayVersions(envId).stream().filter(v -> v.getBoolean("allappgray"))
                .map(v -> v.getString("appgroup")).collect(Collectors.toList());
        return mains.size() > index ? mains.get(index) : "";
    }

    /**
     * 有灰度版本记录时才发布，避免未使用灰度的集群产生节点
     */
    static void deploy(DefaultZookeeperSender sender, String key, String value) {
        if (getGrayVersions(sender.getEnvId()).isEmpty()) {
            return;
        }
        try {
            // A null value is published as an empty string.
            sender.setCommonPropData(key, Objects.toString(value, ""));
        } catch (Exception e) {
            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(errorStack);
            // Failures are rethrown as KDException with code 609 carrying the stack trace, whereas
            // GrayAppUtils only logs them.
            throw new KDException(new ErrorCode(String.valueOf(609), String.format("灰度配置%s发布zk失败", key)),
                    new Object[]{errorStack});
        }
    }

    /**
     * 灰度升级完成后记录灰度版本
     */
    public static void saveGrayVersion(long envId, long updateId, String dcNames, boolean allAppGray, String upgradeDc,
                                       ProductInfo productInfo) {
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("mc_gray_version");
        version.set("envid", envId);
        version.set("updateid", updateId);
        version.set("appgroup", productInfo.getAppGroup());
        version.set("datacenters", dcNames);
        version.set("upgradedc", upgradeDc);
        version.set("allappgray", allAppGray);
        // createtime drives the newest-first ordering that every read above relies on.
        version.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{version});
    }
}
