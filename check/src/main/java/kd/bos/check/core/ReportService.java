/*
 * Checks one custom jar against the third-party class index and builds its SingleReport. Scan
 * results are cached by the SHA-256 of the jar's bytes, so an unchanged jar is not scanned again
 * while its entries live; otherwise scanjar walks every class entry and collects references plus
 * per-entry failures. The report keeps only references whose import is a key of the index and is
 * marked not passed if any remain.
 */
package kd.bos.check.core;

import com.strobel.assembler.metadata.JarTypeLoader;
import com.strobel.assembler.metadata.MetadataSystem;
import com.strobel.assembler.metadata.TypeReference;
import com.strobel.core.StringUtilities;
import com.strobel.decompiler.DecompilationOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarFile;

import kd.bos.check.cache.DependencyCacheMrg;
import kd.bos.check.conf.DecompilerConfig;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportService.class);

    public static SingleReport parseJar(File jar, Map<String, String> trdMap) throws IOException {
        // If the file cannot be read the hash is null, and the cache keys built from it become the
        // prefix followed by the text "null".
        String sha256 = getsha256Hex(jar);
        Map<String, String> referencesToClass = new HashMap<>();
        List<String> failedList = new ArrayList<>();
        Map<String, String> scanDependency = DependencyCacheMrg.getScanDependency(sha256);
        List<String> scanFailed = DependencyCacheMrg.getScanFailed(sha256);

        // A scan runs only when neither result is cached; a jar that scanned with no references
        // and no failures stores nothing, so it is scanned again on every call.
        if(Objects.isNull(scanDependency) && Objects.isNull(scanFailed)) {
            scanjar(jar, referencesToClass, failedList);
            DependencyCacheMrg.setScanDependency(sha256, referencesToClass);
            DependencyCacheMrg.setScanFailed(sha256, failedList);
        }
        else {
            // When just one of the two is cached, the other is taken as empty rather than scanned.
            referencesToClass = Objects.isNull(scanDependency) ? new HashMap<>(): scanDependency;
            failedList = Objects.isNull(scanFailed) ? new ArrayList<>(): scanFailed;
        }

        SingleReport report = new SingleReport(jar.getName(), failedList);

        referencesToClass.forEach((importName, className) -> {
            // Only imports that resolve to an indexed third-party class are recorded. The jar name,
            // like the class name of an import used by several classes, may be names joined with "##".
            if (trdMap.containsKey(importName)) {
                for (String name : className.split("##")) {
                    report.record(name, trdMap.get(importName), importName);
                }
            }
        });

        // Failures do not affect the result: a jar whose classes all failed and that recorded no
        // matching references still passes.
        if( report.getRefClassInfos().size() > 0){
            report.notPass();
        }
        else{
            report.pass();
        }

        return report;
    }

    private static void scanjar(File jar, Map<String, String> referencesToClass, List<String> failedList) throws IOException {
        try(JarFile jfile = new JarFile(jar)) {
            JarEntryFilter jarEntryFilter = new JarEntryFilter(jfile);
            TypeLoader typeLoader = new TypeLoader();
            // The loader is registered before the lookup system is built on it, and the JarFile
            // stays open for the whole loop because that loader reads from it.
            typeLoader.getTypeLoaders().add(new JarTypeLoader(jfile));
            MetadataSystem metadataSystem = new MetadataSystem(typeLoader);
            DecompilationOptions decompilationOptions = new DecompilationOptions();
            decompilationOptions.setSettings(DecompilerConfig.getLoadedInstance().getDecompilerSettings());
            decompilationOptions.setFullDecompilation(true);
            // The scanner is handed referencesToClass, and it is the only step in this method that
            // can add to that map.
            ReferenceScan scan = new ReferenceScan(metadataSystem, referencesToClass);

            for (String entryName : jarEntryFilter.getAllEntriesFromJar()) {
                try {
                    // Unlike the third-party indexing, META-INF and module-info class entries are
                    // scanned here too.
                    if (entryName.endsWith(".class")) {
                        String internalName = StringUtilities.removeRight(entryName, ".class");
                        TypeReference type = metadataSystem.lookupType(internalName);
                        scan.scan(type.resolve(), decompilationOptions);
                    }
                } catch (Exception ex) {
                    log.warn("check cus jar [{}] dependency error: {}", jar.getName() + "#" + entryName, ex.getMessage(), ex);
                    // A failing entry is recorded as its entry name followed by " errorMsg:" and
                    // the exception message, and the loop moves on to the next entry.
                    failedList.add(entryName + " errorMsg:" + ex.getMessage());
                }
            }
        }
    }

    private static String getsha256Hex(File file) {
        String sha256Hes = null;
        try( FileInputStream inputStream = new FileInputStream(file)){
            sha256Hes =  DigestUtils.sha256Hex(inputStream);
        } catch (IOException e) {
            log.warn("get file SHA256 error: {}", e.getMessage(), e);
        }
        return sha256Hes;
    }
}
