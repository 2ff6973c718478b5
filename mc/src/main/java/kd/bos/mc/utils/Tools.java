/*
 * Collects standalone helpers used across the management center. They cover system-property
 * lookup, path and version handling, SFTP/scp upload and directory creation on remote machines via
 * JschUtils, and HTTP download. They also check ZooKeeper reachability and write the
 * background-task switch into a cluster's ZooKeeper config. The helpers share only the logger and
 * constants. Each remote helper opens its own JschUtils client and closes it in finally, so no
 * call order is needed.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.StringUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.slf4j.Logger;

import com.jcraft.jsch.ChannelSftp;

/**
 * 管理中心通用工具
 */
public class Tools {

    private static final Logger logger = LoggerBuilder.gotLogger(Tools.class);
    /**
     * Used as both the connection timeout and the blockUntilConnected wait; the session timeout is
     * twice this, 6000 ms.
     */
    private static final int ZK_TIMEOUT = 3000;

    private static final String KEY_BACKGROUND_TASK = "mc.background.task";

    /**
     * A host made of word characters, dots or hyphens, then a colon and a 1–5 digit port;
     * zk1.local:2181 matches, a host with no port does not.
     */
    private static final Pattern ZK_ADDRESS = Pattern.compile("^[\\w.-]+:\\d{1,5}$");

    /**
     * 记录操作日志
     */
    /**
     * 系统参数值(JVM 系统属性)，未配置时为null
     */
    public static String getValue(String key) {
        return System.getProperty(key);
    }

    public static void addLog(String entity, String operation, String message) {
        // Writes only to the application log; nothing is stored as a record.
        logger.info("[{}][{}] {}", entity, operation, message);
    }

    /**
     * 是否Windows本地路径（file://开头）
     */
    public static boolean isWindowsLoaclPath(String path) {
        // Only the prefix is checked, so "file:" without slashes also counts.
        return path != null && path.startsWith("file:");
    }

    /**
     * 返回以分隔符结尾的路径
     */
    /**
     * 管理中心运行的本地目录
     */
    public static String getLocalDirectory() {
        // Absolute form of the JVM's user.dir working directory.
        return new File(System.getProperty("user.dir")).getAbsolutePath();
    }

    public static String getPathString(String path) {
        // Null and empty paths come back unchanged; "a/b" becomes "a/b/", and "a\" is kept as is.
        if (path == null || path.isEmpty() || path.endsWith("/") || path.endsWith("\\")) {
            return path;
        }
        return path + "/";
    }

    /**
     * 按“.”分段逐段比较版本号，数字段按数值比较
     *
     * @return 大于0：v1较新；0：相同；小于0：v2较新
     */
    public static int compareVersion(String v1, String v2) {
        String[] s1 = v1.split("\\.");
        String[] s2 = v2.split("\\.");
        // A missing segment counts as "0", so "1.2" equals "1.2.0".
        for (int i = 0; i < Math.max(s1.length, s2.length); i++) {
            String a = i < s1.length ? s1[i] : "0";
            String b = i < s2.length ? s2[i] : "0";
            // Two all-digit segments compare as numbers, so "1.10" is newer than "1.9". Otherwise
            // they compare as text, where "a" sorts after "10". A digit segment too long for a
            // long throws NumberFormatException.
            int res = a.matches("\\d+") && b.matches("\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
            if (res != 0) {
                return res;
            }
        }
        return 0;
    }

    /**
     * 将本地文件，或本地目录下的全部文件（保留子目录结构）上传到远程目录
     */
    public static void uploadLocalPath2RemoteDirectory(Machine machine, String localPath, String remoteDir) throws IOException {
        JschUtils client = new JschUtils(machine);
        try {
            // Backslashes become "/" and trailing slashes are dropped, so "/opt/app//" joins as
            // "/opt/app" plus "/" plus a subdirectory name.
            upload(client, new File(localPath), remoteDir.replace("\\", "/").replaceAll("/+$", ""));
        } finally {
            JschUtils.closeQuietly(client);
        }
    }

    private static void upload(JschUtils client, File local, String remoteDir) throws IOException {
        // listFiles returns null for a plain file, so it is sent with scpPutFile. A directory
        // recurses and adds each subdirectory's name to the remote path; empty directories send
        // nothing.
        File[] children = local.listFiles();
        if (children == null) {
            client.scpPutFile(local.getPath(), remoteDir);
            return;
        }
        for (File child : children) {
            upload(client, child, child.isDirectory() ? remoteDir + "/" + child.getName() : remoteDir);
        }
    }

    /**
     * 将本地文件上传到远程目录
     */
    public static void uploadLocalFile2RemoteDirectory(Machine machine, String localFile, String remoteDir) throws IOException {
        JschUtils client = new JschUtils(machine);
        try {
            client.scpPutFile(localFile, remoteDir);
        } finally {
            JschUtils.closeQuietly(client);
        }
    }

    /**
     * 下载文件到本地目录(目录不存在时创建)
     *
     * @param overwrite 为false且文件已存在时不下载
     * @return 文件字节数
     */
    public static int download(String url, String dir, String fileName, boolean overwrite) throws IOException {
        File file = new File(dir, fileName);
        // An existing file is kept and its length returned without contacting the URL.
        if (file.exists() && !overwrite) {
            return (int) file.length();
        }
        Files.createDirectories(file.getParentFile().toPath());
        try (InputStream in = new URL(url).openStream()) {
            // REPLACE_EXISTING lets an overwrite replace the file already on disk.
            return (int) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 远程目录不存在时创建
     *
     * @return 新建了目录为true，目录已存在为false
     */
    public static boolean createRemoteDirIfNotExist(Machine machine, String remoteDir) throws IOException {
        JschUtils client = new JschUtils(machine);
        ChannelSftp channel = null;
        try {
            channel = client.getChannelSftp();
            // Trailing slashes are stripped first; createParentRootList's answer is returned as
            // new-versus-existing.
            return JschUtils.createParentRootList(channel, remoteDir.replace("\\", "/").replaceAll("/+$", ""));
        } catch (Exception e) {
            // Any failure, including opening the channel, is rethrown as IOException with the
            // cause kept.
            throw new IOException(e.getMessage(), e);
        } finally {
            if (channel != null) {
                // The SFTP channel is disconnected before the client is closed.
                channel.disconnect();
            }
            JschUtils.closeQuietly(client);
        }
    }

    /**
     * zk地址格式为ip:port[,ip:port]（其后可带根路径及认证参数），且过半节点可连接
     */
    public static boolean checkZKCluster(String zkUrl) {
        if (zkUrl == null || zkUrl.isEmpty()) {
            return false;
        }
        int index = zkUrl.indexOf('/');
        // Everything from the first "/" (root path, auth) is cut before splitting:
        // "a:2181,b:2181/kd" gives servers a:2181 and b:2181.
        String[] servers = (index < 0 ? zkUrl : zkUrl.substring(0, index)).split(",");
        int reachable = 0;
        for (String server : servers) {
            // One malformed entry fails the whole check at once, without trying the remaining
            // servers.
            if (!ZK_ADDRESS.matcher(server.trim()).matches()) {
                return false;
            }
            String[] hostAndPort = server.trim().split(":");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])), 2000);
                reachable++;
            } catch (IOException e) {
                logger.warn("zookeeper {} unreachable: {}", server, e.getMessage());
            }
        }
        // A strict majority must connect, each within 2000 ms: 3 servers need 2, and 4 need 3.
        return reachable >= servers.length / 2 + 1;
    }

    /**
     * 值是否符合正则
     */
    public static boolean validateValue(String value, String regex) {
        // The whole value must match; null gives false.
        return value != null && value.matches(regex);
    }

    /**
     * 单个zk节点可连接，且以用户名、密码可读取根目录
     */
    public static boolean isAvailable(String url, String rootPath, String username, String password) {
        // An empty root path means "/".
        String root = StringUtils.isEmpty(rootPath) ? "/" : rootPath;
        try (CuratorFramework client = zkClient(url, username, password)) {
            // Not connecting within ZK_TIMEOUT gives false without an exception.
            if (!client.blockUntilConnected(ZK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return false;
            }
            // The root is read only if it exists, so a missing root still gives true; a denied
            // read throws and lands in the catch as false.
            if (client.checkExists().forPath(root) != null) {
                client.getData().forPath(root);
            }
            return true;
        } catch (Exception e) {
            logger.error("zk node unavailable: " + url, e);
            return false;
        }
    }

    private static CuratorFramework zkClient(String url, String username, String password) {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(url)
                .connectionTimeoutMs(ZK_TIMEOUT).sessionTimeoutMs(ZK_TIMEOUT * 2).retryPolicy(new RetryOneTime(500));
        if (StringUtils.isNotEmpty(username)) {
            // Digest auth uses the bytes of "user:password"; with no username the client connects
            // without auth.
            builder.authorization("digest", (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        CuratorFramework client = builder.build();
        client.start();
        return client;
    }

    /**
     * 蓝绿部署时设置集群是否执行后台任务(写入集群zk公共配置)
     */
    public static void setBackgroundTask(long envId, String enable) throws Exception {
        DefaultZookeeperSender sender = new DefaultZookeeperSender(envId);
        // The enable text is stored as is under mc.background.task in the environment's common
        // config; sender exceptions propagate.
        sender.setCommonPropData(KEY_BACKGROUND_TASK, enable);
        logger.info("集群[{}]后台任务: {}", envId, enable);
    }
}
