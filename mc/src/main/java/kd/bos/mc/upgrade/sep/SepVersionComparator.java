/*
 * Checks, for each data center, whether the product versions it would have after a set of
 * sub-application patches is applied meet the minimum dependency versions those patches declare.
 * Each constructor collects the highest required version per dependency across all patches, each
 * data center's product versions, each patch's own product version, and the management service's
 * own version. checkMiniDependVersion merges the patch versions into every data center's versions,
 * keeping the higher one, and passes each merged map to doCompare, which lists the unmet
 * dependencies. dependInOne then folds those per-center results into one highest required version
 * per product.
 */
package kd.bos.mc.upgrade.sep;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.MCVersionUtils;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.VersionComparator;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.xml.seppkg.Dependencies;
import kd.bos.mc.xml.seppkg.Dependency;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 所有分（子）应用依赖版本比较器
 */
public class SepVersionComparator implements VersionComparator<Map<String, String>, Map<String, String>> {

    /**
     * Dependency name mapped to the highest version required by any patch; built once in the
     * constructor and read by doCompare.
     */
    private Map<String, String> sepMiniDependVersion;

    /**
     * Data center id mapped to that center's product name to installed version map.
     */
    private Map<Long, Map<String, String>> dcVersions;

    /**
     * Patch product name mapped to the version the patch brings; merged over each center's
     * versions before comparing.
     */
    private Map<String, String> patchVersions;

    /**
     * Read once at construction and used only when a patch depends on cosmic_mc.
     */
    private String mcVersion;

    public SepVersionComparator(List<KdpkgsV2> v2List, Map<Long, Map<String, String>> dcVersions) {
        this.sepMiniDependVersion = getSepMiniDependentVersion(v2List);
        this.dcVersions = dcVersions;
        this.patchVersions = mapPatchVersions(v2List);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    /**
     * Patch versions here are keyed by ProductInfo number, and this toMap has no merge function,
     * so a duplicate number throws IllegalStateException rather than UpdateException.
     */
    public SepVersionComparator(Map<String, ProductInfo> productInfoes, Map<Long, Map<String, String>> dcVersions) {
        this.sepMiniDependVersion = getSepMiniDependentVersion(productInfoes);
        this.dcVersions = dcVersions;
        this.patchVersions = mapPatchVersions(productInfoes);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    /**
     * 初始化
     */
    public SepVersionComparator(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
        init(v2List, dataCenters);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    private void init(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
        this.sepMiniDependVersion = getSepMiniDependentVersion(v2List);
        // Collectors.toMap without a merger throws IllegalStateException if two data centers share
        // a center id.
        this.dcVersions = mapDatacenterVersions(dataCenters);
        this.patchVersions = mapPatchVersions(v2List);
    }

    private Map<String, String> mapPatchVersions(List<KdpkgsV2> v2List) {
        // Two patches with the same product name abort construction through throwingMerger's
        // UpdateException.
        return v2List.stream().collect(Collectors.toMap(v -> v.getProduct().getName(), v -> v.getProduct().getVersion(), throwingMerger()));
    }

    private Map<String, String> mapPatchVersions(Map<String, ProductInfo> productInfoes) {
        return productInfoes.entrySet().stream().collect(Collectors.toMap(x -> x.getValue().getNumber(), x -> x.getValue().getVersion()));
    }


    private Map<Long, Map<String, String>> mapDatacenterVersions(List<DataCenter> dataCenters) {
        return dataCenters.stream().collect(Collectors.toMap(DataCenter::getCenterId, DataCenter::getVersions));
    }

    private Map<String, String> getSepMiniDependentVersion(List<KdpkgsV2> v2List) {
        Map<String, String> res = new HashMap<>();
        for (KdpkgsV2 kdpkgsV2 : v2List) {
            Dependencies dependencies = kdpkgsV2.getProduct().getDependencies();
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    private Map<String, String> getSepMiniDependentVersion(Map<String, ProductInfo> productInfoes) {
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, ProductInfo> entry : productInfoes.entrySet()) {
            ProductInfo productInfo = entry.getValue();
            Dependencies dependencies = productInfo.getDependencies();
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    /**
     * A patch with null or empty dependencies adds nothing. A name seen for the first time is
     * stored as is, and a later one replaces it only when Tools.compareVersion ranks the new
     * version above the stored one, so two patches requiring 1.0 and 2.0 of the same product leave
     * 2.0.
     */
    private void setSepMiniDependentVersion(Map<String, String> res, Dependencies dependencies) {
        if (Objects.isNull(dependencies)) {
            return;
        }
        Set<Dependency> dependencySet = dependencies.getDependencies();
        if (Objects.isNull(dependencySet) || dependencySet.isEmpty()) {
            return;
        }
        for (Dependency dependency : dependencySet) {

            String name = dependency.getName();
            String ver = dependency.getVer();
            String curVer = res.get(name);
            if (Objects.isNull(curVer)) {
                res.put(name, ver);
            } else {
                if (Tools.compareVersion(ver, curVer) > 0) {
                    res.put(name, ver);
                }
            }
        }

    }


    /**
     * Only data centers with at least one unmet dependency appear in the result, keyed by center
     * id; an empty map means every center passes.
     */
    public Map<Long, Map<String, String>> checkMiniDependVersion() {
        Map<Long, Map<String, String>> misMatchDC = new HashMap<>();
        Map<Long, Map<String, String>> mergeDCVersion = mergeVersions(this.dcVersions, this.patchVersions);
        for (Map.Entry<Long, Map<String, String>> entry : mergeDCVersion.entrySet()) {
            Map<String, String> map = doCompare(entry.getValue());
            if (!map.isEmpty()) {
                misMatchDC.put(entry.getKey(), map);
            }
        }
        return misMatchDC;
    }

    /**
     * @param mergeDCVersions 合并了分应用补丁的版本
     */
    @Override
    public Map<String, String> doCompare(Map<String, String> mergeDCVersions) {
        Map<String, String> misMatchVer = new HashMap<>();
        for (Map.Entry<String, String> entry : this.sepMiniDependVersion.entrySet()) {

            String prod = entry.getKey();
            String dependVer = entry.getValue();
            String dcVer = mergeDCVersions.get(prod);
            // The cosmic_mc requirement ignores any version the data center lists for it and is
            // checked only against mcVersion.
            if ("cosmic_mc".equals(prod)) {
                // 依赖管控平台时，比较管控服务自身的版本，而不是数据中心中的应用版本
                if (Tools.compareVersion(this.mcVersion, dependVer) < 0) {
                    misMatchVer.put(prod, dependVer);
                }
                continue;
            }
            // A dependency absent from the merged versions, or present with an empty version,
            // counts as unmet; the value reported is the required version, not the current one.
            if (StringUtils.isEmpty(dcVer) || Tools.compareVersion(dcVer, dependVer) < 0) {
                misMatchVer.put(prod, dependVer);
            }
        }
        return misMatchVer;

    }


    /**
     * 合并各数据中心版本与补丁版本，补丁版本较高时取补丁版本，
     * 补丁版本可以比数据中心版本低
     */
    private Map<Long, Map<String, String>> mergeVersions(Map<Long, Map<String, String>> dcVersions, Map<String, String> patchVersions) {
        Map<Long, Map<String, String>> res = new HashMap<>(dcVersions.size());
        for (Map.Entry<Long, Map<String, String>> entry : dcVersions.entrySet()) {
            res.put(entry.getKey(), mergeVersion(entry.getValue(), patchVersions));
        }
        return res;
    }

    /**
     * Works on a copy, so the caller's data center map stays unchanged. A patch version is taken
     * when the center lacks that product or when it ranks higher, so a center at 2.0 patched with
     * 1.5 keeps 2.0, while a center without the product takes 1.5.
     */
    private Map<String, String> mergeVersion(Map<String, String> dcVersions, Map<String, String> patchVersions) {
        Map<String, String> res = new HashMap<>(dcVersions);
        for (Map.Entry<String, String> entry : patchVersions.entrySet()) {
            String prodName = entry.getKey();
            String patchVer = entry.getValue();
            String dcVer = dcVersions.get(prodName);
            if (StringUtils.isEmpty(dcVer)) {
                res.put(prodName, patchVer);
            } else {
                if (Tools.compareVersion(patchVer, dcVer) > 0) {
                    res.put(prodName, patchVer);
                }
            }
        }
        return res;
    }


    /**
     * Takes the output of checkMiniDependVersion; a null or empty input returns an immutable empty
     * map. If one center needs X at 1.0 and another needs X at 2.0, the result holds X at 2.0.
     */
    public Map<String, String> dependInOne(Map<Long, Map<String, String>> dependVersion) {
        if (MapUtils.isEmpty(dependVersion)) {
            return Collections.emptyMap();
        }
        // 版本对比，取各数据中心中最高的依赖版本
        Map<String, String> depend = new HashMap<>(dependVersion.size());
        for (Map<String, String> value : dependVersion.values()) {
            for (Map.Entry<String, String> p : value.entrySet()) {
                String prodName = p.getKey();
                String prodVer = p.getValue();
                String dependVer = depend.get(prodName);

                if (kd.bos.dataentity.utils.StringUtils.isEmpty(dependVer) || Tools.compareVersion(prodVer, dependVer) > 0) {
                    depend.put(prodName, prodVer);
                }


            }
        }
        return depend;
    }

    /**
     * Used as the toMap merge function, which runs only on a key collision, so it fires exactly
     * when a product name repeats.
     */
    private static <T> BinaryOperator<T> throwingMerger() {
        return (u, v) -> {
            throw new UpdateException("存在重复的分应用补丁");
        };
    }


}
