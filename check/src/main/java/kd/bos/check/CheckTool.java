/*
 * Scans two jar directories in two phases on one shared pool: first every third-party jar found
 * under trdPath is indexed into a map from fully qualified class name to jar name, then every
 * custom jar under rootPath is checked against that map by ReportService.parseJar, giving one
 * SingleReport per jar. The index must be complete before the second phase starts, which the
 * blocking get() between the phases ensures. At the end a summary is logged, grouping jars as
 * passed, not passed or failed, followed by reference and failure details.
 */
package kd.bos.check;

import com.google.common.collect.Lists;
import com.strobel.assembler.metadata.JarTypeLoader;
import com.strobel.assembler.metadata.MetadataSystem;
import com.strobel.assembler.metadata.TypeReference;
import com.strobel.core.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.LongAdder;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import kd.bos.check.core.JarEntryFilter;
import kd.bos.check.core.JarUtils;
import kd.bos.check.core.ReportService;
import kd.bos.check.core.SingleReport;
import kd.bos.check.core.TypeLoader;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckTool {
    private static final Logger log = LoggerFactory.getLogger(CheckTool.class);

    /**
     * Static, so every call to check runs its partitions on this same pool.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("dependencyCheckThreadPool", 5, 10);

    /**
     *
     * @param trdPath 第三方包路径
     * @param rootPath 二开包根路径
     */
    public static List<SingleReport> check(String trdPath, String rootPath, List<String> baseWhiteList, List<String> checkWhiteList) throws Exception {
        // Used only as a divisor to size partitions, not as a task count: 12 jars give partitions
        // of 12/5 = 2, so six tasks, while 3 jars give 3/5 = 0, which is raised to 1 below, so
        // three tasks.
        int coreThreadSize = 5;

        long totalStart = System.currentTimeMillis();

        //加载所有第三方包的文件
        List<File> trdFiles = new ArrayList<>();
        // baseWhiteList is passed through to JarUtils, which fills trdFiles in place.
        JarUtils.loadJarFiles(trdPath, baseWhiteList, trdFiles);
        //获得分片的大小
        int partitionSize = trdFiles.size()/coreThreadSize;
        log.info("读取第三方包数量为: {}", trdFiles.size());
        //将第三方包列表进行多线程的处理
        List<List<File>> trdPartitionList = Lists.partition(trdFiles, partitionSize == 0 ? 1: partitionSize);
        log.info("load trd jars amount: {} run time: {} ms", trdFiles.size(), (System.currentTimeMillis() - totalStart));
        //先加载第三方包
        Map<String, String> trdMap = new ConcurrentHashMap<>();
        long start = System.currentTimeMillis();
        // One task per partition; allOf completes only once every task has finished.
        CompletableFuture<Void> trdCompletableFuture = CompletableFuture.allOf(trdPartitionList.stream().map((jarFiles) -> CompletableFuture.runAsync(() -> {
            if (CollectionUtils.isEmpty(jarFiles)) {
                return;
            }
            try {
                log.info("{} check trd jars amount: {}", Thread.currentThread().getName(), jarFiles.size());
                for (File jar : jarFiles) {
                    parseTrdJar(new JarFile(jar), trdMap);
                }
            } catch (IOException e) {
                log.warn("load trd jar resouce error: {}", e.getMessage(), e);
                // Rethrown unchecked because runAsync takes a Runnable; the failure reaches the
                // caller through get() below, wrapped in an ExecutionException, and the jars left
                // in that partition are not indexed.
                throw new RuntimeException("load trd jar resouce error:" + e);
            }
        }, executorService)).toArray(CompletableFuture[]::new));
        // Blocks until all third-party partitions finish, so the index is complete before any
        // custom jar is checked against it.
        trdCompletableFuture.get();
        log.info("check trd jar dependency run time: {} ms", (System.currentTimeMillis() - start));

        // An empty index is an error whether the directory held no jars or none of their classes
        // could be indexed.
        if(trdMap.size() == 0) {
            throw new IOException("第三方包目录无jar包,请确认");
        }


        start = System.currentTimeMillis();
        List<File> cusFiles = new ArrayList<>();
        JarUtils.loadJarFiles(rootPath, checkWhiteList, cusFiles);
        // Synchronized because tasks add reports concurrently; the order follows completion, not
        // the file list.
        List<SingleReport> reports = Collections.synchronizedList(new ArrayList<>());
        //获得分片的大小
        partitionSize = cusFiles.size()/coreThreadSize;
        log.info("读取二开方包数量为: {}", cusFiles.size());
        List<List<File>> cusPartitionList = Lists.partition(cusFiles, partitionSize == 0 ? 1: partitionSize);
        log.info("load cus jar run time: {} ms", (System.currentTimeMillis() - start));
        // Counts handled custom jars across all tasks for the progress log; it also advances for
        // jars whose scan threw.
        LongAdder longAdder = new LongAdder();
        CompletableFuture<Void> cusCompletableFuture = CompletableFuture.allOf(cusPartitionList.stream().map((curJarFiles) -> CompletableFuture.runAsync(() -> {
            if (CollectionUtils.isEmpty(curJarFiles)) {
                return;
            }
            log.info("{} check cus jars amount: {}", Thread.currentThread().getName(), curJarFiles.size());
            for(File curJarFile: curJarFiles) {
                try {
                    // An IOException skips only this jar: it is logged, no report is added and the
                    // remaining jars still run, so the returned list can be shorter than cusFiles.
                    reports.add(ReportService.parseJar(curJarFile, trdMap));
                } catch (IOException e) {
                    log.error("check cus jar error: {}", e.getMessage(), e);
                } finally {
                    longAdder.increment();
                    log.info("二开包扫描进度: {}/{}",longAdder.sum() ,cusFiles.size());
                }
            }
        }, executorService)).toArray(CompletableFuture[]::new));
        // Blocks until every custom jar has been handled; unchecked exceptions from parseJar
        // surface here as an ExecutionException.
        cusCompletableFuture.get();

        log.info("check cus jar dependency run time: {} ms", (System.currentTimeMillis() - start));
        log.info("check jar dependency run time: {} ms, check report info: {}", (System.currentTimeMillis() - totalStart), recordString(reports));
        return reports;
    }


    /**
     * 解析依赖类,第三方包中的类的类路径
     */
    private static void parseTrdJar(JarFile jar, Map<String, String> classToJarMap){
        /**
         * 解析jar包中的所有entry
         */
        try {
            // A fresh loader and lookup system are built for every jar, and this jar's own loader
            // is the one registered below, so no loader state is shared between jars or tasks.
            TypeLoader typeLoader = new TypeLoader();
            MetadataSystem metadataSystem = new MetadataSystem(typeLoader);
            JarTypeLoader loader = new JarTypeLoader(jar);
            JarEntryFilter jarEntryFilter = new JarEntryFilter(jar);
            List<String> jarEntrys = jarEntryFilter.getAllEntriesFromJar();
            try {
                typeLoader.getTypeLoaders().add(loader);
            }
            catch (Exception ex){
                // If registering the loader fails the jar adds nothing to the map; the finally
                // block still closes it.
                return;
            }
            for(String entryName: jarEntrys){
                // Only class files outside META-INF are indexed, and module-info is skipped below
                // as well.
                if(entryName.endsWith(".class") && !entryName.startsWith("META-INF")) {
                    String internalName = StringUtilities.removeRight(entryName, ".class");
                    if (internalName.endsWith("module-info")) {
                        continue;
                    }
                    try {
                        TypeReference type = metadataSystem.lookupType(internalName);
                        // Keyed by the full name the lookup system reports; jar.getName() is the
                        // path the JarFile was opened with, and when another jar already holds the
                        // class the value becomes e.g. "a.jar##b.jar".
                        classToJarMap.merge(type.getFullName(), jar.getName(), (exist, name) -> exist + "##" + name);
                    }catch (Exception ex){
                        log.error("load trd jar [{}] resouce error: {}", jar.getName(), internalName);
                        ex.printStackTrace();
                        // One class that fails to load is logged and skipped; the rest of the jar
                        // is still indexed.
                        continue;
                    }
                }
            }
        } finally {
            try {
                // Closed only after all lookups, since the registered loader reads its entries
                // from this same JarFile.
                jar.close();
            } catch (IOException e) {
                log.error("close trd jar [{}] resource error: {}", jar.getName(), e.getMessage(), e);
            }
        }
    }

    private static String recordString(List<SingleReport> reports) {
        // Any result other than 0 counts as passed; a SingleReport holds 0 until pass() is called.
        List<SingleReport> innocentReports = reports.stream().filter(report -> report.result() != 0).collect(Collectors.toList());
        List<SingleReport> notPassReports = reports.stream().filter(report -> report.result() == 0).collect(Collectors.toList());
        // This grouping is independent of the other two: a jar with failed entries also appears
        // among the passed or not-passed ones.
        List<SingleReport> failedReports = reports.stream().filter(report -> CollectionUtils.isNotEmpty(report.getFailedClass())).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("\n");
        if(failedReports.size() > 0) {
            sb.append("扫描失败: ").append(failedReports.size()).append("\n");
            failedReports.forEach(r -> sb.append(r.getName()).append("\n"));
        }
        if(innocentReports.size() > 0) {
            sb.append("扫描通过: ").append(innocentReports.size()).append("\n");
            innocentReports.forEach(r -> sb.append(r.getName()).append("\n"));
        }
        if(notPassReports.size() > 0) {
            sb.append("扫描未通过: ").append(notPassReports.size()).append("\n");
            notPassReports.forEach(r -> sb.append(r.getName()).append("\n"));
        }
        // Lists every report, passed ones too, but a passed report has no referenced classes and
        // so shows only its name.
        sb.append("引用详情========================================================================\n");
        for(SingleReport singleReport: reports){
            sb.append(singleReport.getName()).append("\n");
            singleReport.getRefClassInfos().forEach((className, refClassInfo) -> {
                sb.append("    at ").append(className).append("\n");
                // Each block shows the custom class, then each third-party jar it uses, then the
                // names imported from that jar, one indent level deeper each time.
                refClassInfo.refJarInfos.forEach((k, v) -> {
                    sb.append("        ").append(k).append(" \n");
                    v.forEach((s) -> sb.append("            ").append(s).append("\n"));
                } );
            });
        }
        sb.append("失败详情========================================================================\n");
        for(SingleReport singleReport: failedReports){
            sb.append(singleReport.getName()).append("\n");
            singleReport.getFailedClass().forEach((className) -> sb.append("    at ").append(className).append("\n"));
        }
        return sb.toString();
    }
}
