/*
 * Carries out the remote steps of the synchronisation by running shell commands over SSH on the
 * app store machine from the upload info: zipping a directory, computing an MD5 digest, moving
 * files, and checking or creating directories. Each path placed in a command string goes through
 * quote first. zip passes a session timeout read from cluster settings, while the other commands
 * call execShell without one.
 */
package kd.bos.mc.sec.impl;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.sec.SecOperation;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 默认安全操作实现类
 *
 */
public class DefaultSecOperation implements SecOperation {
    private static final Logger logger = LoggerBuilder.gotLogger(DefaultSecOperation.class);
    public static final String KEY_SSH_SESSION_TIMEOUT = "mc.ssh.session.timeout";
    /**
     * Five minutes in milliseconds, 5 * 60 * 1000 = 300000, passed as the fallback for the
     * mc.ssh.session.timeout setting.
     */
    public static final int DEFAULT_SYNC_SSH_SESSION_TIMEOUT = 5 * 60 * 1000;

    private UploadInfo uploadInfo;
    private Machine machine;

    private int sshSessionTimeout;

    public DefaultSecOperation(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
        this.machine = uploadInfo.getAppStoreMachine();
        // Read once in the constructor, so a changed setting only affects instances created
        // afterwards.
        this.sshSessionTimeout = EnvironmentService.getInteger(uploadInfo.getClusterId(),
                KEY_SSH_SESSION_TIMEOUT, DEFAULT_SYNC_SSH_SESSION_TIMEOUT);
    }

    @Override
    public void zip(String archiveFile, String targetFile) {
        zip(archiveFile, targetFile, null, null);
    }

    @Override
    public void zip(String source, String targetFile, String[] files, String[] exclude) {
        // With no include list, zip archives ./, which is the whole directory entered by the cd.
        String includeFiles = "./";
        String excludeFiles = "";

        if ((files != null && files.length != 0)) {
            includeFiles = quoteAll(files);
        }

        if ((exclude != null && exclude.length != 0)) {
            // Example: exclude {"a.zip"} yields -x 'a.zip'.
            excludeFiles = "-x " + quoteAll(exclude);
        }

        // cd first makes entry names relative to targetFile, and rm -f removes an older archive so
        // zip writes a new file instead of updating the old one; e.g. cd '/app' && rm -f
        // '/d/x.zip' && zip -r '/d/x.zip' ./
        String cmd = String.format("cd %s && rm -f %s &&  zip -r %s %s  %s", quote(targetFile), quote(source), quote(source), includeFiles, excludeFiles);
        SCPUtils.ShellResult result = SCPUtils.execShell(this.machine, cmd,
                sshSessionTimeout);
        // An empty standard output also counts as failure, besides a bad result.
        if (!SCPUtils.isResultOk(result) || StringUtils.isEmpty(result.getStd_out())) {
            String error = String.format("zip file failed. command : %s %n, result: %s", cmd, result.getStd_err());
            logger.error(error);
            throw new RuntimeException("zip file failed. command :" + cmd);
        }
    }

    @Override
    public String md5(String file) {
        String cmd = String.format("md5sum  %s", quote(file));
        SCPUtils.ShellResult result = SCPUtils.execShell(this.machine, cmd);
        if (!SCPUtils.isResultOk(result) || StringUtils.isEmpty(result.getStd_out())) {
            logger.error(String.format("in: %s %n out: %s %n error: %s", result.getStd_in(), result.getStd_out(), result.getStd_err()));
            throw new RuntimeException("sum md5 error.");
        }

        // md5sum prints the digest, then spaces and the file name, so the first space-separated
        // token is the digest.
        return result.getStd_out().split(" ")[0];
    }

    @Override
    public void move(String source, String destination) {
        String shell = String.format("mv  %s %s", quote(source), quote(destination));
        SCPUtils.execShell(this.machine, shell);
    }

    @Override
    public boolean existsDirectory(String source) {
        String cmd = String.format("cd %s", quote(source));
        SCPUtils.ShellResult shellResult = SCPUtils.execShell(this.machine, cmd);
        // A directory counts as existing when cd into it succeeds; a missing path or one that
        // cannot be entered gives false.
        return SCPUtils.isResultOk(shellResult);
    }

    @Override
    public boolean makeDirectory(String destination) {
        return SCPUtils.createRemoteDir(this.machine, destination);
    }

    @Override
    public boolean sameSource() {
        // Only the IPs of the app store and static resource machines are compared.
        return uploadInfo.getAppStoreMachine().getIp().equals(uploadInfo.getRsMachine().getIp());
    }

    private static String quote(String arg) {
        // Wraps the argument in single quotes for the shell; each embedded quote becomes '"'"',
        // which closes the quoted part, adds a double-quoted quote and reopens, so it's turns into
        // 'it'"'"'s'.
        return "'" + String.valueOf(arg).replace("'", "'\"'\"'") + "'";
    }

    private static String quoteAll(String[] args) {
        return Arrays.stream(args).map(DefaultSecOperation::quote).collect(Collectors.joining(" "));
    }
}
