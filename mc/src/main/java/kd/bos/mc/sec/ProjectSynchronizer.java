/*
 * Zips an environment's app store and static resource directories on the app store machine, and
 * publishes their MD5 digests in a properties file next to the archives. The constructor makes a
 * sibling directory named dev_env from the app store path and URL, and builds the archive paths
 * and URLs from it. It refuses to run unless the app store and static resource machines have the
 * same IP. The sync methods each add a digest to the shared properties. writeMD5File then stores
 * only the digests set on this instance before it is called, and uploads them. createBaseDirectory
 * prepares the target directory beforehand.
 */
package kd.bos.mc.sec;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

/**
 * 同步应用仓库和静态资源
 *
 */
public class ProjectSynchronizer {

    private static final Logger logger = LoggerBuilder.gotLogger(ProjectSynchronizer.class);

    public static final String BASE_DIR = "dev_env";

    public static final String APPSTORE_FILE = "cosmic.zip";
    public static final String STATIC_RESOURCE_FILE = "webapp.zip";
    public static final String MD5_FILE = "update.md5";

    private long envId;
    private UploadInfo uploadInfo;
    private SecOperation secOperation;

    /**
     * Remote directory on the app store machine, always ending with "/", where both archives and
     * the digest file are placed.
     */
    private String basePath;
    /**
     * URL counterpart of basePath, also ending with "/", so appending a file name gives that
     * file's URL.
     */
    private String baseUrl;

    private String appStoreFile;
    private String staticResourceFile;
    private String md5File;

    /**
     * Maps each archive file name, such as cosmic.zip, to its digest; it is filled by the two sync
     * methods and written out by writeMD5File.
     */
    private Properties properties;

    private String appFileUrl;
    private String staticFileUrl;
    private String md5FileUrl;

    public ProjectSynchronizer(long envId) {
        this.envId = envId;
        this.uploadInfo = UploadFactory.get(envId);
        this.secOperation = SecOperation.getImpl(uploadInfo);
        this.properties = new Properties();

        this.basePath = basePath();
        this.appStoreFile = basePath + APPSTORE_FILE;
        this.staticResourceFile = basePath + STATIC_RESOURCE_FILE;
        this.md5File = basePath + MD5_FILE;

        this.baseUrl = baseUrl();
        this.appFileUrl = baseUrl + APPSTORE_FILE;
        this.staticFileUrl = baseUrl + STATIC_RESOURCE_FILE;
        this.md5FileUrl = baseUrl + MD5_FILE;

        // DefaultSecOperation runs every command on the app store machine, so the static resource
        // zip only finds its directory when both machines share an IP; otherwise the constructor
        // throws.
        if (!secOperation.sameSource()) {
            throw new RuntimeException("静态资源机器应用仓库机器不在同一机器上.");
        }
    }

    public void createBaseDirectory() {
        // Existence is judged by whether a remote cd into the directory succeeds; only then is
        // creation skipped.
        if (!secOperation.existsDirectory(basePath)) {
            logger.info("创建文件目录 {}", basePath);
            secOperation.makeDirectory(basePath);
        }
    }

    /**
     * 打包应用仓库文件
     */
    public void syncAppStore() {
        logger.info("archive appstore...");

        // Backslashes become slashes because the path is used in a remote shell cd; the zip
        // command deletes any earlier cosmic.zip before archiving.
        secOperation.zip(appStoreFile, uploadInfo.getAppstorePath().replace("\\", "/"), null, null);
        //校验文件完整性
        String uniqueSign = secOperation.md5(appStoreFile);
        logger.info("{} md5 is {}", APPSTORE_FILE, uniqueSign);
        // The digest is taken on the remote archive where it sits in basePath, and is stored under
        // the bare file name.
        properties.setProperty(APPSTORE_FILE, uniqueSign);
    }

    /**
     * 打包静态资源
     */
    public void syncStaticResource() {
        logger.info("archive static resource...");

        // Same steps as the app store archive, except that ierp-static.zip is passed to zip as an
        // exclusion.
        secOperation.zip(staticResourceFile, uploadInfo.getRsPath().replace("\\", "/"), null,
                new String[]{"ierp-static.zip"});

        //校验文件完整性
        String uniqueSign = secOperation.md5(staticResourceFile);
        logger.info("{} md5 is {}", STATIC_RESOURCE_FILE, uniqueSign);
        properties.setProperty(STATIC_RESOURCE_FILE, uniqueSign);
    }

    /**
     * 写入应用仓库和静态资源摘要文件,并传输到机器上
     */
    public void writeMD5File() {
        // Each run writes into its own temporary directory, then the file is copied into
        // basePath on the app store machine.
        logger.info("write md5 file...");
        try {
            // A fresh temporary directory lets the local file carry the fixed name update.md5.
            File dir = Files.createTempDirectory("mc-sec").toFile();
            File file = new File(dir, MD5_FILE);
            try {
                try (FileWriter writer = new FileWriter(file)) {
                    // Written in Properties text format, one line per archive name and digest; the
                    // writer is closed before the upload so its content is flushed.
                    properties.store(writer, null);
                }
                //传输到应用仓库机器
                Tools.uploadLocalPath2RemoteDirectory(uploadInfo.getAppStoreMachine(), file.getAbsolutePath(), basePath);
            } finally {
                // The file goes before its directory because File.delete removes only empty
                // directories; cleanup runs whether or not the upload succeeded.
                file.delete();
                dir.delete();
            }
        } catch (IOException e) {
            // I/O failures are logged and rethrown unchecked, matching how the remote operations
            // report failure.
            logger.error("write md5 file error. {}", e.getMessage(), e);
            throw new RuntimeException("write md5 file error. " + e.getMessage(), e);
        }
    }

    /**
     * 得到基础路径目录,并统一以/结尾
     *
     */
    private String basePath() {
        String[] split = uploadInfo.getAppstorePath()
                .replaceAll("\\\\", "/")
                .split("/");

        // Replaces the last segment with dev_env to get a sibling directory: C:\mc\appstore
        // becomes C:/mc/dev_env/ and /data/appstore/ becomes /data/dev_env/, since split drops the
        // trailing empty part.
        split[split.length - 1] = BASE_DIR;

        return String.join("/", split) + "/";
    }

    private String baseUrl() {
        String[] split = uploadInfo.getAppStoreUrl().split("/");

        // Same rewrite on the URL: a URL ending in /appstore ends in /dev_env/ afterwards, and the
        // empty part after the scheme keeps the double slash when the parts are rejoined.
        split[split.length - 1] = BASE_DIR;

        return String.join("/", split) + "/";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAppFileUrl() {
        return appFileUrl;
    }

    public String getStaticFileUrl() {
        return staticFileUrl;
    }

    public String getMd5FileUrl() {
        return md5FileUrl;
    }
}
