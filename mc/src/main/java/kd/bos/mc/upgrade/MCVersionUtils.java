/*
 * Reads the management center's own product versions from its own data center's version records
 * and decides whether a data-center upgrade can be skipped.
 */
package kd.bos.mc.upgrade;

import java.util.Map;

import kd.bos.mc.Constants;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.util.StringUtils;

/**
 * 管理中心自身版本
 */
public class MCVersionUtils {

    private MCVersionUtils() {
    }

    /**
     * 管理中心版本：自身数据中心记录的cosmic_mc版本，未记录时取BOS版本
     */
    public static String getMcVersion() {
        Map<String, String> versions = VersionRecordService.getMapCurrVersions(Constants.MC_SELF_DATACENTER_ID);
        String version = versions.get("cosmic_mc");
        // When no management-center version is recorded, the platform version is used, and the
        // empty value when that is missing too.
        return StringUtils.isEmpty(version) ? versions.getOrDefault("cosmic_bos", StringUtils.getEmpty()) : version;
    }

    /**
     * 管理中心自身数据中心已部署的cosmic_mc版本，未记录时为空
     */
    public static String getDmVersion() {
        return VersionRecordService.getMapCurrVersions(Constants.MC_SELF_DATACENTER_ID).getOrDefault("cosmic_mc", StringUtils.getEmpty());
    }

    /**
     * 补丁的dm版本不高于已部署版本时跳过数据中心升级；任一版本未知时不跳过
     */
    public static boolean skipUpdating(String patchDmVersion, String currDmVersion) {
        if (StringUtils.isEmpty(patchDmVersion) || StringUtils.isEmpty(currDmVersion)) {
            return false;
        }
        // Skips when compareVersion returns 0 or less, e.g. patch 2.1 against deployed 2.1; a
        // higher patch version gives a positive result and the upgrade runs.
        return Tools.compareVersion(patchDmVersion, currDmVersion) <= 0;
    }
}
