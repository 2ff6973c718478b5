/*
 * Reads the patch warehouse URL, path and machine from self-configuration helpers for upgrade
 * code, failing at once when a setting is empty.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.StringUtils;

/**
 * 升级用的补丁仓库配置
 */
public class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * 补丁仓库访问地址（http，Windows本地为file://）
     */
    public static String getHttpRootPath() {
        String url = SelfConfService.getPatchWarehouseUrl();
        // An empty URL throws IllegalArgumentException instead of being returned, so callers
        // cannot build addresses from it.
        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("补丁仓库地址未配置。");
        }
        return url;
    }

    /**
     * 补丁仓库在所属机器上的路径
     */
    public static String getPatchWareHousePath() {
        String path = SelfConfService.getPatchWarehousePath();
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("补丁仓库路径未配置。");
        }
        // The stored path is passed through Tools.getPathString before it is returned.
        return Tools.getPathString(path);
    }

    /**
     * 补丁仓库所在机器
     */
    public static Machine getPatchWarehouseMachine() {
        return UploadUtils.getPatchWarehouseMachine();
    }
}
