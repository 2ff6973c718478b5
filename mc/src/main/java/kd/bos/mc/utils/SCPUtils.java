/*
 * Runs shell commands and scp transfers on a remote Machine through JschUtils, and packs each
 * command's text, exit status, stdout and stderr into a ShellResult. The Machine-based overloads
 * open their own JschUtils client and close it in finally. The JschUtils-based overloads reuse the
 * caller's client and leave closing to the caller. execCmd must run before toResult, which reads
 * the output buffer, error stream and exit status that the client kept from that command.
 * isResultOk and getErrorMessage interpret results, and both accept null.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.Machine;

import org.slf4j.Logger;

/**
 * 远程机器上执行shell及文件传输
 */
public class SCPUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(SCPUtils.class);

    private SCPUtils() {
    }

    public static ShellResult execShell(Machine machine, String cmd) {
        JschUtils client = new JschUtils(machine);
        try {
            return execute(client, cmd);
        } finally {
            JschUtils.closeQuietly(client);
        }
    }

    /**
     * 以指定的会话超时(毫秒)执行shell, 用于耗时较长的命令
     */
    public static ShellResult execShell(Machine machine, String cmd, int timeout) {
        JschUtils client = new JschUtils(machine);
        // The timeout is set before the command runs, so this client's session uses it.
        client.setTimeout(timeout);
        try {
            return execute(client, cmd);
        } finally {
            JschUtils.closeQuietly(client);
        }
    }

    public static ShellResult execShell(Machine machine, String cmd, UpgradeLoggerHelper loggerHelper) {
        JschUtils client = new JschUtils(machine);
        try {
            return execShell(client, cmd, loggerHelper);
        } finally {
            JschUtils.closeQuietly(client);
        }
    }

    /**
     * The caller owns the client. A nonzero exit writes the command and its stderr to the upgrade
     * log, but the result is still returned and nothing is thrown.
     */
    public static ShellResult execShell(JschUtils client, String cmd, UpgradeLoggerHelper loggerHelper) {
        client.execCmd(cmd, loggerHelper);
        ShellResult result = toResult(client, cmd);
        if (!isResultOk(result)) {
            loggerHelper.error(getErrorMessage(String.format("执行命令[%s]失败", cmd), result));
        }
        return result;
    }

    public static ShellResult execute(JschUtils client, String cmd) {
        client.execCmd(cmd);
        return toResult(client, cmd);
    }

    /**
     * 创建远程目录
     *
     * @return 是否创建成功
     */
    public static boolean createRemoteDir(Machine machine, String dir) {
        // Each single quote in dir becomes '\'' so the whole path stays one single-quoted shell
        // word; for example a'b is sent as 'a'\''b'. Because of -p, a directory that already
        // exists also counts as success.
        return isResultOk(execShell(machine, String.format("mkdir -p '%s'", dir.replace("'", "'\\''"))));
    }

    /**
     * 下载远程文件到本地目录
     */
    public static void scpGetFile(Machine machine, String localDir, String remoteFile) throws IOException {
        JschUtils client = new JschUtils(machine);
        try {
            client.scpGetFile(localDir, remoteFile);
        } finally {
            JschUtils.closeQuietly(client);
        }
    }

    public static boolean isResultOk(ShellResult result) {
        // A null result counts as failure; only exit status 0 is success.
        return Objects.nonNull(result) && result.getExist_status() == 0;
    }

    public static String getErrorMessage(String msg, ShellResult result) {
        // With a null result the message ends at the separator with nothing after it.
        return String.format("%s：%s", msg, Objects.isNull(result) ? "" : result.getStd_err());
    }

    private static ShellResult toResult(JschUtils client, String cmd) {
        // Missing buffers become empty strings. The error bytes are decoded as UTF-8, while the
        // output buffer goes through its own toString.
        String out = Objects.isNull(client.getOutBuffer()) ? "" : client.getOutBuffer().toString();
        String err = Objects.isNull(client.getError()) ? "" : new String(client.getError().toByteArray(), StandardCharsets.UTF_8);
        LOGGER.info(String.format("shell [%s] exit %s", cmd, client.getExitStatus()));
        return new ShellResult(cmd, client.getExitStatus(), out, err);
    }

    /**
     * shell执行结果
     */
    public static class ShellResult {
        private final String std_in;
        private final int exist_status;
        private final String std_out;
        private final String std_err;

        public ShellResult(String stdIn, int existStatus, String stdOut, String stdErr) {
            this.std_in = stdIn;
            this.exist_status = existStatus;
            this.std_out = stdOut;
            this.std_err = stdErr;
        }

        public String getStd_in() {
            return std_in;
        }

        public int getExist_status() {
            return exist_status;
        }

        public String getStd_out() {
            return std_out;
        }

        public String getStd_err() {
            return std_err;
        }
    }
}
