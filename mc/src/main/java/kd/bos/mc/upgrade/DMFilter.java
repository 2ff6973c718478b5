/*
 * Drops DMs whose product the data center already has at the same or a newer version.
 */
package kd.bos.mc.upgrade;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mc.mode.DM;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

/**
 * DM过滤
 */
public class DMFilter {

    private DMFilter() {
    }

    /**
     * 按数据中心当前版本过滤：产品未安装、补丁产品版本高于当前版本或强制执行的DM保留
     *
     * @param dms        DM
     * @param dcVersions 产品编码 -> 数据中心当前版本
     */
    public static List<DM> byDCVersion(List<DM> dms, Map<String, String> dcVersions) {
        return dms.stream().filter(dm -> {
            // A null map gives a null version for every DM, which is handled like a product that
            // is not installed, so the DM is kept.
            String dcVer = dcVersions == null ? null : dcVersions.get(dm.getProductNumber());
            return dm.isForce() || StringUtils.isEmpty(dcVer)
                    || Tools.compareVersion(dm.getProductVersion(), dcVer) > 0;
        }).collect(Collectors.toList());
    }
}
