/*
 * Runs shell commands and copies files over SSH/SFTP on one remote machine, using the JSch
 * library. The instance keeps a single Session and reuses it across calls. Each execCmd,
 * scpPutFile or scpGetFile opens its own exec or SFTP channel, authenticates first with a password
 * or a private key file, and disconnects only that channel when done. The output, stderr and exit
 * status of the last command stay in instance fields. The caller must end the session with
 * disConnect or closeQuietly. JSch and SFTP failures are rethrown as KDException with error code
 * 701.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class JschUtils {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(JschUtils.class);
    private static final String CHARSET = "UTF-8";
    private String name;
    private String user;
    private String psd;
    private String host;
    /**
     * Milliseconds. It is passed to the session only when the session is first created, so a later
     * setTimeout does not affect a session that already exists.
     */
    private int timeout = 60000;
    private int port = 22;
    /**
     * Created lazily by the first connect call and reused by every later call until disConnect;
     * access is not synchronized.
     */
    private Session session;
    /**
     * Overwritten by each execCmd; read it right after the call it belongs to.
     */
    private int exitStatus;
    private boolean isusekeyfile;
    private String keyfile;
    public static final String KEY_PATH = "../keyfile/";
    /**
     * Replaced with a fresh stream on every execCmd, so it holds only the most recent command's
     * stderr; null before the first call.
     */
    private ByteArrayOutputStream error = null;

    public ByteArrayOutputStream getError() {
        return error;
    }

    /**
     * Like error, this is rebuilt per execCmd and holds the full stdout of the last command.
     */
    private StringBuffer outBuffer = null;

    public StringBuffer getOutBuffer() {
        return outBuffer;
    }

    public Session getSession() {
        return session;
    }

    //用来获取cmd执行返回value
    public int getExitStatus() {
        return exitStatus;
    }

    /**
     * <p>Constructor for JschUtils.</p>
     *
     * @param machine a {@link Machine} object.
     */
    public JschUtils(Machine machine) {
        this.name = machine.getName();
        this.user = machine.getUsername();
        // The stored password is decoded here; only the password connect() uses it.
        this.psd = Encrypters.decode(machine.getPassword());
        this.host = machine.getIp();
        this.port = machine.getPort();
        this.isusekeyfile = machine.isUsekeyfile();
        this.keyfile = machine.getKeyfile();
    }

    /**
     * <p>Constructor for JschUtils.</p>
     *
     * @param user    a {@link String} object.
     * @param psd     a {@link String} object.
     * @param host    a {@link String} object.
     * @param port    a int.
     * @param timeout a int.
     */
    public JschUtils(String user, String psd, String host, int port, int timeout) {
        // This constructor sets no name or key file and leaves isusekeyfile false, so every
        // channel method authenticates with the password.
        this.user = user;
        this.psd = psd;
        this.host = host;
        this.timeout = timeout;
        this.port = port;
    }

    /**
     * <p>Setter for the field <code>timeout</code>.</p>
     *
     * @param timeout a int.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * <p>Connect to the SSH server.
     * <p>
     * Create and establish a jsch session and use the password of the machine instance to authenticate with the SSH
     * server. If current is connected, then reused.
     *
     * @throws JSchException a JSchException object.
     */
    public void connect() throws JSchException {
        // Only the first call configures the session; later calls skip this, even if the
        // credentials or the key-based connect(String, String) would differ.
        if (session == null) {
            JSch jsch = new JSch();
            session = jsch.getSession(user, host, port);
            session.setPassword(psd);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setTimeout(timeout);
        }
        // A session that exists but has dropped is reconnected with its original settings instead
        // of being rebuilt.
        if (!session.isConnected()) {
            session.connect();
        }
    }

    /**
     * Connect.
     * <p>
     * Create keyfile and use it to verify the connection. If current is connected, then reused.
     *
     * @param keyFile    a {@link String} object.
     * @param privateKey a {@link String} object.
     * @throws JSchException a JSchException object.
     */
    public void connect(String keyFile, String privateKey) throws JSchException, IOException {
        if (session == null) {
            JSch jsch = new JSch();
            // The private key text is written to a local key file through MachineService, and its
            // absolute path is registered as the identity before the session exists.
            File file = MachineService.createKeyFile(privateKey, keyFile);
            // 添加密钥文件
            jsch.addIdentity(file.getAbsolutePath());
            session = jsch.getSession(user, host, port);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setTimeout(timeout);
        }
        if (!session.isConnected()) {
            session.connect();
            LOGGER.info(String.format("Connected to %s:%s.", host, port));
        }
    }

    /**
     * Opens an SFTP channel, connecting first if needed.
     *
     * @return the connected SFTP channel
     * @throws JSchException a JSchException object.
     */
    public ChannelSftp getChannelSftp() throws JSchException, IOException {
        // The authentication mode comes from the Machine record; the private key is looked up by
        // machine name on every call.
        if (isusekeyfile) {
            String key = MachineService.getPrivateKey(this.name);
            connect(this.keyfile, key);
        } else {
            connect();
        }
        // A new channel on each call; the caller owns it and must disconnect it, while the session
        // stays open.
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
        return channel;
    }

    /**
     * 执行远程指令
     *
     * @param command the command
     */
    public void execCmd(String command) {
        ChannelExec channel = null;
        try {
            if (isusekeyfile) {  // 使用私钥
                String key = MachineService.getPrivateKey(this.name);
                connect(this.keyfile, key);
            } else {
                connect();
            }
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(null);
            // stderr is captured separately into error, so outBuffer below holds stdout only.
            error = new ByteArrayOutputStream();
            channel.setErrStream(error);
            channel.connect();
            LOGGER.info(String.format("开始执行命令# %s #", command));
            InputStream in = channel.getInputStream();
            //记录执行命令返回信息
            outBuffer = new StringBuffer();

            // 读到输出结束后再等待通道关闭，关闭后才有退出码
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String str;
                // Every line, including the last, gets the platform line separator, so for example
                // "ok" becomes "ok\n" on Linux and "ok\r\n" on Windows.
                while ((str = br.readLine()) != null) {
                    outBuffer.append(str).append(System.getProperty("line.separator"));
                }
            }
            // Polling every 50 ms blocks the calling thread for as long as the remote command runs
            // past the end of its output.
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            LOGGER.info(String.format("执行shell返回值总合 # %s #", outBuffer));

            exitStatus = channel.getExitStatus();

        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Any failure, including the interrupt from sleep, surfaces as KDException code 701;
            // outBuffer and error may then hold partial output.
            throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
        } finally {
            if (Objects.nonNull(channel)) {
                // Only the channel is closed here; the session remains connected for the next
                // command.
                channel.disconnect();
            }
        }
    }

    /**
     * Exec cmd, reporting failures to the given upgrade logger.
     *
     * @param command      a {@link String} object.
     * @param loggerHelper a {@link UpgradeLoggerHelper} object.
     */
    public void execCmd(String command, UpgradeLoggerHelper loggerHelper) {
        ChannelExec channel = null;
        try {
            if (isusekeyfile) {  // 使用私钥
                String key = MachineService.getPrivateKey(this.name);
                connect(this.keyfile, key);
            } else {
                connect();
            }
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(null);
            error = new ByteArrayOutputStream();
            channel.setErrStream(error);
            channel.connect();
            LOGGER.info(String.format("开始执行命令# %s #", command));
            InputStream in = channel.getInputStream();
            //记录执行命令返回信息
            outBuffer = new StringBuffer();
            // 读到输出结束后再等待通道关闭，关闭后才有退出码
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String str;
                while ((str = br.readLine()) != null) {
                    outBuffer.append(str).append(System.getProperty("line.separator"));
                }
            }
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            LOGGER.info(String.format("执行shell返回值总合 # %s #", outBuffer));
            exitStatus = channel.getExitStatus();
        } catch (Exception e) {
            // Same flow as execCmd(String), except the stack trace goes to the supplied upgrade
            // logger instead of the class logger.
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
        } finally {
            if (Objects.nonNull(channel)) {
                channel.disconnect();
            }
        }
    }

    /**
     * Scp用来创建完文件之后，将文件上传到远程服务器上 <p>
     * 将本地文件上传到远程文件夹中
     *
     * @param localFilePath a {@link String} object.
     * @param remoteFileDir a {@link String} object.
     * @throws IOException a {@link IOException} object.
     */
    public void scpPutFile(String localFilePath, String remoteFileDir) throws IOException {
        // Both paths are rejected before any connection is opened, so invalid input never reaches
        // the remote side.
        if (StringUtils.isEmpty(localFilePath) || CommonUtils.isIllegalPath(localFilePath)) {
            throw new IllegalArgumentException("本地文件路径为空或格式非法");
        }
        if (StringUtils.isEmpty(remoteFileDir) || CommonUtils.isIllegalPath(remoteFileDir)) {
            throw new IllegalArgumentException("远程路径为空或格式非法");
        }
        // Windows-style separators are normalized for SFTP, for example "\opt\app" becomes
        // "/opt/app".
        remoteFileDir = remoteFileDir.replace("\\", "/");
        ChannelSftp channelSftp = null;
        LOGGER.info("开始执行上传文件 本地文件{}, 远程路径{}", new MCFile(localFilePath).getFile(), new MCFile(remoteFileDir).getFile());
        try {
            File file = new MCFile(localFilePath).getFile();
            // This IOException is not caught below and reaches the caller unwrapped, unlike the
            // JSch errors.
            if (!file.exists()) {
                throw new IOException("本地文件不存在。");
            }
            // The remote file keeps the local file's name and is placed directly inside
            // remoteFileDir; an existing file with that name is written over by put.
            String remoteFileName = file.getName();
            channelSftp = getChannelSftp();
            // Missing directories must exist before put, which does not create parents.
            createParentRootList(channelSftp, remoteFileDir);
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                channelSftp.put(fileInputStream, remoteFileDir + "/" + remoteFileName);
                // Octal 755 parses to 493, which gives rwxr-xr-x to the uploaded file.
                channelSftp.chmod(Integer.parseInt("755", 8), remoteFileDir + "/" + remoteFileName);
            }
        } catch (JSchException | SftpException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
        } finally {
            if (Objects.nonNull(channelSftp)) {
                channelSftp.disconnect();
            }
        }
    }

    /**
     * 文件下载
     *
     * @param localDir   保存到本地的文件夹时目录，不存在则创建
     * @param remoteFile 被下载的文件名
     * @throws IOException 下载异常
     */
    public void scpGetFile(String localDir, String remoteFile) throws IOException {
        ChannelSftp channelSftp = null;
        LOGGER.info(String.format("开始执行下载文件 本地文件[%s], 远程文件[%s]", localDir, remoteFile));
        try {
            channelSftp = getChannelSftp();
            File localDirPath = new File(localDir);
            // The local target directory and any missing ancestors are created before the remote
            // file is opened for reading.
            if (!localDirPath.exists()) {
                if (!localDirPath.mkdirs()) {
                    throw new IOException(String.format("创建文件夹%s失败", localDirPath));
                }
            }
            try (
                    InputStream in = channelSftp.get(remoteFile);
                    FileOutputStream fos = new FileOutputStream(new File(localDir,
                            FilenameUtils.getName(CommonUtils.getFilePath(remoteFile))))) {
                // Copies in 4096-byte chunks until read returns -1; the local file name is the
                // last segment of the remote path.
                byte[] b = new byte[4096];
                int i;
                while ((i = in.read(b)) != -1) {
                    fos.write(b, 0, i);
                }
                fos.flush();
            }
        } catch (JSchException | SftpException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(e, new ErrorCode(String.valueOf(701), e.getMessage()));
        } finally {
            if (Objects.nonNull(channelSftp)) {
                channelSftp.disconnect();
            }
        }
    }


    /**
     * 创建文件夹
     *
     * @param channelSftp 远程服务器连接
     * @param rootPath    文件夹路径
     * @return ,如果是已经存在目录或者区域为目录返回false ，需要创建返回true
     */
    public static boolean createParentRootList(ChannelSftp channelSftp, String rootPath) throws SftpException {
        // Creates rootPath and any missing parents recursively, applying mode 755 to each
        // directory it creates, and returns true only if the final directory was created here.
        if (StringUtils.isEmpty(rootPath) || CommonUtils.isIllegalPath(rootPath)) {
            throw new IllegalArgumentException("远程文件路径为空或格式非法");
        }
        LOGGER.info("开始执行创建远程文件[{}]", new MCFile(rootPath).getFile());
        boolean isCreate = false;
        // A whitespace-only path that gets past the check above fails here with SftpException id
        // 603.
        if (StringUtils.isBlank(rootPath)) {
            throw new SftpException(603, "上传的地址不能为空。");
        }
        // For example, "/opt/a/b" splits into ["", "opt", "a", "b"], giving root "b" and
        // parentRoot "/opt/a".
        int length = rootPath.split("/").length;
        if (length > 1) {
            String root = rootPath.split("/")[rootPath.split("/").length - 1];
            // For a single segment such as "/opt", parentRoot is "" and the method returns false
            // without creating anything.
            String parentRoot = rootPath.substring(0, rootPath.length() - root.length() - 1);
            if (!StringUtils.isBlank(parentRoot)) {
                boolean parentCreated = false;
                try {
                    // ls serves as an existence probe: if it fails, the parent chain is created
                    // first, one level per recursive call.
                    channelSftp.ls(parentRoot);
                } catch (SftpException e) {
                    parentCreated = createParentRootList(channelSftp, parentRoot);
                }
                String childrenPath = parentRoot + "/" + root;
                try {
                    // cd succeeding means the directory already exists; it also changes this
                    // channel's working directory.
                    channelSftp.cd(childrenPath);
                } catch (SftpException e) {
                    // 已有的上级目录保留其权限
                    if (parentCreated) {
                        channelSftp.chmod(Integer.parseInt("755", 8), parentRoot);
                    }
                    channelSftp.mkdir(childrenPath);
                    channelSftp.chmod(Integer.parseInt("755", 8), childrenPath);
                    isCreate = true;
                }
            }
        }
        return isCreate;
    }


    /**
     * <p>Disconnects the session if one exists.</p>
     */
    public void disConnect() {
        // The session field is not cleared, so a later connect calls connect on this same Session
        // object again.
        if (session != null) {
            session.disconnect();
            LOGGER.info(String.format("Disconnected from %s.", session.getHost()));
        }
    }

    /**
     * Null-safe. It logs any disconnect failure instead of throwing, so it can be used in finally
     * blocks.
     */
    public static void closeQuietly(JschUtils client) {
        try {
            if (client != null) {
                client.disConnect();
            }
        } catch (Exception e) {
            LOGGER.error("disconnect error.", e);
        }
    }
}
