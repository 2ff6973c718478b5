package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.ExecutorFactory;
import kd.bos.mc.utils.HotSwapHelper;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SystemProperties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;

/**
 * 升级控制类
 */
public class FlowControl {

    private final static Logger LOGGER = LoggerBuilder.gotLogger(FlowControl.class);

    private static final long TRY_LOCK_TIMEOUT = 5000;
    /**
     * Volatile so that the double-checked read in getFlowControl cannot see a reference to a
     * partly constructed instance published by another thread.
     */
    private static volatile FlowControl flowControl;
    /**
     * Private, so getFlowControl is the only way to obtain an instance.
     */
    private FlowControl() {}

    /**
     * 获取单例
     * @return
     */
    public static FlowControl getFlowControl() {
        // Double-checked locking: the unsynchronized test keeps later calls lock-free, and the
        // second test inside the class lock stops two threads that both saw null from each
        // creating an instance.
        if (flowControl == null) {
            synchronized (FlowControl.class) {
                if (flowControl == null) {
                    flowControl = new FlowControl();
                }
            }
        }
        return flowControl;
    }


    /**
     * 分环境升级
     * @param upgradeParam
     * @return
     */
    public JSONObject sepUpgrade(UpgradeParam upgradeParam) {
        // sepUpgrade, grayUpgrade and defaultUpgrade make the same call: a first run with a
        // generated id and no earlier status logs. Any difference between the modes comes from the
        // fields of upgradeParam.
        return update(upgradeParam, false, null, null);
    }


    /**
     * 灰度升级
     * @param upgradeParam
     * @return
     */
    public JSONObject grayUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam, false, null, null);
    }

    /**
     * 普通升级
     * @param upgradeParam
     * @return
     */
    public JSONObject defaultUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam, false, null, null);
    }


    /**
     * 升级主逻辑
     * 启动升级线程，等待其触发完成后返回升级状态信息
     * @param upgradeParam
     * @param isAfterRestart
     * @param updateId
     * @param statusLogs
     * @return
     */
    public JSONObject update(
            UpgradeParam upgradeParam,
            boolean isAfterRestart,
            Long updateId,
            JSONObject statusLogs
    ) {
        // For the environment whose id equals Constants.MC_SELF_ENV_ID, deployDm runs before the
        // patch is parsed; that environment also skips the lock below.
        long envId = upgradeParam.getEnvId();
        if (Constants.MC_SELF_ENV_ID.longValue() == envId) {
            UpgradeLogUtil.deployDm();
        }

        // invalidExecuteStep may write into this map, setting mc.upgrade.metadata to false.
        Map<String, String> execSteps = upgradeParam.getExecSteps();
        if (upgradeParam.getPatchInfo() == null) { // 未传入补丁信息时解析补丁
            // Parsing needs the patch path, product number, selected data center ids and the step
            // map. The result is stored on upgradeParam, so the validation below and the upgrade
            // thread work from the same PatchInfo.
            PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, upgradeParam.getPath(), upgradeParam.getProductNumber(), upgradeParam.getDatacenterIds(), execSteps);
            upgradeParam.setPatchInfo(patchInfo);
        }
        // Validation runs before any lock is taken, so a KDException 601 thrown here leaves
        // nothing locked and no thread started.
        invalidExecuteStep(execSteps, upgradeParam.getPatchInfo(), upgradeParam.isFromApi());

        DLock lock = null;
        // A restart continuation passes its existing id and status logs. A fresh run gets a random
        // id, which is also the key later read from UpdateService.
        if(updateId == null) {
            updateId = CommonUtils.createRandomID();
        }
        // 如果走api调用，或者自应用环境，则不去锁定
        if (!upgradeParam.isFromApi() && !Constants.MC_SELF_ENV_ID.equals(envId)) {
            // The lock is held for this environment only. It is handed to the upgrade thread below,
            // which releases it; this method releases it only when the thread cannot be created. If it cannot be taken within TRY_LOCK_TIMEOUT
            // (5000 ms), the call fails with error 628.
            lock = DLock.create("bos/mc/upgrade-lock-" + envId);
            if (!lock.tryLock(TRY_LOCK_TIMEOUT)) {
                String msg = "此环境处于升级锁定中,当前无法执行升级操作,请稍后重试。";
                msg += "双击苍穹集群可以查看升级进度。";
                Tools.addLog("mc_update_choice", "升级", String.format("升级失败：%s", msg));
                ErrorCode error = new ErrorCode(String.valueOf(628), msg);
                throw new KDException(error);
            }
        }
        // One count: the upgrade thread receives this latch, and the await below returns only
        // after the latch is counted down. If it is never counted down, this call blocks
        // indefinitely.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ExecuteUpgradeThread mainThread;
        try {
            mainThread = new ExecuteUpgradeThread(upgradeParam, lock, countDownLatch, updateId, isAfterRestart, statusLogs);
        } catch (RuntimeException e) {
            // 升级线程未能创建时释放升级锁
            if (lock != null) {
                lock.unlock();
            }
            throw e;
        }
        ThreadPools.executeOnceIncludeRequestContext("upgradeThread", mainThread);
        try {
            LOGGER.info("等待升级触发结果, 当前升级id -> {}", updateId);
            // An interrupt while waiting is only logged. Execution falls through to the status
            // lookup, which may then find nothing and raise 625.
            countDownLatch.await();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // The caller gets whatever status log was recorded under updateId by the time the latch
        // opened; finding none is reported as error 625.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            throw new KDException(new ErrorCode(String.valueOf(625), "触发升级失败"));
        }
        return statusLog;
    }

    /**
     * 新增配置不执行升级的约束校验
     * 解析到补丁中不存在升级步骤时校验
     * @param configs
     * @param patchInfo
     * @param isFromAPI
     */
    private void invalidExecuteStep(
            Map<String, String> configs,
            PatchInfo patchInfo,
            boolean isFromAPI
    ) {
        // Records what the patch actually contains: jar zips for the app store, static resource
        // entries, and data center upgrade items.
        boolean isIncludeJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        boolean isIncludeStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        boolean isIncludeDms = CollectionUtils.isNotEmpty(patchInfo.getDms());

        // Boolean.parseBoolean treats a missing key, null or any text other than a
        // case-insensitive "true" as false, so an unset step counts as disabled.
        boolean appUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.appstore"));
        boolean staticRsUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.staticresource"));
        boolean dmUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.datacenter"));
        boolean metaRebuild = Boolean.parseBoolean(configs.get("mc.upgrade.metadata"));

        if (isFromAPI && metaRebuild) {
            // 调用api升级且需要重建元数据时，不做升级步骤的校验
            return;
        }

        // This write changes the caller's map and happens before the checks below, so it stays in
        // place even when one of them throws.
        if (metaRebuild && (!isIncludeDms || !dmUpgrade)) {
            configs.put("mc.upgrade.metadata", "false");
            // 若未进行数据中心的升级，不进行重建
        }
        // 用于判断补丁中是否未解析到任何升级内容
        // 如果是则返回错误
        if (!isIncludeJar && !isIncludeStaticRs && !isIncludeDms) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(601),
                    "未在补丁中解析到需要升级的内容，请检查相关补丁版本。");
            throw new KDException(errorCode);
        }
        // 用于判断是否没有配置升级包含的步骤。
        // 如果是则返回错误
        if (!appUpgrade && !staticRsUpgrade && !dmUpgrade) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(601),
                    "未配置需要升级的步骤，请检查集群高级配置。");
            throw new KDException(errorCode);
        }
        // 补丁中存在的升级步骤均被配置为不执行时进行报错
        StringBuilder errMsg = new StringBuilder("检测到补丁存在可执行步骤：");
        if (isIncludeJar && !appUpgrade) { errMsg.append("应用仓库升级、"); }
        if (isIncludeStaticRs && !staticRsUpgrade) { errMsg.append("静态资源更新、"); }
        if (isIncludeDms && !dmUpgrade) { errMsg.append("数据中心升级、"); }

        // Passing needs at least one pair where the patch has the content and its step is on.
        // Example: a patch with jars and static resources passes with appstore=false and
        // staticresource=true. With both false, the error names app store upgrade and static
        // resource update as configured not to run. A patch holding only data center items, with
        // only appstore=true, also fails here, although both checks above passed.
        if ((isIncludeJar && appUpgrade)
            || (isIncludeStaticRs && staticRsUpgrade)
                || (isIncludeDms && dmUpgrade)
        ) {
            return;
        }

        // removeEnd drops the separator left after the last listed step before the closing
        // sentence is added.
        String msg = StringUtils.removeEnd(errMsg.toString(), "、");
        msg += "，但在高级配置中配置不执行。";
        ErrorCode errorCode = new ErrorCode(String.valueOf(601), msg);
        throw new KDException(errorCode);
    }

    /**
     * jar包MD5校验
     * @param ui
     * @param jars
     * @return
     */
    @Deprecated
    private boolean jarVerify(UploadInfo ui, List<Jar> jars, UpgradeLoggerHelper loggerHelper) {
        // Starts false, so an exception anywhere in the block counts as a failed verification;
        // this includes exceptions from the remote md5sum calls.
        boolean res = false;
        // The PatchUpload is opened for this check only and is closed by try-with-resources before
        // returning.
        try(PatchUpload patchUpload = PatchUpload.create(ui)) {
            // Checksums are computed on the upload target, in batches, for each jar's whole file
            // path and then compared against each jar's secret.
            List<String> pathsList = jars.stream().map(Jar::getWholeFilePath).collect(Collectors.toList());
            loggerHelper.info("开始进行jar包校验 ......");
            List<String> respMd5 = batchMD5Sum(patchUpload, pathsList);

            res = doJarVerify(jars, respMd5);
            if (res) {
                loggerHelper.info("jar包校验通过");
            } else {
                loggerHelper.info("jar包校验失败，请确保补丁来源正确。");
            }
        } catch (Exception e) {
            LOGGER.error("jar verify error.", e);
        }
        return res;
    }


    /**
     * 批量执行MD5sum命令
     * @param executor
     * @param pathsList
     * @return
     */
    private List<String> batchMD5Sum(
            PatchUpload executor,
            List<String> pathsList
    ) {
        // Paths are sent 20 per md5sum call, each prefixed with a space. Example: 45 paths give
        // calls of 20 and 20 in the loop, then 5 after it. 40 paths give exactly two calls,
        // because the builder is empty when the loop ends.
        final int batchSize = 20;
        int count = 0;
        List<String> ret = new ArrayList<>();
        StringBuilder paths = new StringBuilder(kd.bos.util.StringUtils.getEmpty());
        for (String path : pathsList) {
            count++;
            paths.append(" ").append(path);
            if (batchSize == count) {
                String md5s = executor.md5sum(paths.toString());
                // Each call's output is split into lines on this JVM's line separator and
                // appended, so ret holds one entry per output line, in request order.
                ret.addAll(Arrays.stream(md5s.split(System.getProperty("line.separator"))).collect(Collectors.toList()));
                count = 0;
                paths = new StringBuilder(kd.bos.util.StringUtils.getEmpty());
            }
        }
        // Sends the leftover paths when the count is not a multiple of 20. An empty list makes no
        // call and returns an empty list.
        if (kd.bos.util.StringUtils.isNotEmpty(paths.toString())) {
            String md5s = executor.md5sum(paths.toString());
            ret.addAll(Arrays.stream(md5s.split(System.getProperty("line.separator"))).collect(Collectors.toList()));
        }
        return ret;
    }

    /**
     * A jar fails when some output line contains its whole file path but not its secret string;
     * the first such jar ends the check with false. A jar whose path appears on no line does not
     * cause a failure.
     */
    private boolean doJarVerify(List<Jar> jars, List<String> respMd5s) {
        for (Jar jar : jars) {
            String wholeFilePath = jar.getWholeFilePath();
            String secret = jar.getSecret();
            if (respMd5s.stream().anyMatch(s -> s.contains(wholeFilePath) && !s.contains(secret))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 升级应用仓库
     */
    public boolean appstoreUpdate(Environment environment, List<Jar> jarZips, List<RemoveItem> removeItems, Long updateId) {
        // Everything logged through this helper is tied to the environment, this update id and the
        // APPSTORE_UPDATE step.
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(environment.getId(), updateId, ProcessCode.APPSTORE_UPDATE);
        loggerHelper.info("正在升级应用仓库......");

        String path = environment.getAppstore_machine_path();

        UploadInfo uf = UploadFactory.get(environment.getId());
        // Items listed for removal are cleaned before any jar is copied. Nothing from the cleaner
        // feeds into res, so the copy branch runs either way.
        AppStoreCleaner cleaner = new AppStoreCleaner(uf, removeItems, loggerHelper);
        cleaner.clean();

        boolean res;
        // Branch order: a Windows local app store path copies files directly. Otherwise an
        // nginx-backed upload target copies through PatchUpload, and failing that, jars are
        // fetched over SSH on the app store machine. On that last branch, when jar verification is
        // enabled, && short-circuits: a failed verification skips the update and returns false.
        if (Tools.isWindowsLoaclPath(path)) {
            res = appstoreUpdate4Windows(path, jarZips, updateId, loggerHelper);
        } else {
            if (uf.isNginxServer()) {
                res = appstoreUpdate4nginx(uf, jarZips, updateId, loggerHelper);
            } else {
                boolean execJarVerify = UpgradeUtil.isExecJarVerify(environment.getId());
                res = execJarVerify ? (jarVerify(uf, jarZips, loggerHelper) && appstoreUpdate4Linux(environment, jarZips, updateId, loggerHelper))
                        : appstoreUpdate4Linux(environment, jarZips, updateId, loggerHelper);
            }
        }

        // After success, the patch warehouse's kdpkgs.xml is copied into the same
        // upgrade-bak/<updateId> directory as the replaced jars. A failure here is only logged and
        // does not change res.
        if (res) {
            // 备份当前升级的应用仓库版本文件
            String pwPath = uf.getPatchWarehousePath();
            // Default warehouse subdirectory, replaced by the status log's xmlPath when one is
            // recorded for this update.
            String xmlPath = "ierpV1.x-latest";
            String fileName = "kdpkgs.xml";
            // Example: path /data/appstore and id 7 give /data/appstore/../upgrade-bak/7. The
            // Windows form joins path and .. with no separator, so there path is expected to end
            // with a backslash.
            String bakDirPath = path + "/../upgrade-bak/" + updateId;
            try(PatchUpload patchUpload = PatchUpload.create(uf)) {
                if (uf.isWindows()) {
                    bakDirPath = String.format("%s..\\upgrade-bak\\%s", path, updateId);
                }
                JSONObject statusLog = UpdateService.getStatusLog(updateId);
                if (statusLog != null && kd.bos.util.StringUtils.isNotEmpty(statusLog.getString("xmlPath"))) {
                    xmlPath = statusLog.getString("xmlPath");
                }
                // pwPath is concatenated directly, so it must end with a separator. By default,
                // /pw/ becomes /pw/ierpV1.x-latest/.
                pwPath = pwPath + xmlPath + "/";
                patchUpload.copy(fileName, pwPath, bakDirPath);
            } catch (IOException e) {
                LOGGER.error("appStore update error.", e);
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            loggerHelper.info(String.format("环境[%s]应用仓库升级成功", environment.getName()));
        } else {
            loggerHelper.info(String.format("环境[%s]应用仓库升级失败", environment.getName()));
        }
        return res;
    }

    /**
     * 使用nginx服务器升级
     */
    private boolean appstoreUpdate4nginx(UploadInfo uploadInfo, List<Jar> jarZips, Long updateId, UpgradeLoggerHelper loggerHelper) {
        loggerHelper.info("当前正在使用nginx服务器升级");
        String path = uploadInfo.getAppstorePath();
        loggerHelper.info(String.format("appstore path: %s", path));
        // A null or empty jar list is a successful no-op.
        if (Objects.isNull(jarZips) || jarZips.isEmpty()) {
            return true;
        }
        // Jars are handled one at a time. The first failure returns false; jars already processed
        // stay replaced, with their old files in the backup directory.
        for (Jar jar : jarZips) {
            String jarName = jar.getName();
            String downUrlPath = jar.getDownUrlPath();
            String outPath = path + jar.getOutPath();
            // Built by plain concatenation, so the app store path must end with /; every jar of
            // this update shares this directory.
            String bakPath = path + "../upgrade-bak/" + updateId;
            // Maps the jar's download URL onto the warehouse file system by swapping the warehouse
            // URL prefix for the warehouse path. For example, prefix U followed by /bos becomes
            // path P followed by /bos.
            String jarDir = downUrlPath.replace(uploadInfo.getPatchWarehouseUrl(), uploadInfo.getPatchWarehousePath());
            // A PatchUpload is opened and closed per jar. The old file is copied to the backup
            // before the new one is copied over it, so the backup holds the pre-upgrade version.
            try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
                // 先备份一下原文件在appstore下的位置
                loggerHelper.info(String.format("create bakPath if not exist %s", bakPath));
                patchUpload.mkdir(bakPath);
                loggerHelper.info(String.format("copy filename: %s from: %s --> to: %s", jarName, outPath, bakPath));
                patchUpload.copy(jarName, outPath, bakPath);
                loggerHelper.info(String.format("copy filename: %s from: %s --> to: %s", jarName, jarDir, outPath));
                patchUpload.copy(jarName, jarDir, outPath);
            } catch (Exception e) {
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                LOGGER.error("appStore update error.", e);
                return false;
            }
        }
        return true;
    }

    private boolean appstoreUpdate4Windows(String path, List<Jar> jarZips, Long updateId, UpgradeLoggerHelper loggerHelper) {
        loggerHelper.info("当前正在Windows环境执行升级");
        // An empty or null list succeeds without touching any files.
        if (Objects.isNull(jarZips) || jarZips.isEmpty()) {
            return true;
        }
        // 统一处理目录路径
        path = CommonUtils.getDirPath(path);
        for (Jar jar : jarZips) {
            String jarName = jar.getName();
            // The download path is used as a file path and joined with a backslash, so on this
            // branch the jar source must be reachable as a Windows path.
            String downUrl = jar.getDownUrlPath() + "\\" + jarName;
            String jarOutputPath = path + "\\" + jar.getOutPath();
            String jarOldFullPath = jarOutputPath + "\\" + jarName;
            // Every jar of this update uses the same backup directory. path is joined to .. with
            // no separator, so it needs its trailing separator.
            String bakDirPath = String.format("%s..\\upgrade-bak\\%s", path, updateId);

            try {
                // 备份源文件jar包
                File oldFile = new MCFile(jarOutputPath + "\\" + jarName).getFile();
                // Backup happens only when a jar of that name already exists; a new jar is simply
                // copied in.
                if (oldFile.exists()) {
                    loggerHelper.info("正在备份旧版本文件...");
                    loggerHelper.info(String.format("源路径：%s，备份目录路径：%s", jarOldFullPath, bakDirPath));
                    Windows.copyFile(jarOldFullPath, bakDirPath);
                }
                // 覆盖
                loggerHelper.info("正在复制补丁文件...");
                loggerHelper.info(String.format("仓库路径：%s，目标路径：%s", downUrl, jarOutputPath));
                Windows.copyFile(downUrl, jarOutputPath);
            } catch (Exception e) {
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                LOGGER.error("appStore update error.", e);
                return false;
            }
        }
        return true;
    }

    /**
     * LINUX环境下的升级
     * @param environment
     * @param jarZips
     * @param updateId
     * @param loggerHelper
     * @return true/false
     */
    private boolean appstoreUpdate4Linux(
            Environment environment,
            List<Jar> jarZips,
            Long updateId,
            UpgradeLoggerHelper loggerHelper
    ) {
        loggerHelper.info("当前正在Linux环境执行升级");

        Machine appstore_machine = environment.getAppstore_machine();
        // A null path makes trim throw before the check below. A path of only whitespace trims to
        // blank and is rejected there.
        String path = environment.getAppstore_machine_path().trim();
        // Machine details and path are checked before the empty-list shortcut, so an incomplete
        // configuration fails even when there are no jars to copy.
        if (!MachineService.checkMachineInform(appstore_machine) || kd.bos.util.StringUtils.isBlank(path)) {
            loggerHelper.error("环境中应用仓库相关信息不足,请完善环境配置信息.");
            return false;
        }
        if (Objects.isNull(jarZips) || jarZips.isEmpty()) {
            return true;
        }
        // One SSH client serves every jar and is closed in the finally block, whatever the
        // outcome.
        JschUtils client = JschFactory.getJschUtils(appstore_machine);
        try {
            for (Jar jar : jarZips) {
                String jarName = jar.getName();
                String downUrl = jar.getDownUrlPath() + "/" + jarName;
                String jarOutputPath = path + "/" + jar.getOutPath();
                String jarOldFullPath = jarOutputPath + "/" + jarName;
                String bakPath = path + "/../upgrade-bak/" + updateId;
                // 先备份一下原文件在appstore下的位置
                String cmd = String.format("mkdir -p %s && (if [ -f %s ]; then mv -f %s %s; fi;) && wget -nv %s -P %s",
                        shellQuote(bakPath), shellQuote(jarOldFullPath), shellQuote(jarOldFullPath),
                        shellQuote(bakPath), shellQuote(downUrl), shellQuote(jarOutputPath));
                // The command creates the backup directory, moves the existing jar into it if
                // present, then downloads the new jar into the output directory with wget; &&
                // stops at the first failing step. The old jar is moved, not copied, so if wget
                // fails it exists only in the backup.
                loggerHelper.info("正在连接当前环境所在应用仓库机器，并获取补丁文件...");
                SCPUtils.ShellResult shellResponse = SCPUtils.execShell(client, cmd, loggerHelper);
                // A missing result or a non-zero exit status fails the whole step at once, and the
                // remaining jars are not attempted.
                if (null == shellResponse || shellResponse.getExist_status() != 0) {
                    return false;
                }
            }
        } finally {
            JschUtils.closeQuietly(client);
        }
        return true;
    }

    /**
     * 将参数包装为单引号形式的shell参数
     */
    private static String shellQuote(String arg) {
        // Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
        // escaped quote, reopen), so the shell sees one literal word. Example: it's becomes
        // 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * jar热部署
     * @param appStoreUrl
     * @param dcs 需热部署的数据中心集合
     * @return
     */
    public boolean jarHotSwap(
            String appStoreUrl,
            List<DataCenter> dcs,
            List<Jar> jarZips,
            UpgradeLoggerHelper loggerHelper
    ) {
        // No data centers means nothing to deploy, which counts as success.
        if (dcs.isEmpty()) {
            return true;
        }
        // Failures are collected rather than returned early, so every data center is attempted.
        // The result is true only when none failed.
        List<DataCenter> failedDcs = new ArrayList<>(dcs.size());
        for (DataCenter dc : dcs) {
            Long dcId = dc.getCenterId();
            Long tenantId = dc.getTenantId();
            // Service URL, token and tenant number are fetched per data center. This lookup is
            // outside the try, so an exception from it ends the whole loop instead of marking one
            // data center failed.
            JSONObject conf = MserviceApiUtil.getDCUpgradeConfigs(tenantId, dcId);
            String serviceUrl = conf.getString("mserviceUrl");
            String accessToken = conf.getString("accessToken");
            String tenantNumber = conf.getString("tenantNumber");
            try {
                loggerHelper.info(String.format("开始执行热部署，数据中心：%s，所属租户：%s", dc.getDcName(), tenantNumber));
                HotSwapHelper hs = new HotSwapHelper(dcId, tenantNumber, serviceUrl, accessToken);
                loggerHelper.info(String.format("当前执行api：%s", hs.getApi()));
                JSONArray args = hs.setArgs(appStoreUrl, jarZips);
                // Logs the first argument's url. If setArgs returns an empty array,
                // getJSONObject(0) throws and that data center is recorded as failed.
                loggerHelper.info(String.format("热部署目标地址参考：%s", args.getJSONObject(0).get("url")));
                loggerHelper.info("正在热部署jar(deploy)......");
                // deploy runs before init for each data center, and an exception from either marks
                // that data center failed.
                hs.deploy();
                loggerHelper.info("正在初始化热部署环境(init)......");
                hs.init();
                loggerHelper.info(String.format("数据中心[%s]热部署成功", dcId));
            } catch (Exception e) {
                failedDcs.add(dc);
                LOGGER.error("hot swap error.", e);
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                loggerHelper.error(String.format("数据中心[%s]热部署失败：%s", dcId, e.getMessage()));
            }
        }
        return failedDcs.isEmpty();
    }

    private boolean staticRsUpdate4Windows(Map<String, Object> rs, UpgradeLoggerHelper loggerHelper) {
        // 开始解压 及 替换文件
        try {
            // rs carries remoteDir and urls. Here urls are local file paths, each a zip to be
            // unpacked into remoteDir.
            String remoteDir = (String) rs.get("remoteDir");
            List<String> urls = (List<String>) rs.get("urls");
            for (String url : urls) {
                loggerHelper.info(String.format("开始更新静态资源文件，源文件路径：%s", url));
                loggerHelper.info(String.format("准备上传静态资源文件，本地临时文件路径：%s", url));
                File staticRsDir = new MCFile(remoteDir).getFile();
                // The target directory is created on first use; failing to create it returns
                // false.
                if (!staticRsDir.exists()) {
                    if (!staticRsDir.mkdirs()) {
                        loggerHelper.error(String.format("创建静态资源目录失败：%s", staticRsDir));
                        return false;
                    }
                }
                loggerHelper.info(String.format("正在解压文件：%s", url));
                String targetDir = Windows.getTruePath("file://" + remoteDir);
                ZipUtils.unzip(new File(CommonUtils.getDirPath(url)), new MCFile(targetDir).getFullPath(), false);
                loggerHelper.info(String.format("静态资源文件上传成功。当前静态资源目录：%s", targetDir));
            }
        } catch (Exception e) {
            // Any exception, including a failed cast of an rs value, turns into false.
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error("static resource update error.", e);
            return false;
        }
        return true;
    }

    private boolean staticRsUpdate4Nginx(Map<String, Object> rs, UploadInfo uploadInfo, UpgradeLoggerHelper loggerHelper) {
        try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
            // This branch reads filePaths, not urls. Each entry is relative to the patch warehouse
            // path and is unzipped by PatchUpload into remoteDir.
            String patchWarehousePath = uploadInfo.getPatchWarehousePath();
            String remoteDir = (String) rs.get("remoteDir");

            loggerHelper.info(String.format("静态资源更新 nginxServer: %s, 静态资源路径:%s", uploadInfo.getNginxServer(), remoteDir));
            List<String> filePaths = (List<String>) rs.get("filePaths");
            for (String filePath : filePaths) {
                loggerHelper.info(String.format("开始更新静态资源文件，源文件路径：%s", patchWarehousePath + filePath));
                loggerHelper.info(String.format("正在解压文件：%s", patchWarehousePath + filePath));
                String opRes = patchUpload.unzip(kd.bos.util.StringUtils.getEmpty(), patchWarehousePath + filePath, remoteDir);
                // The unzip result is only logged; the method returns true whenever no exception
                // was thrown.
                loggerHelper.info(String.format("解压结果: %s", opRes));
            }
            loggerHelper.info(String.format("静态资源升级成功,静态资源路径: %s", remoteDir));
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error("static resource update error.", e);
            return false;
        }
        return true;
    }

    /**
     * Builds a per-call directory under java.io.tmpdir named by the current millisecond. It always
     * ends in a separator, so a file name can be appended directly. Example: /tmp gives
     * /tmp/<millis>/, and /tmp/ gives the same shape without a doubled separator.
     */
    private String getStaticFileSaveTempDir() {
        String tmpDir = SystemProperties.get("java.io.tmpdir");
        String timeStamp = String.valueOf(System.currentTimeMillis());
        if (tmpDir.endsWith(File.separator)) {
            tmpDir += timeStamp + File.separator;
        } else {
            tmpDir += File.separator + timeStamp + File.separator;
        }
        return tmpDir;
    }

    /**
     * 在 Linux环境下执行静态资源升级
     */
    private boolean staticRsUpdate4Linux(Map<String, Object> rs, Environment environment, UpgradeLoggerHelper loggerHelper) {
        // Every archive is downloaded to the same local name and uploaded as the same server file,
        // so each iteration replaces the previous zip before unzipping it.
        String tmpFilename = "ierp-static.zip";
        String tmpDir = getStaticFileSaveTempDir();

        String serverResourcePath = Windows.getTruePath((String) rs.get("remoteDir"));
        // The server-side zip path is fixed before the loop so that the finally block can delete
        // it even when the loop fails.
        String serverTempFile = serverResourcePath.endsWith("/") ? (serverResourcePath + tmpFilename) : (serverResourcePath + "/" + tmpFilename);

        Machine machine = environment.getStatic_rs_machine();
        // Returns before the try, so no cleanup runs; at this point the temp directory exists only
        // as a path string.
        if (!MachineService.checkMachineInform(machine)) {
            loggerHelper.error("环境中静态资源相关信息不足,请完善环境配置信息.");
            return false;
        }
        try {
            List<String> urls = (List<String>) rs.get("urls");
            for (String url : urls) {
                loggerHelper.info(String.format("开始更新静态资源文件，源文件路径：%s", url));
                loggerHelper.info(String.format("正在从补丁仓库下载静态资源文件，URL：%s", url));
                // The downloaded byte count is used only to log a size in KB.
                int size = Tools.download(url, tmpDir, tmpFilename, true);
                String kb = UpgradeUtil.getFileSizeKB(size);
                loggerHelper.info(String.format("静态资源文件下载完成，下载文件大小：%s（KB）", kb));
                String localTempFilePath = tmpDir + tmpFilename;
                // 设置文件权限为777
                ProcessHelper processHelper = new ProcessHelper(new String[]{"chmod", "777", "-R", localTempFilePath});
                processHelper.execute();
                loggerHelper.info(String.format("设置文件%s 权限为 777", localTempFilePath));
                loggerHelper.info(String.format("准备上传静态资源文件，本地临时文件路径：%s", localTempFilePath));
                loggerHelper.info(String.format("目标机器信息：%s:%s，目标目录：%s，正在上传压缩文件......", machine.getIp(), machine.getPort(), serverResourcePath));
                Tools.uploadLocalFile2RemoteDirectory(machine, localTempFilePath, serverResourcePath);
                loggerHelper.info(String.format("已上传压缩文件，上传目标路径：%s", serverResourcePath));
                String sourceDir = String.format("%s/%s", serverResourcePath, tmpFilename);
                loggerHelper.info(String.format("正在解压文件：%s", sourceDir));
                // unzip -o overwrites existing files without prompting; both paths are
                // single-quoted. A result SCPUtils does not accept fails the step, and the finally
                // block still cleans up.
                String cmd = String.format("unzip -o %s -d %s", shellQuote(sourceDir), shellQuote(serverResourcePath));
                SCPUtils.ShellResult result = SCPUtils.execShell(machine, cmd, loggerHelper);
                if (!SCPUtils.isResultOk(result)) {
                    loggerHelper.error(String.format("执行shell失败：%s", result.getStd_err()));
                    return false;
                }
                loggerHelper.info(String.format("静态资源文件上传成功。当前静态资源目录：%s", serverResourcePath));
            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        } finally {
            // Runs on success, on failure and after exceptions. clearServerTempStaticFile catches
            // its own exceptions, so the remote cleanup cannot replace the return value.
            clearLocalTempStaticFile(tmpDir, loggerHelper);
            clearServerTempStaticFile(machine, serverTempFile, loggerHelper);
        }
        return true;
    }

    /**
     * 清除静态资源本地临时目录
     */
    private void clearLocalTempStaticFile(String localPath, UpgradeLoggerHelper loggerHelper) {
        loggerHelper.info(String.format("清除本地静态资源临时文件目录:%s", localPath));
        // rm -fr removes the whole per-call temp directory. A false result is written only to the
        // server log, not to the upgrade log.
        ProcessHelper processHelper = new ProcessHelper(new String[]{"rm", "-fr", localPath});
        if (!processHelper.execute()) {
            LOGGER.error(processHelper.getMessage());
        }
    }

    /**
     * 清除静态资源服务端临时目录
     */
    private void clearServerTempStaticFile(Machine machine, String serverFile, UpgradeLoggerHelper loggerHelper) {
        // Declared outside the try so the catch block can still log stderr from a result obtained
        // before the exception. Exceptions are caught and logged, so cleanup problems do not leave
        // this method.
        SCPUtils.ShellResult result = null;
        try {
            loggerHelper.info("清除服务端临时文件:" + serverFile);
            String cmd = String.format("rm -fr %s", shellQuote(serverFile));
            result = SCPUtils.execShell(machine, cmd, loggerHelper);
            if (SCPUtils.isResultOk(result)) {
                loggerHelper.info("服务端临时文件清理成功");
            } else {
                loggerHelper.error("服务端临时文件清理失败");
                loggerHelper.error(result.getStd_err());
            }
        } catch (Exception e) {
            LOGGER.error("{}-clear server temp static file error. server file:{}", loggerHelper.getUpdateId(), serverFile, e);
            loggerHelper.error("服务端临时文件清理失败." + e.getMessage());
            if (result != null) {
                loggerHelper.error(result.getStd_err());
            }
        }
    }

    /**
     * 根据环境类型（Windows、nginx服务器或Linux）选择静态资源的更新方式
     *
     * @param rs            静态资源内容
     * @param environment   环境
     * @param loggerHelper  loggerHelper
     * @return boolean
     */
    public boolean staticRsUpdate(Map<String, Object> rs, Environment environment, UpgradeLoggerHelper loggerHelper) {
        // A null map or an empty remoteDir fails before any branch is chosen.
        if (Objects.isNull(rs)) {
            loggerHelper.error("获取到静态资源内容为空！");
            return false;
        }

        String remoteDir = (String) rs.get("remoteDir");
        loggerHelper.info(String.format("准备更新，目标静态资源路径：%s", remoteDir));

        if (kd.bos.util.StringUtils.isEmpty(remoteDir)) {
            loggerHelper.error("服务器远程路径为空！");
            return false;
        }

        // Unlike appstoreUpdate, which checks the path, this method decides from the upload info.
        // Windows comes first, then an nginx server, and otherwise the Linux path with upload and
        // remote unzip.
        UploadInfo uf = UploadFactory.get(environment.getId());
        return uf.isWindows()
                ? staticRsUpdate4Windows(rs, loggerHelper)
                : (uf.isNginxServer()
                ? staticRsUpdate4Nginx(rs, uf, loggerHelper)
                : staticRsUpdate4Linux(rs, environment, loggerHelper));
    }


    /**
     * 重启环境
     * @param jars 非应用仓库的jar包无需重启
     * @param environment
     * @param kdcloudOperations kd oss operator info
     * @param checkWebIsOnlineBy
     * @return
     * @throws Exception
     */
    public boolean envRestart(
            List<Jar> jars,
            Environment environment,
            Map<String, KdCloudOperationInfo> kdcloudOperations,
            DataCenter checkWebIsOnlineBy,
            UpgradeLoggerHelper loggerHelper
    ) throws Exception {
        // Only apps whose library lists reference a jar from the patch are restarted. Their names
        // go to the cloud operation service in one request.
        List<String> apps = getAppsForRestart(jars, kdcloudOperations, loggerHelper);
        // 调用kd oss发指令重启
        boolean resp = KdCloudOperationService.getKdCloudOperationService().restartApps(kdcloudOperations, apps, loggerHelper);
        if (resp) {
            loggerHelper.info("Sending restart-env command success.");
            // The tenant and data center id of checkWebIsOnlineBy are used for the login probe
            // that confirms the environment answers after every app reports running.
            DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants", "billno",
                    new QFilter[]{new QFilter("id", "=", checkWebIsOnlineBy.getTenantId())});
            String testTenantNumber = tenant.getString("billno");
            Long envId = environment.getId();
            String testServiceUrl = UpgradeUtil.getMserviceUrl(envId);
            String testDatacenterId = String.valueOf(checkWebIsOnlineBy.getCenterId());
            // Both config values must be present: they are unboxed into ints, and a missing one
            // throws NullPointerException. The interval is in seconds and is multiplied by 1000
            // for sleep.
            Map<String, Integer> config = AdvanceConfigHelper.getRestartPodCheckConfig(envId);
            int retryTimes = config.get("mc.upgrade.restart.podcheck.retrytimes");
            int interval = config.get("mc.upgrade.restart.podcheck.interval");
            // Example: retrytimes 30 and interval 10 allow 30 status rounds with 29 pauses of 10
            // s, about 290 s of waiting, before giving up when some app never reaches status 2.
            for (int i = 0; i < retryTimes; i++) {
                loggerHelper.info("Env status checking: " + i);
                int count = 0;
                ArrayList<HashMap<String, String>> apps_status = KdCloudOperationService.getKdCloudOperationService().fetchEnvApps(kdcloudOperations, loggerHelper);
                // A null or empty status list counts as a round without progress and falls through
                // to the retry check.
                if (apps_status != null && !apps_status.isEmpty()) {
                    for (HashMap<String, String> app_status : apps_status) {
                        // Status "2" is counted as running. Any other status is logged by name,
                        // and a non-numeric status makes parseInt throw out of envRestart.
                        if ("2".equals(app_status.get("status"))) {
                            count++;
                        } else {
                            loggerHelper.info(String.format("服务名=%s,状态=%s",
                                    app_status.get("name"), KdCloudOperationService.ServiceStatus.getStatus(Integer.parseInt(app_status.get("status")))));
                        }
                    }
                    loggerHelper.info(String.format("重启进度:%s/%s", count, apps_status.size()));
                    // all services are running
                    if (count == apps_status.size()) {
                        // 服务全部启动后仍可能无法正常访问，这里尝试登录验证，失败则继续重试
                        int url_try_count = 10;
                        // Login probe: up to 10 attempts 20 s apart, at most 180 s of pauses. The
                        // first success waits a further 60 s before returning true; the tenth
                        // failure returns false. This inner loop returns in every case, so a round
                        // where all apps run is the last round.
                        int url_try_sleep = 20;
                        int seconds_after_success = 60;
                        for (int j = 0; j < url_try_count; j++) {
                            loggerHelper.info("Attempt login: " + j);
                            if (isEnvWebOnline(testServiceUrl, testDatacenterId, testTenantNumber, loggerHelper)) {
                                loggerHelper.info(String.format("Wait %s seconds for redundancy.", seconds_after_success));
                                Thread.sleep(seconds_after_success * 1000);
                                return true;
                            }
                            if (j == url_try_count - 1) {
                                loggerHelper.error("Check the web serviceUrl failed.");
                                return false;
                            }
                            Thread.sleep(url_try_sleep * 1000);
                        }
                    }
                }
                // On the last round, with some app still not running, the restart is reported as
                // failed without a final sleep.
                if (i == retryTimes-1) {
                    loggerHelper.error("Env restart failed. Exist some service can not start always.");
                    return false;
                }
                Thread.sleep(interval * 1000);
            }
        }
        // Reached after restartApps returned false.
        loggerHelper.error("Env restart failed. Sending restart-env command failed.");
        return false;
    }

    /**
     * 数据中心升级
     * @param dcUpgradeParam
     * @param loggerHelper
     * @return
     */
    public boolean datacenterUpdate(
            DCUpgradeParam dcUpgradeParam,
            UpgradeLoggerHelper loggerHelper
    ) {
        // 需要等待所有数据中心都执行完成
        UpgradeModel upgradeModel = dcUpgradeParam.getUpgradeModel();
        // One entry per data center: the DataCenter under "datacenter" and its DM segments under
        // "dms". The latch gets one count per entry and is handed to every worker thread.
        List<Map<String, Object>> allDcDMs = dcUpgradeParam.getPatchInfo().getDms();
        CountDownLatch countDownLatch = new CountDownLatch(allDcDMs.size());
        // Passed to every worker thread; nothing in this method adds to it. Its entries are read
        // as string ids and looked up in datacenterFailedName.
        Set<String> datacenterFailedList = new HashSet<>();
        Map<String, String> datacenterFailedName = new HashMap<>();
        // 初始化 dispatchInfo
        UpgradeDispatchInfo upgradeDispatchInfo = getDispatchInfo(allDcDMs, dcUpgradeParam.getEnvId());
        // Repeats full passes over the data centers until the dispatch map is empty. In this
        // method, entries only move from pending to started and are never removed, so the loop
        // ends only once the shared map passed to the threads has been emptied.
        while (upgradeDispatchInfo.getMap().size() > 0) {
            for (Map<String, Object> dcDMs : allDcDMs) {
                DataCenter d = (DataCenter) dcDMs.get("datacenter");
                // The name is recorded for every data center, started or not, so failures can
                // later be reported by name.
                datacenterFailedName.put(String.valueOf(d.getCenterId()), d.getDcName());
                List<List<DM>> allSegDms = (List<List<DM>>) dcDMs.get("dms");
                // 判断该数据中心涉及的数据源是否都未达到最大并发数 maxQ
                if (!isExecuteUpgradeDataCenter(upgradeDispatchInfo, d.getCenterId())) { continue; }
                // Handed to the thread and counted down here once the dispatch wait below ends.
                CountDownLatch subLatch = new CountDownLatch(1);
                LOGGER.info(String.format("Execute dataCenterId = %s", d.getCenterId()));
                Map<String, Object> kv = new HashMap<>();
                kv.put("number", d.getCode());
                kv.put("name", d.getDcName());
                // The data center's record is written with an unknown status and the upgrade model
                // before its thread starts, so it is visible even if the thread fails at once.
                kv.put("status", UpgradeStatus.UNKNOWN.getStatus());
                kv.put("upgradeModel", upgradeModel.getIntValue());
                // 如果触发了这个dc，直接更新数据库信息
                UpdateService.updateDcInfo(dcUpgradeParam.getUpdateId(), d.getCenterId(), kv);
                ThreadPools.executeOnceIncludeRequestContext("upgrade-datacenters",
                        new UpgradeDataCenterThread(dcUpgradeParam, d, allSegDms, countDownLatch, datacenterFailedList, upgradeDispatchInfo, subLatch));
                // 等待直到可以调度下一个数据中心，或全部完成
                while(!nextDataCenterThread(upgradeDispatchInfo) && !upgradeDispatchInfo.isComplete()) {
                    // Polls every 10 s until some pending data center fits under maxQ on all its
                    // hosts, or the dispatch info is marked complete. The one that fits may be any
                    // pending data center, not necessarily the next in list order. Interrupts are
                    // logged and the wait goes on.
                    try {
                    Thread.sleep(10000); } catch (InterruptedException e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
                subLatch.countDown();
                LOGGER.info("subLatch.countDown");
                try {
                    subLatch.await();
                } catch (InterruptedException e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            LOGGER.info(String.format("Before new cycle map.size = %s", upgradeDispatchInfo.getMap().size()));
            try {
                // 剩余dc个数越多，等待时间越长
                long waitTime = (long) Math.sqrt(upgradeDispatchInfo.getMap().size()) * 22360;
                // The cast applies to the square root, before multiplying. Example: 1 remaining
                // gives 22360 ms and 4 give 44720 ms. 10 give floor(3.16)=3, so 67080 ms.
                Thread.sleep(waitTime);
                LOGGER.info(String.format("wait time：%s", waitTime));
            } catch (InterruptedException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        try {
            // Waits until every data center's count has been released. It then removes the
            // extracted DM directories when patches are unzipped and the environment does not
            // deploy through an nginx server.
            countDownLatch.await();
            if (UpgradeUtil.isUnzip() && !UploadUtils.isDeployNginxServer(dcUpgradeParam.getEnvId())) {
                removeDMTempDir(allDcDMs, dcUpgradeParam.isWindows(), loggerHelper);
            }
        } catch (InterruptedException e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
        // 检查是否有升级失败的数据中心
        if (CollectionUtils.isEmpty(datacenterFailedList)) {
            loggerHelper.info("所有数据中心升级成功.");
            return true;
        }
        // Each failed id is reported with its name, or with unknown when datacenterFailedName has
        // no entry for it.
        for (String datacenterId : datacenterFailedList) {
            String name = datacenterFailedName.get(datacenterId);
            loggerHelper.info(String.format("数据中心[%s](id=%s)升级失败", Objects.isNull(name) ? "unknown" : name, datacenterId));
        }
        return false;
    }

    private void removeDMTempDir(
            List<Map<String, Object>> allDcDMs,
            boolean isWindows,
            UpgradeLoggerHelper loggerHelper) {
        try {
            // Each DM archive path maps to a directory of the same name without the last
            // extension; for example, /pw/dm/a.zip gives /pw/dm/a. A path with no dot makes
            // substring throw outside the inner try, so the outer catch logs it and the remaining
            // directories are skipped.
            Set<String> paths = PatchXmlUtil.parseDmAbsolutePath(allDcDMs);
            for (String path : paths) {
                String dir = path.substring(0, path.lastIndexOf('.'));
                String cmd = String.format("rm -fr %s", shellQuote(dir));
                loggerHelper.info(String.format("清除dm临时目录:%s", dir));
                try {
                    // On Windows the directory is removed locally with rd /s/q. Otherwise rm -fr
                    // runs over SSH on the patch warehouse machine, and its result is not
                    // inspected. A failure for one directory is logged and the loop moves on.
                    if (isWindows) {
                        ProcessHelper processHelper = new ProcessHelper(new String[]{"rd", "/s/q", dir});
                        if (!processHelper.execute()) {
                            throw new Exception(processHelper.getMessage());
                        }
                    } else {
                        Machine warehouseMachine = ConfigUtils.getPatchWarehouseMachine();
                        SCPUtils.execShell(warehouseMachine, cmd, loggerHelper);
                    }
                } catch (Exception e) {
                    loggerHelper.error(String.format("清除dm临时目录失败(path=%s)", dir));
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Prefers rows from the log table and falls back to the helper's formatted log only when that
     * query gives null or no rows. updateId is unboxed to long, so it must not be null.
     */
    public JSONArray getEnvUpdateLogs(String processCode, Long updateId) {
        JSONArray res = getEnvUpdateLogs_01(updateId, processCode);
        if (res != null && !res.isEmpty()) {
            return res;
        }
        return getEnvUpdateLogs_02(updateId, processCode);
    }

    public JSONArray getEnvUpdateLogs_02(long updateId, String processCode) {
        return UpgradeLoggerHelper.getFormatLog(updateId, processCode);
    }

    /**
     * Formats each row as time with milliseconds, level, class.method:line, then ---> and the
     * message. The formatter is created per call because SimpleDateFormat is not thread-safe. A
     * null DataSet returns null, and try-with-resources skips closing a null resource.
     */
    public JSONArray getEnvUpdateLogs_01(long updateId, String processCode) {
        JSONArray jsonArray = new JSONArray();
        try (DataSet data = UpgradeUtil.getLog(processCode, updateId)) {
            if (data == null) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            while (data.hasNext()) {
                Row next = data.next();
                String format_log_string = sdf.format(next.get("timestmp"))
                        + " " + next.getString("level_string")
                        + " " + next.getString("caller_class")
                        + "." + next.getString("caller_method")
                        + ":" + next.getString("caller_line")
                        + " ---> " + next.getString("formatted_message");
                jsonArray.add(format_log_string);
            }
        }
        return jsonArray;
    }

    /**
     * Both filters are optional: createtime on or after timestamp, and envid among the ids parsed
     * from envIds. Rows come newest first, paged by start and limit.
     */
    public List<JSONObject> getAllHistoryUpdateStatus(String timestamp, String envIds, int start, int limit) {
        List<QFilter> filters = new ArrayList<>();
        if (kd.bos.util.StringUtils.isNotEmpty(timestamp)) {
            filters.add(new QFilter("createtime", ">=", timestamp));
        }
        if (kd.bos.util.StringUtils.isNotEmpty(envIds)) {
            filters.add(new QFilter("envid", "in", CommonUtils.getIds(envIds)));
        }

        List<JSONObject> data = new ArrayList<>();
        try (DataSet statusLogs = ORM.create().queryDataSet(FlowControl.class.getName(), "mc_upgrade_status",
                "statuslog,envid", filters.toArray(new QFilter[0]), "createtime DESC", start, limit)) {
            if (statusLogs.isEmpty()) {
                return data;
            }
            for (Row row : statusLogs) {
                String logStr = row.getString("statuslog");
                // Rows without a status log are skipped, so a page can hold fewer than limit
                // entries.
                if (kd.bos.util.StringUtils.isEmpty(logStr)) {
                    continue;
                }
                JSONObject statusLog = JSONObject.parseObject(logStr);
                Long envId = row.getLong("envid");
                // Except for Constants.MC_SELF_ENV_ID, the status log gains the datacenters and
                // tenants name lists; putAll replaces any existing keys of those names.
                if (!Constants.MC_SELF_ENV_ID.equals(envId)) {
                    statusLog.putAll(getUpgradeDataCenters(statusLog));
                }
                data.add(statusLog);
            }
        }
        return data;
    }

    /**
     * Joins names with ';', so data centers A and B give "A;B". The order follows the map returned
     * by the cache.
     */
    private Map<String, String> getUpgradeDataCenters(JSONObject statusLog) {
        Map<String, String> res = new HashMap<>();
        String split_flag = ";";
        JSONArray dcIds = statusLog.getJSONArray("dcIds");
        // No dcIds, or no matching data center entities, yields an empty map. Finding no tenants
        // leaves only the datacenters key.
        if (Objects.isNull(dcIds)) {
            return res;
        }

        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("mc_datacenter_entity",
                "name,tenantid", new QFilter[]{new QFilter("id", "in", dcIds.toArray())});
        if (objMap.isEmpty()) {
            return res;
        }

        List<String> datacenters = new ArrayList<>();
        Set<Long> tenantIds = new HashSet<>();
        for (DynamicObject d : objMap.values()) {
            // Data center names are localized values read through OrmLocaleValue. Empty names and
            // null tenant ids are skipped, and the set removes duplicate tenants.
            String name = ((OrmLocaleValue) d.get("name")).getLocaleValue();
            if (kd.bos.util.StringUtils.isNotEmpty(name)) {
                datacenters.add(name);
            }
            Long tenantId = (Long) d.get("tenantid");
            if (Objects.nonNull(tenantId)) {
                tenantIds.add(tenantId);
            }
        }
        res.put("datacenters", String.join(split_flag, datacenters));

        objMap = BusinessDataServiceHelper.loadFromCache("mc_tenants", "name",
                new QFilter[]{new QFilter("id", "in", tenantIds)});
        if (objMap.isEmpty()) {
            return res;
        }

        List<String> tenants = new ArrayList<>();
        for (DynamicObject d : objMap.values()) {
            String name = (String) d.get("name");
            if (kd.bos.util.StringUtils.isNotEmpty(name)) {
                tenants.add(name);
            }
        }
        res.put("tenants", String.join(split_flag, tenants));
        return res;
    }


    /**
     * 通过分析，获得需要重启的应用名称
     * @param jars
     * @return
     * @throws Exception
     */
    private List<String> getAppsForRestart(
            List<Jar> jars,
            Map<String, KdCloudOperationInfo> operations,
            UpgradeLoggerHelper loggerHelper
    ) throws Exception {
        // 获得补丁中的包名
        Set<String> jarNames = new HashSet<>(jars.size());
        // replaceAll removes every .zip occurrence in the name (a.zip becomes a) before it is
        // compared with the zip names listed by each app. The set drops duplicate names.
        for (Jar jar: jars) { jarNames.add(jar.getName().replaceAll("\\.zip","")); }
        // 获得各应用需要的包
        List<String> appNames = new ArrayList<>();
        List<HashMap<String, String>> apps = KdCloudOperationService.getKdCloudOperationService()
                .fetchEnvApps(operations, loggerHelper);
        // Reused for every app and cleared at the start of each, so a match sees only the current
        // app's four library lists.
        Set<String> app_zips = new HashSet<>();
        for (Map<String, String> app : apps) {
            // 解析应用环境变量中引用的所有zip
            String appstore_url = app.get("appstoreUrl");
            String bosLibs = app.get("bosLibs");
            String bizLibs = app.get("bizLibs");
            String trdLibs = app.get("trdLibs");
            String cusLibs = app.get("cusLibs");
            app_zips.clear();
            // 获取到每个最终的zip名称，去掉重复项
            Set<String> bos_zips = parseEnvStr("BOSLIBS", bosLibs, appstore_url);
            if (bos_zips != null) app_zips.addAll(bos_zips);
            Set<String> biz_zips = parseEnvStr("BIZLIBS", bizLibs, appstore_url);
            if (biz_zips != null) app_zips.addAll(biz_zips);
            Set<String> trd_zips = parseEnvStr("TRDLIBS", trdLibs, appstore_url);
            if (trd_zips != null) app_zips.addAll(trd_zips);
            Set<String> cus_zips = parseEnvStr("CUSLIBS", cusLibs, appstore_url);
            if (cus_zips != null) app_zips.addAll(cus_zips);
            // 比对补丁中是否有这个应用所需要的包
            for (String jarName : jarNames) {
                // An app is added once, as soon as any patch jar appears among its zips; both
                // breaks stop further comparisons for that app.
                boolean flag = false;
                for (String zipName : app_zips) {
                    if (jarName.equals(zipName)) {
                        appNames.add(app.get("name"));
                        flag = true;
                        break;
                    }
                }
                if (flag) { break; }
            }
        }
        return appNames;
    }

    private HashSet<String> parseEnvStr(String envKey, String envValue, String appstore_url) {
        // Returns null for an empty value or for a key ending in none of the four known suffixes;
        // the caller skips null results.
        if (kd.bos.util.StringUtils.isEmpty(envValue)) {
            return null;
        }
        // appstore_url is given a trailing / so file names can be appended to it.
        if (!appstore_url.endsWith("/")) {
            appstore_url += "/";
        }
        String prefix;
        if (envKey.endsWith("BOSLIBS")) {
            prefix = "bos/";
        } else if (envKey.endsWith("BIZLIBS")) {
            prefix = "biz/";
        } else if (envKey.endsWith("TRDLIBS")) {
            prefix = "trd/";
        } else if (envKey.endsWith("CUSLIBS")) {
            prefix = "cus/";
        } else {
            return null;
        }
        HashSet<String> result = new HashSet<>();
        // Entries are comma-separated and empty ones are skipped. Plain names go straight into the
        // result, while names ending in .xml are read as a zip list. Example: key BIZLIBS, url u
        // and value a,b.xml add a, then the zip entries read from u/b.xml or u/biz/b.xml.
        String[] zips = envValue.split(",");
        for (String zipName : zips) {
            if (kd.bos.util.StringUtils.isEmpty(zipName)) {
                continue;
            }
            if (zipName.endsWith(".xml")) {
                // 同时尝试仓库根路径和带前缀的路径
                String xmlUrls = appstore_url + zipName + "," + appstore_url + prefix + zipName;
                Document doc = UpgradeUtil.readXMLConf(xmlUrls);
                if (doc != null) {
                    Element root = doc.getRootElement();
                    List<Element> elements = root.elements();
                    // Two layouts are handled: a root named zips with zip children, or any other
                    // root whose zips child holds the zip elements. Only non-empty zip texts are
                    // kept.
                    if (root.getName().equals("zips")) {
                        for (Element e : elements) {
                            String name = e.getName();
                            String text = e.getText();
                            if (name.equals("zip") && kd.bos.util.StringUtils.isNotEmpty(text)) {
                                result.add(text);
                            }
                        }
                    } else {
                        Element zipElement = root.element("zips");
                        for (Iterator it = zipElement.elementIterator(); it.hasNext(); ) {
                            Element elm = (Element) it.next();
                            String name = elm.getName();
                            String text = elm.getText();
                            if (name.equals("zip") && kd.bos.util.StringUtils.isNotEmpty(text)) {
                                result.add(text);
                            }
                        }
                    }
                } else {
                    // An unreadable XML file is logged and adds nothing; the rest of the list is
                    // still parsed.
                    LOGGER.error(String.format("无法读取的XML(%s)", zipName));
                }
            } else {
                result.add(zipName);
            }
        }
        return result;
    }

    private boolean isEnvWebOnline(String serviceUrl,
                                   String testDatacenterId,
                                   String testTanentNumber,
                                   UpgradeLoggerHelper loggerHelper) {
        // Counts as online when getting an access token for the test tenant and data center does
        // not throw. The token itself is discarded, and failures are logged at info level.
        try {
            MserviceApiUtil.getAccessToken(serviceUrl, testTanentNumber, testDatacenterId, true);
            loggerHelper.info("Attempt login success.");
            return true;
        } catch (Exception e) {
            loggerHelper.info("Attempt login failed.");
            loggerHelper.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
    }

    /**
     * Static, so it is shared by every caller and every environment. The environment restart flag
     * starts false, and tipRestart reports true only after the flag has been set.
     */
    private static AtomicBoolean isCompleteRestart = new AtomicBoolean(false);
    /**
     * Starts true, so the first selfRestart call succeeds without any earlier set.
     */
    private static AtomicBoolean isCompleteSelfRestart = new AtomicBoolean(true);

    public static boolean isIsCompleteRestart() {
        return isCompleteRestart.get();
    }

    public static void setIsCompleteRestart(boolean isCompleteRestart) {
        FlowControl.isCompleteRestart.set(isCompleteRestart);
    }

    public static boolean isIsCompleteSelfRestart() {
        return isCompleteSelfRestart.get();
    }

    public static void setIsCompleteSelfRestart(boolean isCompleteSelfRestart) {
        FlowControl.isCompleteSelfRestart.set(isCompleteSelfRestart);
    }

    /**
     * 获取env是否重启完成
     * @param environment
     * @return
     */
    public boolean tipRestart(Environment environment, UpgradeLoggerHelper loggerHelper) {
        loggerHelper.info(String.format("当前环境：%s(%s)", environment.getName(), environment.getEnvNumber()));
        loggerHelper.info("正在进行苍穹环境重启操作......");
        // A true flag is cleared when read, so the next call returns false until the flag is set
        // again.
        if (isIsCompleteRestart()) {
            setIsCompleteRestart(false);
            return true;
        }
        return false;
    }

    /**
     * 获取自环境是否重启完成
     * @return
     */
    public boolean selfRestart(UpgradeLoggerHelper loggerHelper) {
        loggerHelper.info("正在进行自升级重启操作......");
        // Same clear-on-read rule as tipRestart, using the self-restart flag.
        if (isIsCompleteSelfRestart()) {
            setIsCompleteSelfRestart(false);
            return true;
        }
        return false;
    }

    /**
     * Resets and refills the object returned by UpgradeDispatchInfo.getUpgradeDispatchInfo(): its
     * map, running counts, maxQ and complete flag are all replaced.
     */
    private UpgradeDispatchInfo getDispatchInfo(List<Map<String, Object>> dms, Long envId) {
        UpgradeDispatchInfo upgradeDispatchInfo = UpgradeDispatchInfo.getUpgradeDispatchInfo();
        // Caches database id to host ip for this call, so a data source shared by several data
        // centers is queried once.
        Map<Long, String> cache = new HashMap<>();
        // map: 数据中心id -> 是否已执行 -> 数据源ip -> 计数
        ConcurrentHashMap<String, Integer> waitingMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Integer> runningMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = new ConcurrentHashMap<>();
        for(Map<String, Object> info : dms) {
            DataCenter d = (DataCenter) info.get("datacenter");
            // 数据中心关联的数据源(数据中心的数据库分录)
            ConcurrentHashMap<String, Integer> dsCount = new ConcurrentHashMap<>();
            for (DataBase dbSource : d.getDataBaseList()) {
                Long dbSourceId = dbSource.getDbId();
                String ip = cache.get(dbSourceId);
                if (ip == null) {
                    DynamicObject dataSourceObject = QueryServiceHelper.queryOne("mc_dbconnection_entity",
                            "ip", new QFilter[]{
                                    new QFilter("id", "=", dbSourceId)});
                    if (dataSourceObject == null) {
                        // A data source with no record is skipped and takes no concurrency slot.
                        continue;
                    }
                    cache.put(dbSourceId, dataSourceObject.getString("ip"));
                    ip = dataSourceObject.getString("ip");
                }
                // Host set for one data center, each value 1. Two databases on the same host count
                // once.
                dsCount.put(ip, 1);
                Integer waitingCount = waitingMap.get(ip);
                if (Objects.isNull(waitingCount)) {
                    waitingCount = 0;
                }
                // Counts data centers per host. Only the keys are used, to start every host at
                // zero in runningMap.
                waitingMap.put(ip, waitingCount + 1);
            }
            ConcurrentMap<Boolean, ConcurrentMap<String, Integer>> value = new ConcurrentHashMap<>();
            value.put(false, dsCount);
            // Example: dc1 using hosts h1 and h2, and dc2 using h1, give map
            // {dc1:{false:{h1:1,h2:1}}, dc2:{false:{h1:1}}} and runningMap {h1:0,h2:0}; the false
            // key marks a data center as pending.
            map.put(d.getCenterId(), value);
        }
        waitingMap.keySet().forEach(u -> {
            Integer integer = runningMap.put(u, 0);
        });
        upgradeDispatchInfo.setComplete(false);
        upgradeDispatchInfo.setMap(map);
        upgradeDispatchInfo.setRunningMap(runningMap);
        int maxQ = EnvironmentService.getMaxQ(envId);
        map.forEach((u, v) -> v.forEach((x, y) -> {
            LOGGER.info(String.format("map.long=%s,map.boolean=%s,map.ds=%s", u, x, y));
        }));
        runningMap.forEach((u, v) -> LOGGER.info(String.format("runningMap.key=%s,runningMap.value=%s", u, v)));
        LOGGER.info(String.format("maxQ is %s", maxQ));
        upgradeDispatchInfo.setMaxQ(maxQ);
        return upgradeDispatchInfo;
    }

    /**
     * 判断数据中心是否可以执行升级，可以时将其标记为执行中并占用所用数据源的并发数
     * @param upgradeDispatchInfo
     * @param dataCenterId
     * @return
     */
    private boolean isExecuteUpgradeDataCenter(UpgradeDispatchInfo upgradeDispatchInfo, Long dataCenterId) {
        int maxQ = upgradeDispatchInfo.getMaxQ();
        ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = upgradeDispatchInfo.getMap();
        ConcurrentMap<String, Integer> runningMap = upgradeDispatchInfo.getRunningMap();
        LOGGER.info(String.format("isExecute: before remove map.size=%s", map.size()));
        ConcurrentMap<Boolean, ConcurrentMap<String, Integer>> value = map.get(dataCenterId);
        LOGGER.info(String.format("%s", value));
        // The self data center is allowed once, while still pending, and is marked started with
        // no sources, so it takes no concurrency slot.
        if (Constants.MC_SELF_DATACENTER_ID.equals(dataCenterId) && value != null && value.containsKey(false)) {
            value.put(true, new ConcurrentHashMap<>());
            value.remove(false);
            return true;
        }
        // An unknown data center id cannot be started.
        if (value == null) {
            return false;
        }
        ConcurrentMap<String, Integer> dsMap = value.get(false);
        // An already started data center has no false entry and falls into the empty case below,
        // as does one whose databases resolved to no host.
        if (Objects.isNull(dsMap)) { dsMap = new ConcurrentHashMap<>(); }
        // 没有待执行的数据源时不执行
        if (dsMap.size() == 0) { return false; }
        boolean isSatisfied = true;
        // 所有数据源都未达到maxQ才可执行
        for (Map.Entry<String, Integer> setInfo : dsMap.entrySet()) {
            // Every host in a pending set was given a runningMap entry in getDispatchInfo, so this
            // unboxing finds a value. Example: with maxQ 2 and runningMap {h1:1,h2:2}, a data
            // center using only h1 starts and h1 becomes 2. One using h1 and h2 is refused because
            // h2 is already at 2.
            if (runningMap.get(setInfo.getKey()) >= maxQ) {
                isSatisfied = false; break;
            }
        }
        if (isSatisfied) {
            // Moves the host set from the false key to the true key and raises each host's running
            // count by one; nothing in this class lowers those counts.
            map.get(dataCenterId).put(true, dsMap); map.get(dataCenterId).remove(false);
            dsMap.forEach((u, v) -> {
                Integer integer = runningMap.put(u, runningMap.get(u) + 1);
            });
            return true;
        }
        return false;
    }

    /**
     * 判断是否存在所有数据源都小于maxQ的待执行数据中心
     * @param upgradeDispatchInfo
     * @return
     */
    private boolean nextDataCenterThread(UpgradeDispatchInfo upgradeDispatchInfo) {
        int maxQ = upgradeDispatchInfo.getMaxQ();
        ConcurrentMap<String, Integer> runningMap = upgradeDispatchInfo.getRunningMap();
        ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = upgradeDispatchInfo.getMap();
        // Returns true as soon as one pending data center has every host below maxQ. Started ones,
        // which have no false entry, are skipped, and a pending one with no hosts leaves
        // isSatisfied false. It only checks and claims no slots.
        for (Map.Entry<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> mapEntry : map.entrySet()) {
            // 跳过已执行的数据中心
            ConcurrentMap<Boolean, ConcurrentMap<String, Integer>> booleanMap = mapEntry.getValue();
            if (booleanMap.get(false) == null) { continue; }
            boolean isSatisfied = false;
            for (Map.Entry<String, Integer> dsMap : mapEntry.getValue().get(false).entrySet()) {
                if (runningMap.get(dsMap.getKey()) >= maxQ) {
                    isSatisfied = false; break;
                }
                isSatisfied = true;
            }
            if (isSatisfied) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outcome of one data center's rebuild: status holds a RebuildResponseStatus code. dcName is
     * filled only on the error path, because success uses the two-argument constructor.
     */
    private static class RebuildResponse {

        private String status;
        private String msg;
        private String dcName;

        RebuildResponse(String status, String msg) {
            this.status = status;
            this.msg = msg;
        }

        RebuildResponse(String dcName, String status, String msg) {
            this.dcName = dcName;
            this.status = status;
            this.msg = msg;
        }

        public String getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

        public String getDcName() {
            return dcName;
        }

        public void setDcName(String dcName) {
            this.dcName = dcName;
        }
    }

    /**
     * Rebuild task for one data center, run on the rebuild executor. call restores the captured
     * request context, triggers the rebuild and reads its task id once. It then polls the status
     * until it leaves RUNNING or about an hour passes, and finally logs the output. Fields are
     * filled from the string map built by toTaskCollect.
     */
    private static class AfterDCPoll implements Callable<RebuildResponse> {

        private String tenantAlias;
        private String mserviceUrl;
        private String dcName;
        private String dcId;
        private String updateId;
        private String ver;
        private String isv;
        private String appGroup;
        private boolean allAppGray;
        private String taskId;
        private String accessToken;
        private RequestContext rc;
        private UpgradeLoggerHelper loggerHelper;

        AfterDCPoll(RequestContext rc, Map<String, String> info, UpgradeLoggerHelper loggerHelper) {
            init(info);
            this.loggerHelper = loggerHelper;
            this.rc = rc;
        }

        private void init(Map<String, String> info) {
            this.tenantAlias = info.get("tenantAlias");
            this.mserviceUrl = info.get("mserviceUrl");
            this.dcName = info.get("dcName");
            this.dcId = info.get("dcId");
            this.updateId = info.get("updateId");
            this.ver = info.get("ver");
            this.isv = info.get("isv");
            this.appGroup = info.get("appGroup");
            // A missing allAppGray is read as false, and any text other than true also gives
            // false.
            this.allAppGray = Boolean.parseBoolean(info.getOrDefault("allAppGray", "false"));
        }

        private void beforePoll() throws Exception {
            // The token fetched here is kept for every later log request. Exceptions from this
            // call or from afterDCUpgrade leave beforePoll and are not retried.
            String accessToken = MserviceApiUtil.getAccessToken(this.mserviceUrl, this.tenantAlias, this.dcId, false);
            String resp = MserviceApiUtil.afterDCUpgrade(tenantAlias, mserviceUrl, accessToken, updateId, ver, isv, appGroup, allAppGray);
            this.accessToken = accessToken;
            // taskId defaults to an empty string. If parsing the response fails, the error is
            // logged and polling proceeds with whatever taskId holds.
            this.taskId = "";
            String log = "";
            try {
                this.taskId = UpgradeUtil.parseBADCUpgradeTaskId(resp);
                log = MserviceApiUtil.getAfterDcUpgradeLog(
                        this.tenantAlias, this.mserviceUrl, accessToken, this.taskId, 0L
                );
                loggerHelper.info(String.format("数据中心 %s 正在重建，当前taskId %s 等待重建结果返回:%n%s", dcName, this.taskId, formatRespLog(log)));
            } catch (Exception e) {
                loggerHelper.error(String.format("获取重建任务id异常，调用返回结果resp -> %s, log -> %s \n%s", resp, log, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }

        private void afterPoll() throws Exception {
            String log = MserviceApiUtil.getAfterDcUpgradeLog(this.tenantAlias, this.mserviceUrl, this.accessToken, this.taskId, 0L);
            String s = formatRespLog(log);
            // Long logs are cut: text over 16383 characters keeps the first 10000 plus " ...", so
            // 20000 characters become 10004.
            if (s.length() > 16383) {
                s = s.substring(0,10000) + " ...";
            }
            loggerHelper.info(String.format("数据中心 %s 重建结果:%n%s%n", this.dcName, s));
            // Pauses 2 s after logging the result before call returns.
            Thread.sleep(2000);
        }

        /**
         *
         * @return poll completed
         * @throws Exception exception
         */
        private boolean doPoll() throws Exception {
            String resp = "";
            // 最多尝试5次，异常时sleep 5秒后重试。
            for (int i = 0; i < 5; i++) {
                try {
                    resp = MserviceApiUtil.getAfterDcUpgradeLog(
                            this.tenantAlias, this.mserviceUrl, this.accessToken, this.taskId, 0L
                    );
                    JSONObject respObj = JSON.parseObject(resp);
                    // A response whose success is false moves on to the next try at once, without
                    // the 5 s pause. A missing success field makes unboxing throw and takes the
                    // paused retry path.
                    if (!respObj.getBoolean("success")) {
                        continue;
                    }
                    String data = respObj.getString("data");
                    int status = parseDataStatus(data);
                    // Only RUNNING keeps polling; any other status, FAILED included, ends polling
                    // as completed. The enum code "2" is parsed to an Integer so that it can equal
                    // the boxed status.
                    if (Integer.valueOf(RebuildResponseStatus.RUNNING.getCode()).equals(status)) {
                        return false;
                    }
                    return true;

                } catch (Exception e) {
                    loggerHelper.error(String.format("数据中心 %s 轮询异常 :%n%s%nexception:%s", this.dcName, resp, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    // The fifth exception is rethrown to call, while five unsuccessful responses
                    // without exceptions return false instead.
                    if (i == 4) {
                        throw e;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            return false;
        }

        /**
         * A data object without status makes unboxing throw, which doPoll handles as a failed try.
         */
        private int parseDataStatus(String data) {
            JSONObject dataObj = JSON.parseObject(data);
            return dataObj.getInteger("status");
        }

        /**
         * Returns data.logs for a successful response. Otherwise it returns the raw text, which
         * also comes back when parsing fails.
         */
        private String formatRespLog(String resp) {
            try {
                JSONObject jsonObject = MserviceApiUtil.getJsonObject(resp);
                if (!jsonObject.getBoolean("success")) {
                    return resp;
                }
                JSONObject data = jsonObject.getJSONObject("data");
                return data.getString("logs");
            } catch (Exception e) {
                loggerHelper.error(String.format("解析返回结果异常，返回内容[%s] \n%s", resp, ExceptionUtils.getExceptionStackTraceMessage(e)));
                return resp;
            }
        }

        @Override
        public RebuildResponse call() {
            // Restores the request context captured in afterDCUpgrade before any service call is
            // made.
            RequestContextCreator.restoreForThreadPool(rc);

            int maxRetryTimes = 120; // 最大等待约1小时
            SecureRandom random = new SecureRandom();
            int count = 0;
            boolean completed = false;
            try {
                beforePoll(); // 不可重试
                while (count < maxRetryTimes) {
                    count++;
                    if (doPoll()) { // 可重试
                        completed = true;
                        break;
                    }
                    // Each pause is 25000 ms plus a random 0–4999 ms, so 120 polls wait between
                    // 3000 s and just under 3600 s, not counting doPoll's own retries.
                    Thread.sleep(25000 + random.nextInt(5000));
                }
                if (!completed) {
                    // The timeout is raised as an exception so that the catch below turns it into
                    // an ERROR response carrying this data center's name.
                    throw new InterruptedException("获取重建状态失败，超过最大等待时间1小时。");
                }
                afterPoll(); // 不重试
            } catch (Exception e) {
                LOGGER.error("元数据重建异常： 数据中心 {}", dcName, e);
                loggerHelper.error(String.format("元数据重建异常： 数据中心 %s \n%s", dcName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                return new RebuildResponse(dcName, RebuildResponseStatus.ERROR.getCode(), ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            // Reached when polling ended on a non-RUNNING status and afterPoll completed without
            // an exception.
            return new RebuildResponse(RebuildResponseStatus.SUCCESS.getCode(), "success");
        }
    }

    /**
     * Builds one map per data center entry in the patch, with all values as strings; the service
     * URL is looked up once for the environment. updateId and allAppGray are stringified here and
     * parsed back in AfterDCPoll.init.
     */
    private List<Map<String, String>> toTaskCollect(long envId, long updateId,
                                                    PatchInfo patchInfo,
                                                    UpgradeParam upgradeParam) {
        List<Map<String, String>> res = new LinkedList<>();
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);

        for (Map<String, Object> dcDMs : patchInfo.getDms()) {
            DataCenter dc = (DataCenter) dcDMs.get("datacenter");
            String centerId = String.valueOf(dc.getCenterId());
            String tenantAlias = TenantService.getTenantNumByTenantId(dc.getTenantId());
            Map<String, String> info = new HashMap<>();
            info.put("tenantAlias", tenantAlias);
            info.put("mserviceUrl", mserviceUrl);
            info.put("dcName", dc.getDcName());
            info.put("dcId", centerId);
            info.put("updateId", String.valueOf(updateId));
            info.put("ver", patchInfo.getVer());
            info.put("isv", patchInfo.getIsv());
            info.put("envId", String.valueOf(envId));
            info.put("appGroup", upgradeParam.getAppGroup());
            info.put("allAppGray", String.valueOf(upgradeParam.isAllAppGray()));
            res.add(info);
        }
        return res;
    }

    /**
     * 数据中心全部升级之后执行重建
     * @param upgradeParam 升级参数
     * @param patchInfo 补丁xml信息对象
     */
    public boolean afterDCUpgrade(UpgradeParam upgradeParam, PatchInfo patchInfo, long updateId, long envId) {
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.AFTER_DC_UPDATE);
        // Captured on the calling thread and shared by all tasks, each of which restores it in its
        // pool thread.
        final RequestContext rc = RequestContextCreator.createForThreadPool();
        int parallelSize = EnvironmentService.getRebuildParallelSize(envId);
        List<RebuildResponse> responses = new LinkedList<>();
        List<Map<String, String>> tasks = toTaskCollect(envId, updateId, patchInfo, upgradeParam);
        // Parallelism comes from the environment's rebuild setting, and the completion service
        // hands results back in finishing order.
        ExecutorService executor = ExecutorFactory.getRebuildExecutor(updateId, parallelSize);
        CompletionService<RebuildResponse> completionService = new ExecutorCompletionService<>(executor);
        tasks.forEach(info -> completionService.submit(new AfterDCPoll(rc, info, loggerHelper)));

        // Takes one result per submitted task, blocking until the next one finishes. A task whose
        // result cannot be taken adds no response and is not counted as a failure below. With no
        // data centers, nothing is submitted and the result is true.
        for (int i = 0; i < tasks.size(); i++) {
            try {
                // 阻塞当前线程，直到任务执行完成
                Future<RebuildResponse> future = completionService.take();
                RebuildResponse rebuildResponse = future.get();
                responses.add(rebuildResponse);
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("get rebuild task error, {}", e.getMessage());
            }
        }
        // All tasks have been taken by now, so shutdown only stops the executor from accepting
        // more.
        executor.shutdown();
        // 返回是否都重建成功
        return resolveRebuildResponse(responses, loggerHelper);
    }

    /**
     * Any status other than SUCCESS fails the whole rebuild, and the failed names are logged
     * together. An empty list counts as success.
     */
    private boolean resolveRebuildResponse(List<RebuildResponse> responses, UpgradeLoggerHelper loggerHelper) {
        boolean success = true;
        List<String> failedDC = new ArrayList<>();
        for (RebuildResponse response : responses) {
            if (!RebuildResponseStatus.SUCCESS.getCode().equals(response.getStatus())) {
                success = false;
                failedDC.add(response.getDcName());
            }
        }
        if (failedDC.isEmpty()) {
            loggerHelper.info("所有数据中心重建成功。");
        } else {
            loggerHelper.info(String.format("数据中心%s重建失败。", failedDC.toString()));
        }
        return success;
    }

    /**
     * Codes are strings. A RebuildResponse status is compared with the SUCCESS code as text, while
     * RUNNING's code is parsed to a number to compare with the service's numeric status.
     */
    private enum RebuildResponseStatus {
        FAILED("0", "执行失败"),
        SUCCESS("1", "执行成功"),
        RUNNING("2", "执行中"),
        ERROR("500", "解析状态异常"),
        ;
        private String code;
        private String desc;

        RebuildResponseStatus(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public String getCode() {
            return code;
        }
    }

}
