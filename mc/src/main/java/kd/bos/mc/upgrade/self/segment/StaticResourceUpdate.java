/*
 * Pushes the patch's static-resource zip to the configured static-resource machine during a
 * self-upgrade. The constructor reads the target machine, its resource path and the parsed
 * resource map once. execute does nothing when the map is null. Otherwise, for each URL it
 * downloads the file into a fresh local temp directory, opens its permissions, uploads it to the
 * remote directory and unzips it there over SSH. The first failing step ends the run with false,
 * and the local temp directory is deleted in every case.
 */
package kd.bos.mc.upgrade.self.segment;

import java.io.File;
import java.util.List;
import java.util.Map;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.self.ProfileParser;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.upgrade.self.SelfUpgradeService;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SystemProperties;

import org.slf4j.Logger;

/**
 * description: 静态资源文件更新
 */
public class StaticResourceUpdate extends SelfSegment {

    private static final Logger logger = LoggerBuilder.gotLogger(StaticResourceUpdate.class);

    /**
     * Every URL is saved and uploaded under this same name, so each pass overwrites the previous
     * zip locally and remotely. The remote unzip runs inside the same pass, before the next
     * download replaces the file.
     */
    private static final String TEMP_FILE_NAME = "ierp-static.zip";

    private SelfParamsHelper utils = SelfParamsHelper.getInstance();

    private Machine staticMachine;

    private String staticResourcePath;

    /**
     * The code reads only the keys "remoteDir" (a String) and "urls" (a List of String) from this
     * map.
     */
    private Map<String, Object> resources;

    public StaticResourceUpdate(long updateId, SelfUpgradeService service, ProfileParser parser) {
        super(updateId, ProcessCode.STATIC_RESOURCE, service, parser);
        initialize();
    }

    private void initialize() {
        staticMachine = utils.getStaticMachine();
        staticResourcePath = utils.getStaticResourcePath();
        resources = parser.getStaticResource();
    }

    @Override
    public boolean execute() {
        // 补丁中没有静态资源时无需更新
        if (resources == null) {
            // The temp directory is created only further on, so this early return leaves nothing
            // to clean up.
            return true;
        }
        return staticResourceUpdate4Linux();
    }

    private boolean staticResourceUpdate4Linux() {
        // The directory is computed outside the try so the finally block can always delete it; the
        // millisecond timestamp keeps it distinct from other runs.
        String tmpDir = getStaticFileSaveTempDir();

        try {
            String rsPath = (String) resources.get("remoteDir");
            // If "urls" is absent, the for loop throws NullPointerException, which the catch turns
            // into a false result.
            List<String> urls = (List<String>) resources.get("urls");
            for (String url : urls) {
                loggerHelper.info("开始更新静态资源文件，源文件路径：" + url);
                loggerHelper.info("正在从补丁仓库下载静态资源文件，URL：" + url);
                int size = Tools.download(url, tmpDir, TEMP_FILE_NAME, true);
                String kb = UpgradeUtil.getFileSizeKB(size);
                loggerHelper.info(String.format("静态资源文件下载完成，下载文件大小：%s（KB）", kb));
                // This concatenation needs no separator because getStaticFileSaveTempDir always
                // returns a path ending in one.
                String tmpFilePath = tmpDir + TEMP_FILE_NAME;
                // 增加777权限
                ProcessHelper processHelper = new ProcessHelper(new String[]{"chmod", "777", "-R", tmpFilePath});
                processHelper.execute();
                loggerHelper.info(String.format("设置文件%s 权限为 777", tmpFilePath));

                loggerHelper.info(String.format("准备上传静态资源文件，本地临时文件路径：%s", tmpFilePath));
                // The machine is checked only after the first download, so a bad configuration
                // still downloads one file before returning false.
                if (!MachineService.checkMachineInform(staticMachine)) {
                    loggerHelper.error("环境中静态资源相关信息不足,请完善环境配置信息.");
                    return false;
                }
                loggerHelper.info(String.format("目标机器信息：%s:%s，目标目录：%s，正在上传压缩文件......",
                        staticMachine.getIp(), staticMachine.getPort(), rsPath));
                Tools.uploadLocalFile2RemoteDirectory(staticMachine, tmpFilePath, rsPath);
                loggerHelper.info(String.format("已上传压缩文件，上传目标路径：%s", rsPath));
                String targetDir = Windows.getTruePath(rsPath);
                // The zip lands directly under rsPath, but it is extracted into the path returned
                // by Windows.getTruePath(rsPath).
                String sourceDir = String.format("%s/%s", rsPath, TEMP_FILE_NAME);

                loggerHelper.info(String.format("正在解压文件：%s", sourceDir));
                // -o overwrites existing files without prompting, so files already on the machine
                // are replaced by the patch's copies.
                String cmd = String.format("unzip -o %s -d %s", sourceDir, targetDir);
                SCPUtils.ShellResult shellResp = SCPUtils.execShell(staticMachine, cmd);
                // A failed unzip stops the loop, so URLs after this one are never processed.
                if (!SCPUtils.isResultOk(shellResp)) {
                    loggerHelper.error(String.format("执行shell失败：%s.", shellResp.getStd_err()));
                    return false;
                }
                loggerHelper.info(String.format("静态资源文件上传成功。当前静态资源目录：%s", targetDir));
            }
            return true;
        } catch (Exception e) {
            // Exceptions go to the class logger, not to loggerHelper, so they do not appear in the
            // step's own log.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        } finally {
            loggerHelper.info(String.format("清除本地静态资源临时文件目录:%s", tmpDir));
            // The finally block does not return, so a failed cleanup is only logged and the
            // method's true or false result stands.
            ProcessHelper processHelper = new ProcessHelper(new String[]{"rm", "-fr", tmpDir});
            if (!processHelper.execute()) {
                loggerHelper.error(String.format("清理本地静态资源临时文件失败，path %s, cause by:%s", tmpDir, processHelper.getMessage()));
            }

        }
    }

    /**
     * 获取用于临时存放静态资源ZIP文件的目录
     *
     * @return 临时目录路径，以分隔符结尾
     */
    private String getStaticFileSaveTempDir() {
        String tmpDir = SystemProperties.get("java.io.tmpdir");
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // Either branch gives the same form, for example "/tmp" and "/tmp/" both become
        // "/tmp/123/" for timestamp 123.
        if (tmpDir.endsWith(File.separator)) {
            tmpDir += timeStamp + File.separator;
        } else {
            tmpDir += File.separator + timeStamp + File.separator;
        }
        return tmpDir;
    }


}
