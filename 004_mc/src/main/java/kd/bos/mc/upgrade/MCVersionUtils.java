package kd.bos.mc.upgrade;

import java.util.Map;

import kd.bos.mc.Constants;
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
        return StringUtils.isEmpty(version) ? versions.getOrDefault("cosmic_bos", StringUtils.getEmpty()) : version;
    }
}
