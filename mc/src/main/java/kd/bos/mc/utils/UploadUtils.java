/*
 * Publishes an extracted patch package into a patch archive and records it in the archive's
 * releaselist.xml. The archive is either on a remote machine, reached through shell commands and
 * SCP, or on a local Windows disk. Platform packages go to a fixed language or latest directory,
 * or to isv/product when they hold a single product. Other ISVs must hold exactly one product and
 * go to isv/product/version. An existing target directory is first renamed with a timestamp
 * suffix, then recreated empty and filled, and the release list is updated last. Helpers also
 * resolve archive, gray-patch and nginx settings and validate gray patch descriptors.
 */
package kd.bos.mc.utils;

import static kd.bos.mc.utils.SCPUtils.getErrorMessage;
import static kd.bos.mc.utils.SCPUtils.isResultOk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.UUID;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.utils.SCPUtils.ShellResult;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * 上传工具类
 *
 */
public class UploadUtils {

    /**
     * Only static members, so instances are never created.
     */
    private UploadUtils() {

    }

    /**
     * Shared by the release-list methods to log download errors and cleanup failures.
     */
    private static final Logger LOGGER = LoggerBuilder.gotLogger(UploadUtils.class);//NOSONAR

    /**
     * releaselist.xml 文件名
     */
    private static final String RELEASELIST_XML_FILE_NAME = "releaselist.xml";

    /**
     * 描述文件xml文件名
     */
    private static final String PACKAGE_FILE_NAME = "kdpkgs.xml";

    /**
     * 描述XML文件
     */
    private static final String WHOLE_SEP_PATCH_XML_FILE_NAME = "SepPatchList.xml";

    /**
     * 补丁服务器部署补丁的根路径参数项（优先级高）
     */
    private static final String MC_UPLOAD_ROOT_PATH = "mc.upload.rootpath";

    /**
     * 补丁服务器部署补丁的默认根路径
     */
    private static final String MC_UPLOAD_DEFAULT_ROOT_PATH = "/kingdee/mcserver/";

    /**
     * System property name read by getMCNginxServer.
     */
    private static final String MC_NGINX_SERVER = "mc_nginx_server";

    /**
     * System property name read by getMCNGServerRootPath, with the default root path as fallback.
     */
    private static final String MC_NGINX_ROOT_PATH = "mc_nginx_rootpath";

    private static final String TEMP_PATCH_NAME = "patch-temp.zip";

    /**
     * 平台补丁固定存放路径
     */
    public static final String COSMIC_LATEST_PATH = "ierpV1.x-latest";

    /**
     * 语言包补丁固定存放路径
     */
    public static final String COSMIC_LANG_PATH = "cosmic-lang";

    /**
     * 集群部署时，元数据服务器可访问nginx服务端地址
     */
    public static final String MC_UPLOAD_SERVER = "mc.upload.server";

    /**
     * 支持的描述文件版本
     */
    public static final String[] SUPPORT_FORMAT_VER = {"0.5","1.0","1.1","2.0","3.0","3.1","3.2"};

    /**
     * 上传补丁到补丁仓库，已存在同路径的补丁时先备份原补丁再上传
     *
     * @param dirName
     *            解压的临时目录
     * @param patchMachine
     *            补丁仓库所在机器
     * @param patchWarehousePath
     *            补丁仓库所在的路径
     * @param kdpkgs
     *            补丁描述文件信息
     */
    @Deprecated
    public static String handlingNormalUploading(String dirName, Machine patchMachine, String patchWarehousePath,
                                                 Kdpkgs kdpkgs) throws Exception {
        // Path relative to the archive root: the returned value and the path written to the
        // release list. It is a directory name for platform packages and isv/product/version for
        // other ISVs.
        String releasePath;
        // Both branches read the ISV and product set of the descriptor, so null is rejected before
        // any remote command runs.
        if (kdpkgs == null) {
            throw new IllegalArgumentException("kdpkgs不能为空");
        }
        // 如果是金蝶平台补丁
        if (isKDPlatForm(kdpkgs)) {

            // 当补丁为单个隔离产品，或者多产品的单个产品，那么应该修改路径了
            String dirPath = isLangPkg(kdpkgs) ? COSMIC_LANG_PATH : COSMIC_LATEST_PATH;

            // 如果是平台并且只存在一个产品,则路径为isv/product(平台除外)
            if (COSMIC_LATEST_PATH.equals(dirPath) && PatchXmlUtil.isSingleProduct(kdpkgs)) {
                dirPath = kdpkgs.getIsv() + File.separator + kdpkgs.getProducts().iterator().next().getName();
            }
            final String patchPath = patchWarehousePath + dirPath;

            // A successful cd serves as the existence test for the target directory; a failure is
            // read as the first upload to this path.
            ShellResult shellResult = SCPUtils.execShell(patchMachine, String.format("cd %s", quoteShellArg(patchPath)));
            // 判断是否是首次上传补丁到补丁仓库
            if (!isResultOk(shellResult)) {
                // 如果是首次新建目录
                makeDirectory(patchMachine, patchPath);
            } else {
                // 先重命名已有目录
                backUpOldVersion(patchMachine, patchPath, appendTimeStamp(patchPath));
                //原目录替换为空目录，以替换为最新版本
                makeDirectory(patchMachine, patchWarehousePath + dirPath);
            }
            // The extracted tree is uploaded into the now empty directory; the trailing slash
            // marks the target as a directory.
            Tools.uploadLocalPath2RemoteDirectory(patchMachine, dirName, patchPath + "/");
            //更新releaselist.xml
            uploadReleaseFile(dirPath, dirName, patchMachine, patchWarehousePath);
            // The release entry is matched by exact path, so re-uploading the same platform
            // directory refreshes one entry.
            releasePath = dirPath;
        } else {
            // The target path is built from a single product, so descriptors with several products
            // are refused here.
            if (!PatchXmlUtil.isSingleProduct(kdpkgs)) {
                throw new IllegalArgumentException("补丁描述文件kdpkgs.xml只能含有一个product，请修改为正确格式");
            }
            // 其他isv，放在isv/产品/版本目录下
            ShellResult shellResult = SCPUtils.execShell(patchMachine,
                                                         String.format("cd %s", quoteShellArg(patchWarehousePath + kdpkgs.getIsv())));
            // The ISV directory is created only when cd fails; an existing one is kept as it is,
            // since only the version directory below it is replaced.
            if (!isResultOk(shellResult)) {
                makeDirectory(patchMachine, patchWarehousePath + kdpkgs.getIsv());
            }
            Product product = kdpkgs.getProducts().iterator().next();
            // Product name and version are checked before they become path segments.
            PatchXmlUtil.checkProductInfo(product);
            // The ISV and product name pass through Tools.getPathString, and the version is the
            // last segment with nothing appended.
            String productPath =
                                 patchWarehousePath + Tools.getPathString(kdpkgs.getIsv())
                                         + Tools.getPathString(product.getName())
                                         + product.getVersion();

            // A false result is read as "already exists". The old directory is then moved aside
            // and creation is retried, and a second false means creation itself failed.
            boolean isCreated = Tools.createRemoteDirIfNotExist(patchMachine, productPath);
            // 如果文件夹已经存在，则先备份再重新创建
            if (!isCreated) {
                backUpOldVersion(patchMachine, productPath, appendTimeStamp(productPath));
                isCreated = Tools.createRemoteDirIfNotExist(patchMachine, productPath);
                if (!isCreated) {
                    throw new IOException("创建目录失败");
                }
            }
            Tools.uploadLocalPath2RemoteDirectory(patchMachine, dirName, productPath);
            //更新releaselist.xml（有分产品，记录分产品的路径）
            releasePath = Tools.getPathString(kdpkgs.getIsv()) + Tools.getPathString(product.getName())
                    + product.getVersion();
            // Passing true makes modifyReleaseListFile match on isv/product, so uploading version
            // 2.0 over an entry for isv/prod/1.0 rewrites that entry instead of adding another.
            uploadReleaseFile(releasePath, dirName, patchMachine, patchWarehousePath, true);
        }
        return releasePath;
    }

    /**
     * 处理Windows本地部署 上传补丁到本地补丁仓库，已存在同路径的补丁时先备份原补丁
     *
     * @param dirName
     *            Windows本地解压目录
     * @param patchWarehousePath
     *            补丁仓库所在的Windows本地路径
     * @param kdpkgs
     *            补丁描述文件信息
     */
    public static String handlingWindowsLocalUploading(String dirName, String patchWarehousePath,
            Kdpkgs kdpkgs) throws Exception {
        String releasePath;
        if (kdpkgs == null) {
            throw new IllegalArgumentException("kdpkgs不能为空");
        }
        // Working directory of the JVM; the extracted folder dirName is resolved under it when
        // copying.
        String systemDir = System.getProperty("user.dir");
        // 如果是金蝶平台补丁
        if (isKDPlatForm(kdpkgs)) {
            File patchDir = new MCFile(Windows.getTruePath(patchWarehousePath)).getFile();
            // 当补丁为单个隔离产品，或者多产品的单个产品，那么应该修改路径了
            String dirPath = isLangPkg(kdpkgs) ? COSMIC_LANG_PATH : COSMIC_LATEST_PATH;
            // 如果是平台并且只存在一个产品,则路径为isv/product(平台除外)
            if (COSMIC_LATEST_PATH.equals(dirPath) && PatchXmlUtil.isSingleProduct(kdpkgs)) {
                dirPath = kdpkgs.getIsv() + File.separator + kdpkgs.getProducts().iterator().next().getName();
            }

            // A plain file at the archive root is an error. A missing root is created with mkdir,
            // which creates only the last level.
            if (patchDir.exists() && !patchDir.isDirectory()) {
                throw new IllegalArgumentException(String.format("%s不是一个正常的目录", patchWarehousePath));
            }

            if (!patchDir.exists()) {
                patchDir.mkdir();
            }

            // srcPath is the live target directory and dstPath its timestamped backup name, both
            // normalized by Windows.getTruePath.
            String srcPath = Windows.getTruePath(patchWarehousePath + dirPath);
            String dstPath = Windows.getTruePath(appendTimeStamp(patchWarehousePath + dirPath));

            File sFile = new MCFile(srcPath).getFile();
            // 判断是否是首次上传补丁
            if (sFile.exists()) {
                // commons-io moveDirectory renames the previous version aside. It throws if the
                // destination already exists, which stops the upload.
                org.apache.commons.io.FileUtils.moveDirectory(sFile, new MCFile(dstPath).getFile());
            }
            // The target is recreated empty whether or not a previous version was moved.
            sFile.mkdir();

            // Backslashes are used because this branch only builds local Windows paths.
            String tempDir = systemDir + "\\" + dirName + "\\";
            // FileUtils here is the unqualified class resolved from this package, distinct from
            // the commons-io class referenced by full name above.
            FileUtils.copyDir(srcPath, tempDir);
            // 修改release文件更新时间
            uploadWindowsReleaseFile(dirPath, dirName, patchWarehousePath);
            releasePath = dirPath;
        } else {
            if (!PatchXmlUtil.isSingleProduct(kdpkgs)) {
                throw new IllegalArgumentException("补丁描述文件kdpkgs.xml只能含有一个product，请修改为正确格式");
            }
            // mkdirs creates the ISV directory and any missing parents, and does nothing if it
            // already exists.
            String isvPath = Windows.getTruePath(patchWarehousePath + kdpkgs.getIsv());
            File sFile = new MCFile(isvPath).getFile();
            sFile.mkdirs();
            Product product = kdpkgs.getProducts().iterator().next();
            PatchXmlUtil.checkProductInfo(product);
            String productPath = Windows.getTruePath(patchWarehousePath)
                    + Tools.getPathString(kdpkgs.getIsv())
                    + Tools.getPathString(product.getName())
                    + product.getVersion();
            // Only the version segment gets the timestamp, so the backup sits under the product
            // directory. Example: version 2.0 is backed up as "2.0_" plus the compacted time.
            String backUpDirName = appendTimeStamp(product.getVersion());
            String dstPath = Windows.getTruePath(patchWarehousePath)
                    + Tools.getPathString(kdpkgs.getIsv())
                    + Tools.getPathString(product.getName())
                    + backUpDirName;

            File productFile = new MCFile(productPath).getFile();
            // 判断是否同版本外部补丁已存在
            if (productFile.exists()) {
                org.apache.commons.io.FileUtils.moveDirectory(productFile, new MCFile(dstPath).getFile());
            }

            // mkdirs also creates the product directory when this is the first version of the
            // product.
            productFile.mkdirs();
            String tempDir = systemDir + "\\" + dirName + "\\";
            FileUtils.copyDir(productPath, tempDir);
            // Same relative form as the remote branch, so both modes produce matching release-list
            // entries.
            releasePath = Tools.getPathString(kdpkgs.getIsv()) + Tools.getPathString(product.getName())
                    + product.getVersion();
            // 修改release文件更新时间
            uploadWindowsReleaseFile(releasePath, dirName, patchWarehousePath, true);
        }
        return releasePath;
    }

    /**
     * Default overload for platform uploads, matching release entries by exact path.
     */
    private static void uploadReleaseFile(String releasePath, String dirName, Machine patchMachine,
                                          String patchWarehousePath) throws Exception {
        uploadReleaseFile(releasePath, dirName, patchMachine, patchWarehousePath, false);
    }

    /**
     * 更新补丁服务器上releaselist.xml中的补丁更新时间
     *
     * @param needRemoveVersion  是否需要移除版本号后再匹配已有记录
     */
    private static void uploadReleaseFile(String releasePath, String dirName, Machine patchMachine,
                                          String patchWarehousePath, boolean needRemoveVersion) throws Exception {
        // The release list lives directly in the archive root, which is expected to end with a
        // separator.
        String remoteFile = patchWarehousePath + RELEASELIST_XML_FILE_NAME;
        // A random UUID makes the staging directory unique to each call, so concurrent updates do
        // not overwrite each other's local copy. The finally block removes it.
        String localDir = dirName + UUID.randomUUID().toString() + File.separator;
        File localFile = new File(localDir);
        localFile.mkdirs();
        try {
            // A failed download is tolerated only when no remote release list exists yet. The
            // missing local file then makes the code start a new, empty release list. Any other
            // failure aborts the update.
            try {
                SCPUtils.scpGetFile(patchMachine, localDir, remoteFile);
            } catch (Exception ex) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                // The test command succeeds only when the remote file is absent.
                if (!isResultOk(SCPUtils.execShell(patchMachine,
                        String.format("test ! -e %s", quoteShellArg(remoteFile))))) {
                    throw ex;
                }
            }
            ReleaseList releaseList = new ReleaseList();
            File releaseFile = new File(localDir + RELEASELIST_XML_FILE_NAME);
            boolean isExist = false;
            // The local file exists only if the download succeeded. Otherwise an empty ReleaseList
            // with isExist false is used, and modifyReleaseListFile only appends.
            if (releaseFile.exists()) {
                releaseList = JaxbUtils.xml2Bean(localDir + RELEASELIST_XML_FILE_NAME, ReleaseList.class);
                isExist = true;
            }
            modifyReleaseListFile(releaseList, releasePath, isExist, needRemoveVersion);
            try (
                    FileOutputStream fos = new FileOutputStream(localDir + RELEASELIST_XML_FILE_NAME);) {
                // Serialized as UTF-8 over the downloaded copy, which keeps the file name expected
                // by the upload below.
                fos.write(JaxbUtils.beanToXml(releaseList, ReleaseList.class).getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }

            // Uploading the single file into the archive root replaces the remote release list.
            Tools.uploadLocalPath2RemoteDirectory(patchMachine, releaseFile.getPath(), patchWarehousePath);
        } finally {
            // deleteQuietly removes the whole staging tree and reports failure by returning false,
            // so cleanup never masks an earlier exception.
            if (!org.apache.commons.io.FileUtils.deleteQuietly(localFile)) {
                LOGGER.info("Delete localFile error.");
            }
        }
    }

    /**
     * Default overload for platform uploads, matching release entries by exact path.
     */
    private static void uploadWindowsReleaseFile(String releasePath, String dirName, String remoteAppstorePath)
            throws Exception {
        uploadWindowsReleaseFile(releasePath, dirName, remoteAppstorePath, false);
    }

    /**
     * 更新Windows本地补丁中心releaselist.xml中的补丁更新时间
     *
     * @param needRemoveVersion  是否需要移除版本号后再匹配已有记录
     */
    private static void uploadWindowsReleaseFile(String releasePath, String dirName, String remoteAppstorePath,
                                                 boolean needRemoveVersion) throws Exception {
        // Path of the release list on local disk in the archive root.
        String remoteFile = Windows.getTruePath(remoteAppstorePath) + RELEASELIST_XML_FILE_NAME;
        String localDir = dirName + UUID.randomUUID().toString() + File.separator;
        File localFile = new File(localDir);
        localFile.mkdirs();
        try {
            File remoteReleaseFile = new MCFile(remoteFile).getFile();
            if (remoteReleaseFile.exists()) {
                // Copied only when present; without a copy the code below starts a new list.
                Windows.copyFile(remoteFile, localDir);
            }
            File releaseFile = new File(localDir + RELEASELIST_XML_FILE_NAME);
            ReleaseList releaseList = new ReleaseList();
            boolean isExist = false;
            if (releaseFile.exists()) {
                releaseList = JaxbUtils.xml2Bean(localDir + RELEASELIST_XML_FILE_NAME, ReleaseList.class);
                isExist = true;
            }
            modifyReleaseListFile(releaseList, releasePath, isExist, needRemoveVersion);
            try (FileOutputStream fos = new FileOutputStream(localDir + RELEASELIST_XML_FILE_NAME);) {
                fos.write(JaxbUtils.beanToXml(releaseList, ReleaseList.class).getBytes(StandardCharsets.UTF_8));
                fos.flush();
                // The copy back to the archive runs after flush but while the stream is still
                // open.
                Windows.copyFile(localDir + RELEASELIST_XML_FILE_NAME, remoteAppstorePath);
            }
        } finally {
            if (!org.apache.commons.io.FileUtils.deleteQuietly(localFile)) {
                LOGGER.info(String.format("Return false after file deleted：%s", localFile.getPath()));
            }
        }
    }

    /**
     * Returns true only if the ISV equals the literal in the code, ignoring case, and some product
     * has one of the two base names or starts with one of the two language prefixes. Null gives
     * false. Every package for which isLangPkg is true is therefore also a platform package.
     */
    public static boolean isKDPlatForm(Kdpkgs kds) {
        if (kds != null && "kingdee".equalsIgnoreCase(kds.getIsv())) {
            for (Product product : kds.getProducts()) {
                if ("cosmic_biz".equals(product.getName()) || "cosmic_bos".equals(product.getName())
                        || product.getName().startsWith("cosmic_biz_lang")
                        || product.getName().startsWith("cosmic_bos_lang")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The configured id is stored as text; a non-numeric value makes parseLong throw
     * NumberFormatException.
     */
    public static Machine getPatchWarehouseMachine() {
        String machinePK = SelfConfService.getPatchWarehouseMachineId();
        if (StringUtils.isEmpty(machinePK)) {
            throw new IllegalArgumentException("补丁仓库机器信息未配置。");
        }
        return MachineService.getMachineById(Long.parseLong(machinePK));
    }

    public static String getPatchWarehousePath() {
        String patchWareHousePath = SelfConfService.getPatchWarehousePath();
        if (StringUtils.isEmpty(patchWareHousePath)) {
            throw new IllegalArgumentException("补丁仓库路径未配置。");
        }
        // Callers append file and directory names directly to this value, so it is normalized
        // through Tools.getPathString.
        return Tools.getPathString(patchWareHousePath);
    }

    public static String getGrayPatchWarehousePath() {
        // Built as the archive path plus a separator and "grayPatch", then normalized again.
        return Tools.getPathString(getPatchWarehousePath() + File.separator + "grayPatch");
    }

    public static void makeDirectory(Machine machine, String dirPath) throws Exception {
        // mkdir -p also creates parents and succeeds when the directory already exists.
        ShellResult shellResult = SCPUtils.execShell(machine, String.format("mkdir -p %s", quoteShellArg(dirPath)));
        if (!isResultOk(shellResult)) {
            throw new Exception(getErrorMessage("创建目录失败", shellResult));
        }
    }

    public static void backUpOldVersion(Machine machine, String srcPath, String dstPath) throws Exception {
        ShellResult shellResult = SCPUtils.execShell(machine,
                String.format("mv %s %s", quoteShellArg(srcPath), quoteShellArg(dstPath)));
        if (!isResultOk(shellResult)) {
            throw new Exception(getErrorMessage("备份老的版本失败", shellResult));
        }
    }

    /**
     * 用单引号包裹shell参数，防止路径中的特殊字符被shell解释
     */
    private static String quoteShellArg(String arg) {
        // Single quotes stop shell expansion, and an embedded quote becomes the sequence close
        // quote, escaped quote, reopen quote. Example: a'b becomes 'a'\''b'. A null argument
        // becomes the text null.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    public static String getPatchWarehouseUrl() {
        String patchWarehouseUrl = SelfConfService.getPatchWarehouseUrl();
        if (StringUtils.isEmpty(patchWarehouseUrl)) {
            throw new IllegalArgumentException("补丁仓库路径未配置。");
        }
        return patchWarehouseUrl;
    }

    public static String getGrayPatchWarehouseUrl() {
        String patchWarehouseUrl = SelfConfService.getPatchWarehouseUrl();
        if (StringUtils.isEmpty(patchWarehouseUrl)) {
            throw new IllegalArgumentException("补丁仓库路径未配置。");
        }
        return patchWarehouseUrl.endsWith("/")
                ? patchWarehouseUrl + "grayPatch"
                : patchWarehouseUrl + "/" + "grayPatch";
    }

    /**
     * 是否启用nginx服务
     */
    public static boolean isDeployNginxServer(Long envId) {
        // urlFormat returns null for a blank setting, so nginx counts as enabled only when
        // MC_UPLOAD_SERVER has non-blank text for this environment.
        return StringUtils.isNotEmpty(getNginxServer(envId));
    }

    public static String getNGServerRootPath(Long envId) {
        // The environment-level setting overrides the default root path when it is non-empty.
        String rootPath = EnvironmentService.getClusterAdvanceCfg(envId, MC_UPLOAD_ROOT_PATH);
        return StringUtils.isNotEmpty(rootPath) ? rootPath : MC_UPLOAD_DEFAULT_ROOT_PATH;
    }

    public static String getNginxServer(Long envId) {
        return urlFormat(EnvironmentService.getClusterAdvanceCfg(envId, MC_UPLOAD_SERVER));
    }

    public static String getMCNginxServer() {
        String server = urlFormat(System.getProperty(MC_NGINX_SERVER));
        // Connectivity is tested on every call. An unreachable configured server throws, so
        // isDeployMCNginxServer throws rather than returning false in that case.
        if (StringUtils.isNotEmpty(server) && !HttpsHelper.connect(server)) {
            throw new IllegalArgumentException(String.format("mc_nginx_server: %s 无法链接, 请检查相关配置", server));
        }
        return server;
    }

    private static String urlFormat(String origin) {
        if (StringUtils.isBlank(origin)) {
            return null;
        }
        String trim = origin.trim();
        return trim.endsWith("/") ? trim : trim + "/";
    }

    public static boolean isDeployMCNginxServer() {
        return StringUtils.isNotEmpty(getMCNginxServer());
    }

    public static String getMCNGServerRootPath() {
        // The system property overrides the default root path when it is non-empty.
        String mcRootPath = System.getProperty(MC_NGINX_ROOT_PATH);
        return StringUtils.isNotEmpty(mcRootPath) ? mcRootPath : MC_UPLOAD_DEFAULT_ROOT_PATH;
    }

    /**
     * Same ISV test as isKDPlatForm, but only the two language-package name prefixes count.
     */
    public static boolean isLangPkg(Kdpkgs kdpkgs) {
        if (kdpkgs != null && "kingdee".equalsIgnoreCase(kdpkgs.getIsv())) {
            for (Product product : kdpkgs.getProducts()) {
                if (product.getName().startsWith("cosmic_biz_lang")
                        || product.getName().startsWith("cosmic_bos_lang")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates the first matching entry's path and modify time, or appends a new kdpkgs.xml entry.
     * With needRemoveVersion the last path segment is dropped before matching, so
     * "kingdee/abc/1.0" is matched against entries containing "kingdee/abc/". Otherwise the path
     * must be equal.
     */
    public static void modifyReleaseListFile(ReleaseList releaseList, String releasePath, boolean isExist,
                                             boolean needRemoveVersion) {
        boolean hasOld = false;
        if (isExist) {
            for (RFile rFile : releaseList.getFiles()) {
                if (needRemoveVersion) {
                    // The version is cut at the last '/', or else at the last File.separator. With
                    // neither present the prefix stays empty, and any entry whose path contains a
                    // separator matches.
                    String remoteFileName = StringUtils.EMPTY;
                    if (releasePath.lastIndexOf('/') != -1) {
                        remoteFileName = releasePath.substring(0, releasePath.lastIndexOf('/'));
                    } else if (releasePath.lastIndexOf(File.separator) != -1) {
                        remoteFileName = releasePath.substring(0, releasePath.lastIndexOf(File.separator));
                    }
                    // The test is containment rather than a prefix check, so the prefix may appear
                    // anywhere in the entry path. Entries with a null path are skipped.
                    if (rFile.getPath() != null && (rFile.getPath().contains(remoteFileName + "/")
                            || rFile.getPath().contains(remoteFileName + File.separator))) {
                        hasOld = true;
                        rFile.setPath(releasePath);
                        rFile.setModifyTime(DateUtils.getInFormatDateTime());
                        break;
                    }
                } else if (releasePath.equals(rFile.getPath())) {
                    hasOld = true;
                    rFile.setPath(releasePath);
                    rFile.setModifyTime(DateUtils.getInFormatDateTime());
                    break;
                }
            }
        }
        // A new entry is added when nothing matched. When isExist is false, getFiles() is never
        // evaluated because !hasOld short-circuits, so a list without files is safe here.
        if (!hasOld || releaseList.getFiles().isEmpty()) {
            RFile newFile = new RFile();
            newFile.setName(PACKAGE_FILE_NAME);
            newFile.setPath(releasePath);
            newFile.setModifyTime(DateUtils.getInFormatDateTime());
            TreeSet<RFile> fileList = releaseList.getFiles();
            if (fileList == null) {
                fileList = new TreeSet<>();
            }
            // The entries are held in a TreeSet, so an entry that compares equal to an existing
            // one under RFile's ordering is not added.
            fileList.add(newFile);
            releaseList.setFiles(fileList);
        }
    }

    public static String appendTimeStamp(String path) {
        // Example: path p gives "p_" followed by the formatted current time with every '-'
        // removed.
        return path + "_" + DateUtils.getInFormatDateTime().replace("-", "");
    }

    /**
     * 灰度补丁校验
     */
    public static void grayPatchValidate(Kdpkgs kdpkgs) {
        // The version identifier must be present and then pass GrayAppUtils.validate; either
        // failure raises UploadException.
        String appGroup = kdpkgs.getAppGroup();
        if (JaxbUtils.isNull(appGroup)) {
            throw new UploadException("灰度补丁描述文件不正确，缺少版本标识");
        }
        if (!GrayAppUtils.validate(appGroup)) {
            throw new UploadException("灰度补丁描述文件不正确，灰度版本标识格式异常。版本标识需以g开头加上五位数字，如：g00001");
        }
    }
}
