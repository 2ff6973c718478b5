/*
 * Checks that each requested repository machine accepts an SSH login and that its configured path
 * is writable, adding one success or error result per machine type. For the patch and app store
 * machines it also writes a random token to a local file, copies it by SCP into a test folder
 * under the path, downloads it back through the configured URL and compares the text. This proves
 * the URL serves that path. Each check ends by removing the remote test folder and closing the
 * session. One counter numbers the error codes across checks.
 */
package kd.bos.mc.validate.validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class MachineValidator extends AbstractValidator {

    private static final Logger LOG = LoggerBuilder.gotLogger(MachineValidator.class);

    long clusterId;
    UpgradeValidateParam param;

    /**
     * Numeric suffix of the MC-004-00 error codes. It starts at 1 and advances once or twice per
     * machine check, so codes keep growing across child types.
     */
    int errorCodeNum;

    public MachineValidator(UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
        super(task, cache, ValidateType.MACHINE);
        this.clusterId = param.getClusterId();
        this.param = param;
        this.errorCodeNum = 1;
    }

    @Override
    public List<ValidateResult> validate() {
        List<ValidateResult> results = new ArrayList<>(validateChildTypeSize);
        for (ValidateChildType childType : validateChildTypes) {
            updateProgressDesc(childType);
            String code = childType.getCode();
            // Only the three machine codes add a result; any other child type gets its progress
            // description but no result and no progress step.
            switch (code) {
                case "machine_patch":
                case "machine_appstore":
                case "machine_rs":
                    machineValidate(results, childType);
                    break;
                default: {
                    break;
                }
            }
        }
        return results;
    }

    /**
     * Runs three stages: open the session, create the test folder, then for patch and app store
     * only, round-trip a file. A failing stage adds one error and stops, so each child type gets
     * exactly one result.
     */
    private void machineValidate(List<ValidateResult> results, ValidateChildType childType) {
        String code = childType.getCode();
        Machine machine = getMachine(code);
        String path = getPath(code);

        JschUtils jschUtils = null;
        try {
            jschUtils = JschFactory.getJschUtils(machine);
        } catch (Exception ex) {
            LOG.error("机器校验【" + code + "】失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            String message = getMessage(code, "用户名或密码不正确");
            // The counter is used and then advanced again on the next line, so a connection
            // failure on the first check yields MC-004-001 and leaves the counter at 3.
            error(results, childType, new ErrorCode("MC-004-00" + (errorCodeNum++), message));
            errorCodeNum++;
            updateProgress();
            return;
        }

        try {
            // 机器路径
            String ssh = "mkdir -p " + shellQuote(path + "validate_test");
            SCPUtils.ShellResult shellResult = SCPUtils.execute(jschUtils, ssh);
            // A non-zero exit status means the folder was not created, and stderr becomes the text
            // shown to the user.
            if (shellResult.getExist_status() != 0) {
                throw new Exception(shellResult.getStd_err());
            }
        } catch (Exception ex) {
            LOG.error("机器校验【" + code + "】失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            String message = getMessage(code, ex.getMessage());
            error(results, childType, new ErrorCode("MC-004-00" + (errorCodeNum++), message));
            errorCodeNum++;
            disconnectJsch(jschUtils);
            updateProgress();
            return;
        }
        // Reached only after the folder exists; from 1 this makes the counter 2, so a failure in
        // the round trip below is reported as MC-004-002.
        errorCodeNum++;

        // The static resource machine has no URL in getUrl, so only login and folder creation are
        // checked for it.
        if (StringUtils.equals(code, "machine_rs")) {
            success(results, childType);
            shutdown(jschUtils, path, code);
            updateProgress();
            return;
        }

        try {
            // 机器地址
            String url = getUrl(code);

            // 创建上传文件
            String testText = "UpgradeValidateTest-" + UUID.randomUUID().toString().replace("-", "");
            String fileName = "UpgradeValidateTest_" + TimeServiceHelper.getTimeStamp() + ".txt";
            File uploadFile = new File(fileName);
            String localPath = uploadFile.getAbsolutePath();
            // By precedence this reads (exists and delete fails) or create fails. Either case is
            // only logged, and the FileWriter below still opens and truncates the file.
            if (uploadFile.exists() && !uploadFile.delete() || !uploadFile.createNewFile()) {
                LOG.error("机器校验【" + code + "】失败，原因：创建临时上传文件失败。");
            }
            try (FileWriter writer = new FileWriter(uploadFile)) {
                writer.write(testText);
                writer.flush();
            }

            // 上传文件
            String remoteFileDir = Tools.getPathString(path + "/validate_test/");
            jschUtils.scpPutFile(localPath, remoteFileDir);
            if (!uploadFile.delete())
                LOG.error("机器校验【" + code + "】失败，原因：删除临时上传文件失败。");

            // 下载文件
            String downloadUrl = url + "validate_test/" + fileName;
            HttpsHelper helper = new HttpsHelper(downloadUrl);
            // The download target is the local path the upload file used, which was deleted just
            // above.
            File downloadFile = helper.download(localPath);
            // 读文件
            try (BufferedReader reader = new BufferedReader(new FileReader(downloadFile))) {
                String text = reader.readLine();
                // Only the first line is compared. The token holds no line break, so equality
                // means the URL serves the uploaded file. A mismatch or a failed download lands in
                // the catch below.
                if (!StringUtils.equals(testText, text)) {
                    throw new Exception("地址与路径不匹配");
                }
            }
            if (!downloadFile.delete())
                LOG.error("机器校验【" + code + "】失败，原因：删除临时下载文件失败。");
            success(results, childType);
        } catch (Exception ex) {
            LOG.error("机器校验【" + code + "】失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            String message = getMessage(code, ex.getMessage());
            error(results, childType, new ErrorCode("MC-004-00" + errorCodeNum, message));
        } finally {
            shutdown(jschUtils, path, code);
            updateProgress();
            // Runs on success and failure alike, so this stage advances the counter by exactly one
            // either way.
            errorCodeNum++;
        }
    }

    /**
     * The rm command runs over the open session, so the folder must be deleted before
     * disconnecting.
     */
    private void shutdown(JschUtils jschUtils, String path, String code) {
        deleteTempDir(jschUtils, path, code);
        disconnectJsch(jschUtils);
    }

    private void disconnectJsch(JschUtils jschUtils) {
        if (jschUtils != null)
            jschUtils.disConnect();
    }

    /**
     * The exit status is not checked and exceptions are only logged, so cleanup never turns a
     * passed check into an error.
     */
    private void deleteTempDir(JschUtils jschUtils, String path, String code) {
        try {
            // 删除临时文件夹
            String cmd = "rm -rf " + shellQuote(path + "validate_test");
            SCPUtils.execute(jschUtils, cmd);
        } catch (Exception ex) {
            LOG.error(getMessage(code, "服务器清除临时目录失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen). So /a'b/ becomes '/a'\''b/', which the shell reads as one word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private Machine getMachine(String code) {
        switch (code) {
            case "machine_patch":
                return param.getPatchMachine();
            case "machine_appstore":
                return param.getAppstoreMachine();
            case "machine_rs":
                return param.getStaticRsMachine();
            default:
                return null;
        }
    }

    private String getUrl(String code) {
        switch (code) {
            case "machine_patch":
                return param.getPatchUrl();
            case "machine_appstore":
                return param.getAppStoreUrl();
            default:
                return "";
        }
    }

    private String getPath(String code) {
        switch (code) {
            case "machine_patch":
                return param.getPatchPath();
            case "machine_appstore":
                return param.getAppstorePath();
            case "machine_rs":
                return param.getStaticRsPath();
            default:
                return "";
        }
    }

    /**
     * Prefixes the reason with a label naming the failing machine; an unknown code returns the
     * reason unchanged.
     */
    private String getMessage(String code, String message) {
        switch (code) {
            case "machine_patch":
                message = "补丁仓库机器" + message;
                break;
            case "machine_appstore":
                message = "应用仓库机器" + message;
                break;
            case "machine_rs":
                message = "静态资源机器" + message;
                break;
            default:
                break;
        }
        return message;
    }
}
