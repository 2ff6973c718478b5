/*
 * Replaces the patch jars listed by the profile parser in the application store, keeping each old
 * jar in an upgrade-bak directory named after the update id. The upload configuration, store
 * machine, store path and jar list are read once, at construction. execute picks one route. A
 * Windows local store path is left untouched and counts as success. An nginx server store is
 * updated through PatchUpload copies. Any other store is updated over SSH, with one shell command
 * per jar. Both routes return false at the first jar that fails, and jars handled before it stay
 * replaced.
 */
package kd.bos.mc.upgrade.self.segment;

import java.util.List;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.self.ProfileParser;
import kd.bos.mc.upgrade.self.SelfUpgradeService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class AppStoreUpdate extends SelfSegment {

    public static final Logger logger = LoggerBuilder.gotLogger(AppStoreUpdate.class);

    private UploadInfo uploadInfo;
    private Machine appStore;
    private String appStorePath;

    private List<Jar> jarList;

    public AppStoreUpdate(long updateId, SelfUpgradeService service, ProfileParser parser) {
        super(updateId, ProcessCode.APPSTORE_UPDATE, service, parser);
        initialize();
    }

    private void initialize() {
        uploadInfo = UploadFactory.self();
        appStorePath = uploadInfo.getAppstorePath();
        appStore = uploadInfo.getAppStoreMachine();
        jarList = parser.getJars();
    }


    @Override
    public boolean execute() {
        if (Tools.isWindowsLoaclPath(appStorePath)) {
            return true;
        }

        if (uploadInfo.isNginxServer()) {
            return appstoreUpdate4nginx();
        }
        return appStore4Linux();
    }

    private boolean appStore4Linux() {
        logger.info("begin self appStore update for Linux.");
        // Incomplete machine details or a blank store path fail the segment before any connection
        // is opened.
        if (!MachineService.checkMachineInform(appStore) || StringUtils.isBlank(appStorePath)) {
            logger.error("环境中应用仓库相关信息不足,请完善环境配置信息, appStoreMachine:{}, appStorePath:{}.", appStore, appStorePath);
            return false;
        }

        if (Objects.isNull(jarList) || jarList.isEmpty()) {
            return true;
        }

        // A single SSH session serves every jar and is disconnected in finally, including on an
        // early return.
        JschUtils jschUtils = null;
        try {
            jschUtils = JschFactory.getJschUtils(appStore);
            for (Jar jar : jarList) {
                String jarName = jar.getName();
                String downUrl = jar.getDownUrlPath() + "/" + jarName;
                String jarOutputPath = appStorePath + "/" + jar.getOutPath();
                String jarOldFullPath = jarOutputPath + "/" + jarName;
                String bakPath = appStorePath + "/../upgrade-bak/" + getUpdateId();

                // Creates the backup directory, moves the current jar there if it exists, then
                // downloads the new jar into the output directory with wget. The && operators run
                // each part only if the previous one succeeded.
                String cmd = String.format("mkdir -p -- %s && (if [ -f %s ]; then mv -f -- %s %s; fi;) && wget -nv -P %s -- %s",
                    shellQuote(bakPath), shellQuote(jarOldFullPath), shellQuote(jarOldFullPath), shellQuote(bakPath),
                    shellQuote(jarOutputPath), shellQuote(downUrl));
                logger.info("正在连接当前环境所在应用仓库机器，并获取补丁文件...");
                SCPUtils.ShellResult shellResponse = SCPUtils.execShell(jschUtils, cmd, loggerHelper);
                // A missing result or any non-zero exit status fails the segment.
                if (shellResponse == null || shellResponse.getExist_status() != 0) {
                    return false;
                }
            }
        } finally {
            if (jschUtils != null) {
                jschUtils.disConnect();
            }
        }
        return true;
    }

    /**
     * Wraps the value in single quotes so the shell reads it literally, closing and reopening the
     * quotes around each embedded quote. For example, a'b becomes 'a'\''b'. A null value becomes
     * the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private boolean appstoreUpdate4nginx() {
        loggerHelper.info(String.format("appstore update for openResty, updateId = %s", getUpdateId()));
        loggerHelper.info(String.format("appstore path: %s", appStorePath));

        // Unlike the SSH route, this route checks no machine details before the empty-list
        // shortcut.
        if (Objects.isNull(jarList) || jarList.isEmpty()) {
            return true;
        }

        for (Jar jar : jarList) {
            String jarName = jar.getName();
            String downUrlPath = jar.getDownUrlPath();
            // The store path and the jar paths here are joined with no separator added, unlike the
            // SSH route.
            String outPath = appStorePath + jar.getOutPath();
            String bakPath = appStorePath + "../upgrade-bak/" + getUpdateId();
            // Converts the download URL into a directory by replacing the patch warehouse URL
            // prefix with the warehouse path. For example, warehouseUrl/a/b becomes
            // warehousePath/a/b.
            String jarDir = downUrlPath.replace(uploadInfo.getPatchWarehouseUrl(), uploadInfo.getPatchWarehousePath());
            // A PatchUpload is opened and closed for each jar. The old jar is copied to the backup
            // before the new one is copied over it.
            try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)){
                loggerHelper.info(String.format("create bakPath if not exist %s", bakPath));
                patchUpload.mkdir(bakPath);
                loggerHelper.info(String.format("copy filename: %s from: %s --> to: %s", jarName, outPath, bakPath));
                patchUpload.copy(jarName, outPath, bakPath);
                loggerHelper.info(String.format("copy filename: %s from: %s --> to: %s", jarName, jarDir, outPath));
                patchUpload.copy(jarName, jarDir, outPath);
            } catch (Exception e) {
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error("appStore update error.", e);
                return false;
            }
        }
        return true;
    }
}
