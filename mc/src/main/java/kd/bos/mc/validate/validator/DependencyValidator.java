/*
 * Checks whether the cluster's customised jars still resolve against third-party jars kept in a
 * local tools/jardiff directory. validate reads the app-store path and machine from the cluster
 * record and confirms the local directory holds at least one regular file. It then copies every
 * .zip/.jar from the remote cus folder into a timestamped temp directory, unzipping archives.
 * Under a per-cluster distributed lock it calls kd.bos.check.CheckTool.check by reflection and
 * turns failing SingleReport entries into one MC-007-008 warning. Each exit records one result for
 * the third-party package child type and advances progress once, and failures after the download
 * delete the temp directory.
 */
package kd.bos.mc.validate.validator;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mc.validate.validator.vo.SingleReport;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SystemProperties;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * Validator for dependency.
 */
public class DependencyValidator extends AbstractValidator {

  private static final Logger logger = LoggerBuilder.gotLogger(DependencyValidator.class);
  /**
   * Name of the remote subfolder under the app-store path and of the local unpack folder inside
   * the temp directory.
   */
  public static final String CUS_DIR_NAME = "cus";

  /**
   * Local folder under tools, and also the marker cut out of jar paths in getMessageByReport.
   */
  public static final String TRD_DIR_NAME = "jardiff";

  /**
   * Cluster advanced-config keys whose comma-separated values become the two whitelists passed to
   * CheckTool.
   */
  public static final String MC_UPGRADE_DEPENDENCY_CUS_WHITE_LIST = "mc.upgrade" +
      ".dependency.cuswhitelist";

  public static final String MC_UPGRADE_DEPENDENCY_TRD_WHITE_LIST = "mc.upgrade" +
      ".dependency.trdwhitelist";

  /**
   * Selects the environment record, scopes the distributed lock, and is used for the whitelist
   * lookups.
   */
  long clusterId;


  DependencyValidator(UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
    super(task, cache, ValidateType.DEPENDENCY);
    this.clusterId = param.getClusterId();
  }

  @Override
  public List<ValidateResult> validate() {
    //在任务态中显示第一条检测任务名字：二开第三方包依赖
    TaskCache.setProgressDesc(cache, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE.getName());

    List<ValidateResult> rs = new ArrayList<>(validateChildTypeSize);

    // Only the two fields read below are loaded.
    String properties = "appstoremachine,path";
    DynamicObject obj = BusinessDataServiceHelper.loadSingle(clusterId,
        "mc_environment_entity", properties);
    String appStorePath = obj.getString("path");

    if (StringUtils.isBlank(appStorePath)) {
      warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE,
          new ErrorCode("MC-007-001", "集群应用仓库在所属机器上的路径未设置"));
      updateProgress();
      return rs;
    }

    DynamicObject appStoreMachine = obj.getDynamicObject("appstoremachine");

    if(Objects.isNull(appStoreMachine)){
      warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE,
          new ErrorCode("MC-007-002", "应用仓库机器信息不存在"));
      updateProgress();
      return rs;
    }

    Machine machine = new Machine(appStoreMachine);

    // Computed here but only created inside downloadZip, after the remote listing succeeds.
    String tempStorePath = getZipFileSaveTempDir();
    String trdDirPath = Tools.getLocalDirectory() + File.separator + "tools" + File.separator + TRD_DIR_NAME;

    MCFile fileObj = new MCFile(trdDirPath);

    File file = fileObj.getFile();

    if (!file.exists() || !file.isDirectory()) {
      logger.error("trd dir not found: {}", trdDirPath);
      warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE, new ErrorCode("MC-007-003", String.format(
          "检查第三方包资源异常,[%s]目录不存在", TRD_DIR_NAME)));
      updateProgress();
      return rs;
    }

    // Files.walk also descends into nested folders, and the stream is closed by
    // try-with-resources. Only whether a regular file exists matters; the list is not used
    // afterwards.
    try (Stream<Path> paths = Files.walk(Paths.get(trdDirPath))) {
      List<Path> trdFilePaths = paths.filter(Files::isRegularFile).collect(Collectors.toList());

      if (CollectionUtils.isEmpty(trdFilePaths)) {
        //没有三方依赖包将静默检查通过
        success(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE);
        updateProgress();
        return rs;
      }
    } catch (IOException e) {
      logger.error("check local resource failed: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
      warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE, new ErrorCode("MC-007-004", String.format(
          "检查第三方包资源异常: [%s]", e.getMessage())));
      updateProgress();
      return rs;
    }

    List<String> cusJarFilePaths;
    try {
      long start = System.currentTimeMillis();
      cusJarFilePaths = downloadZip(machine, appStorePath, tempStorePath);
      logger.info("download cus jar run time: {} ms", System.currentTimeMillis() - start);
    } catch (Exception e) {
      logger.error("download cus package failed: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
      delTempFileByDirPath(tempStorePath);
      warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE, new ErrorCode("MC-007-005", String.format(
          "下载二开资源异常: [%s]", e.getMessage())));
      updateProgress();
      return rs;
    }

    // An empty list also comes back when the remote ls fails, which downloadZip only logs, so that
    // case passes as well.
    if (CollectionUtils.isEmpty(cusJarFilePaths)) {
      success(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE);
      updateProgress();
      return rs;
    }

    List<String> cusWhiteList = getWhiteListByKey(MC_UPGRADE_DEPENDENCY_CUS_WHITE_LIST);
    List<String> trdWhiteList = getWhiteListByKey(MC_UPGRADE_DEPENDENCY_TRD_WHITE_LIST);

    // tryLock does not wait, so a second validation of the same cluster while a scan runs gets
    // MC-007-006 instead of blocking.
    DLock lock = DLock.create("dependency/validator/custerid/" + clusterId);

    // 进行三方依赖检查
    if (!lock.tryLock()) {
      logger.info("check package dependency task already exists");
      delTempFileByDirPath(tempStorePath);
      warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE, new ErrorCode("MC-007-006",
          "第三方包扫描已在运行"));
      updateProgress();
      return rs;
    }

    List<SingleReport> reportList;
    try {

      long start = System.currentTimeMillis();

      // The class is resolved at runtime; if it is absent, the exception lands in the catch below
      // as MC-007-007. check is static, hence the null target, and receives the jardiff dir, the
      // unpacked cus dir without a trailing separator, then the third-party and custom whitelists.
      Class<?> checkClazz = Class.forName("kd.bos.check.CheckTool");

      Method checkMethod = checkClazz.getMethod("check", String.class, String.class, List.class, List.class);

      Object invokeResult = checkMethod.invoke(null, trdDirPath, tempStorePath + CUS_DIR_NAME,
          trdWhiteList, cusWhiteList);

      logger.info("check jar dependency run time: {} ms", System.currentTimeMillis() - start);

      // Serialising and re-parsing maps whatever object CheckTool returns onto SingleReport by
      // field names.
      String jsonStr = JSON.toJSONString(invokeResult);
      logger.info("check report info: {}", jsonStr);

      reportList = JSON.parseArray(jsonStr, SingleReport.class);

    } catch (Exception e) {
      logger.error("check package dependency failed: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
      delTempFileByDirPath(tempStorePath);

      warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE, new ErrorCode("MC-007-007", String.format(
          "第三方包扫描执行失败: [%s]", e.getMessage())));
      updateProgress();
      return rs;
    } finally {
      // Runs on success and on the catch's early return, so the lock is released on both paths.
      lock.unlock();
    }

    // A report fails when result is 0 or failedClass is non-empty; result 1 with no failed classes
    // passes.
    List<SingleReport> errReportList = reportList.stream()
        .filter(p -> p.getResult() == 0 || CollectionUtils.isNotEmpty(p.getFailedClass()))
        .collect(Collectors.toList());

    if (CollectionUtils.isEmpty(errReportList)) {
      delTempFileByDirPath(tempStorePath);
      success(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE);
      updateProgress();
      return rs;
    }

    String meg = getMessageByReport(errReportList);
    delTempFileByDirPath(tempStorePath);

    warning(rs, ValidateChildType.DEPENDENCY_THIRD_PARTY_PACKAGE, new ErrorCode("MC-007-008", meg));
    updateProgress();

    return rs;
  }

  /**
   * Builds one line per failing report: a "二开jar包[name]: " prefix, "扫描告警!" when result is 0, the
   * reference details, then the failed classes. The lines are joined with newlines.
   */
  private String getMessageByReport(List<SingleReport> reportList) {
    List<String> msgs = new ArrayList<>(reportList.size());

    for (SingleReport errReport : reportList) {

      StringBuilder msg = new StringBuilder(String.format(
          "二开jar包[%s]: ", errReport.getName()));
      if (errReport.getResult() == 0) {
        msg.append("扫描告警!");
      }

      Map<String, SingleReport.RefClassInfo> details = errReport.getRefClassInfos();
      if (details != null && !details.isEmpty()) {

        List<String> dependentInfos = new ArrayList<>(details.size());

        for (Map.Entry<String, SingleReport.RefClassInfo> reportEntry : details.entrySet()) {
          SingleReport.RefClassInfo refClassInfo = reportEntry.getValue();
          Map<String, List<String>> refJarInfos = refClassInfo.getRefJarInfos();

          // Each jar-path key is cut to the part after "jardiff" plus one separator and prefixed
          // to each listed name. Key ".../tools/jardiff/a/x.jar" with ["C1","C2"] gives
          // "a/x.jar#C1,a/x.jar#C2". Entries of one class are joined with CRLF.
          List<String> refMsgs = refJarInfos.entrySet().stream().map(
              entry -> entry.getValue().stream().map(p -> entry.getKey()
                      .substring(entry.getKey().indexOf(TRD_DIR_NAME) + TRD_DIR_NAME.length() + 1) + "#" + p)
                  .collect(Collectors.joining(","))).collect(Collectors.toList());

          String refInfo = String.join("\r\n", refMsgs);
          dependentInfos.add(String.format("%s 引用: {%s}",
              reportEntry.getKey(), refInfo));
        }

        msg.append(String.format("第三方包引用信息: [%s]",
            String.join("\r\n", dependentInfos)));
      }

      if (CollectionUtils.isNotEmpty(errReport.getFailedClass())) {
        msg.append(String.format("扫描异常: [%s]",
            String.join(",", errReport.getFailedClass())));
      }

      msgs.add(msg.toString());
    }
    return String.join("\n", msgs);
  }

  /**
   * Lists the remote cus folder over a shell and keeps names ending in .zip or .jar, copying each
   * by scp. Jars go straight into temp/cus/; zips land in temp/cus_zip/, are unzipped into
   * temp/cus/, and that zip folder is deleted after the loop. Any scp or unzip exception
   * propagates, and validate maps it to MC-007-005.
   */
  private List<String> downloadZip(Machine machine, String appStorePath, String tempStorePath)
      throws Exception {

    List<String> filenames = new ArrayList<>();

    // A trailing slash is needed so "cus" is appended as a subfolder rather than glued onto the
    // last path segment.
    if (!appStorePath.endsWith("/")) {
      appStorePath = appStorePath + "/";
    }

    // Single-quoting keeps a path containing spaces or shell characters as one ls argument.
    String cmd = "ls " + quoteShellArg(appStorePath + CUS_DIR_NAME);

    SCPUtils.ShellResult result = SCPUtils.execShell(machine, cmd);

    if (SCPUtils.isResultOk(result) && !kd.bos.util.StringUtils.isEmpty(result.getStd_out())) {

      String fileListStr = result.getStd_out();
      logger.info(String.format("downlord fileListStr: %s", fileListStr));
      // ls prints one name per line; trimming removes stray whitespace such as a carriage return
      // before the suffix test.
      filenames = Arrays
          .stream(fileListStr.split("\n"))
          .map(String::trim)
          .filter(name -> name.endsWith(".zip") || name.endsWith(".jar"))
          .collect(Collectors.toList());

      logger.info(String.format("downlord filelist: %s", Arrays.toString(filenames.toArray())));

      String tempStoreZipPath = new StringBuilder().append(tempStorePath)
          .append(CUS_DIR_NAME).append("_zip").toString();

      MCFile tempZipDirFileObj = new MCFile(tempStoreZipPath);
      File tempZipDirFile = tempZipDirFileObj.getFile();
      // deleteOnExit is only a fallback at JVM exit and succeeds for a directory only if it is
      // empty by then.
      tempZipDirFile.deleteOnExit();
      tempZipDirFile.mkdirs();

      String tempStoreUnZipPath = tempStorePath + CUS_DIR_NAME + File.separator;

      MCFile tempUnZipDirFileObj = new MCFile(tempStoreUnZipPath);
      File tempUnZipDirFile = tempUnZipDirFileObj.getFile();
      tempUnZipDirFile.deleteOnExit();
      tempUnZipDirFile.mkdirs();

      for (String filename : filenames) {

        boolean isZipFile = filename.endsWith(".zip");

        // The zip folder path has no trailing separator, so one is added; the unzip path already
        // ends with one.
        String localDir = isZipFile ? tempStoreZipPath + File.separator : tempStoreUnZipPath;

        String remoteFile = CommonUtils.getCorrectPath(
            appStorePath + CUS_DIR_NAME + File.separator + filename, false);

        SCPUtils.scpGetFile(machine, localDir, remoteFile);

        if (isZipFile) {
          String zipFilePath = tempStoreZipPath + File.separator + filename;
          File tmpZipFile = new File(zipFilePath);

          // 解压zip文件
          ZipUtils.unzip(tmpZipFile, tempStoreUnZipPath, false);
        }
      }

      delTempFileByDirPath(tempStoreZipPath);

    } else {
      logger.error(String.format("query file failed. command : %s %n, result: %s",
          cmd, result.getStd_err()));
    }
    return filenames;
  }

  /**
   * POSIX quoting where each ' becomes '\'' (close, escaped quote, reopen), so a'b turns into
   * 'a'\''b'.
   */
  private static String quoteShellArg(String arg) {
    return "'" + arg.replace("'", "'\\''") + "'";
  }

  /**
   * The result always ends with a separator so callers can append "cus" directly; tmpdir "/tmp" at
   * millis 123 gives "/tmp/123/".
   */
  private String getZipFileSaveTempDir() {

    String tmpDir = SystemProperties.get("java.io.tmpdir");
    String timeStamp = String.valueOf(System.currentTimeMillis());

    if (tmpDir.endsWith(File.separator)) {
      return tmpDir + timeStamp + File.separator;
    } else {
      return tmpDir + File.separator + timeStamp + File.separator;
    }
  }

  /**
   * Walks post-order, deleting files first and then each directory once it is empty. A missing
   * path or a failed delete stops the walk, and the IOException is only logged.
   */
  private void delTempFileByDirPath(String dirPath) {
    Path path = Paths.get(dirPath);
    try {
      Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            throws IOException {
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc)
            throws IOException {
          Files.delete(dir);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      logger.error("delete files by directory　{} failed: {}", dirPath,
          ExceptionUtils.getExceptionStackTraceMessage(e));
    }
  }


  /**
   * Splits on commas without trimming, so "a, b" yields "a" and " b"; a blank or absent value
   * gives an empty list.
   */
  private List<String> getWhiteListByKey(String key) {

    List<String> whiteList = new ArrayList<>();

    //查询高级配置
    String whiteListStr = EnvironmentService.getClusterAdvanceCfg(clusterId, key);

    if (StringUtils.isNotBlank(whiteListStr)) {
      whiteList.addAll(Arrays.asList(whiteListStr.split(",")));
    }

    return whiteList;
  }
}
