/*
 * Removes the files a patch lists for removal from the application store, building each path from
 * the store root, the item's output path and its name. On Windows the file is deleted locally;
 * otherwise an rm command runs on the store machine through SCPUtils.execShell. Each failure is
 * logged and the next item still runs.
 */
package kd.bos.mc.upgrade;

import java.io.File;
import java.util.List;

import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * 删除应用仓库中补丁声明移除的文件(removes)
 */
public class AppStoreCleaner {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(AppStoreCleaner.class);

    private final UploadInfo uploadInfo;
    private final List<RemoveItem> removeItems;
    private final UpgradeLoggerHelper loggerHelper;

    public AppStoreCleaner(UploadInfo uploadInfo, List<RemoveItem> removeItems, UpgradeLoggerHelper loggerHelper) {
        this.uploadInfo = uploadInfo;
        this.removeItems = removeItems;
        this.loggerHelper = loggerHelper;
    }

    public void clean() {
        if (CollectionUtils.isEmpty(removeItems)) {
            return;
        }
        String appstorePath = Tools.getPathString(uploadInfo.getAppstorePath());
        for (RemoveItem item : removeItems) {
            // The output path is joined to the root with no separator added, while the name is
            // joined with a slash.
            String path = appstorePath + item.getOutputPath() + "/" + item.getName();
            loggerHelper.info(String.format("移除应用仓库文件：%s", path));
            try {
                if (uploadInfo.isWindows()) {
                    File file = new MCFile(path).getFile();
                    // A file that is already absent counts as removed; only a failed delete of an
                    // existing file is logged.
                    if (file.exists() && !file.delete()) {
                        loggerHelper.error(String.format("移除文件失败：%s", path));
                    }
                } else {
                    SCPUtils.ShellResult result = SCPUtils.execShell(uploadInfo.getAppStoreMachine(),
                            String.format("rm -f '%s'", path.replace("'", "'\\''")), loggerHelper);
                    if (!SCPUtils.isResultOk(result)) {
                        loggerHelper.error(String.format("移除文件失败：%s", path));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("remove appstore file error.", e);
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }
}
