/*
 * Implements the warehouse file operations for a Linux patch machine. Shell commands run over an
 * SSH session, and files are copied with SCP. Each operation builds a command with single-quoted
 * arguments and runs it through exec, which turns a failed result into IOException. The session
 * opens on first use, later calls share it, and close releases it. Descriptor files are fetched
 * into a local temp directory for reading.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.SCPUtils.ShellResult;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

/**
 * 通过SSH/SFTP操作Linux补丁仓库机器
 */
public class PatchUpload4Linux extends WarehousePatchUpload {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(PatchUpload4Linux.class);

    private final Machine machine;

    /**
     * Null until the first remote call, after which client() reuses it.
     */
    private JschUtils client;

    public PatchUpload4Linux(UploadInfo uploadInfo) {
        super(uploadInfo);
        this.machine = uploadInfo.getPatchMachine();
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) throws IOException {
        // -o overwrites existing files without prompting. Unlike the other operations, this
        // returns unzip's standard output, not the destination path.
        return exec(String.format("unzip -o %s -d %s", quote(filePath + fileName), quote(dstPath)));
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws IOException {
        // One shell call creates the target and then copies recursively with force. Because of &&,
        // the copy is skipped if mkdir fails.
        exec(String.format("mkdir -p %s && cp -rf %s %s", quote(dstPath), quote(srcPath + fileName), quote(dstPath)));
        return dstPath;
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws IOException {
        exec(String.format("mv %s %s", quote(srcPath + fileName), quote(dstPath)));
        return dstPath;
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        Tools.uploadLocalPath2RemoteDirectory(machine, file.getPath(), dstPath);
        return dstPath;
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        exec(String.format("mkdir -p %s", quote(dstPath)));
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // Uses the exit status of test -d directly instead of exec, so a missing directory gives
        // false rather than an exception.
        return SCPUtils.isResultOk(SCPUtils.execute(client(), String.format("test -d %s", quote(dstPath))));
    }

    @Override
    public String md5sum(String filePaths) {
        try {
            // No space is inserted after md5sum, so filePaths must begin with one, for example "
            // /a /b". IOException is wrapped in the unchecked UploadException.
            return exec("md5sum" + filePaths);
        } catch (IOException e) {
            throw new UploadException(e.getMessage());
        }
    }

    @Override
    public File getReleaseFile(String fileName) throws IOException {
        return fetch(uploadInfo().getPatchWarehousePath(), fileName);
    }

    @Override
    public File getGrayReleaseFile(String fileName) throws IOException {
        return fetch(uploadInfo().getGrayWarehousePath(), fileName);
    }

    /**
     * 下载仓库中的描述文件到本地临时目录；仓库中没有该文件时返回的本地文件不存在
     */
    private File fetch(String remoteDir, String fileName) {
        String localDir = getTempDirPath();
        try {
            // Any SCP failure, not only a missing file, is logged at info level and swallowed.
            client().scpGetFile(localDir, remoteDir + fileName);
        } catch (Exception e) {
            LOGGER.info(String.format("%s%s not found: %s", remoteDir, fileName, e.getMessage()));
        }
        return new File(localDir + fileName);
    }

    private String exec(String cmd) throws IOException {
        // A result that is not OK becomes an IOException carrying the command and the result's
        // error text. On success only standard output is returned.
        ShellResult result = SCPUtils.execute(client(), cmd);
        if (!SCPUtils.isResultOk(result)) {
            throw new IOException(SCPUtils.getErrorMessage(String.format("执行命令[%s]失败", cmd), result));
        }
        return result.getStd_out();
    }

    private JschUtils client() {
        if (client == null) {
            client = new JschUtils(machine);
        }
        return client;
    }

    private static String quote(String arg) {
        // Wraps the argument in single quotes and rewrites each embedded quote as '\'' so the
        // shell sees a literal quote. For example, a'b becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    @Override
    public void close() {
        // client is still null here if no remote operation ran.
        JschUtils.closeQuietly(client);
    }
}
