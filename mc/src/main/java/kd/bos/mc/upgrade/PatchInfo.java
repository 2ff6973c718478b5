/*
 * Mutable holder for a parsed patch, filled through setters by parsing code and read by the
 * upgrade steps. The dms list holds one map per data center whose dms value is a list of DM
 * batches, which is how PatchXmlUtil.parseDmAbsolutePath reads it. productInfo is keyed by product
 * code and is what UpgradeDataCenterThread uses to record versions after a data center upgrades
 * successfully. Apart from getDmVersion and getFirstProductInfo, the members only store and return
 * values.
 */
package kd.bos.mc.upgrade;

import java.util.List;
import java.util.Map;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveItem;

/**
 * 解析后的补丁信息
 * <p>
 * jarZips：发布到应用仓库的包；staticRs：静态资源{urls, filePaths, isWindows, remoteDir}，无时为null；
 * dms：各数据中心待执行的DM [{"datacenter": DataCenter, "dms": List&lt;List&lt;DM&gt;&gt;}]；productInfo：产品编码 -> 产品信息
 */
public class PatchInfo {

    private Environment environment;
    private List<Jar> jarZips;
    private Map<String, Object> staticRs;
    /**
     * Readers cast each map's dms value unchecked to List<List<DM>>, so it must hold that type.
     */
    private List<Map<String, Object>> dms;
    private List<DataCenter> dataCenters;
    /**
     * Looked up by DM product number; a DM whose product is not in the map gets no version record.
     */
    private Map<String, ProductInfo> productInfo;
    private List<RemoveItem> removeItems;
    private String ver;
    private String isv;
    private String appGroup;
    private String xmlPath;
    private boolean standard;
    private boolean sep;

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public List<Jar> getJarZips() {
        return jarZips;
    }

    public void setJarZips(List<Jar> jarZips) {
        this.jarZips = jarZips;
    }

    public Map<String, Object> getStaticRs() {
        return staticRs;
    }

    public void setStaticRs(Map<String, Object> staticRs) {
        this.staticRs = staticRs;
    }

    public List<Map<String, Object>> getDms() {
        return dms;
    }

    public void setDms(List<Map<String, Object>> dms) {
        this.dms = dms;
    }

    public List<DataCenter> getDataCenters() {
        return dataCenters;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public Map<String, ProductInfo> getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(Map<String, ProductInfo> productInfo) {
        this.productInfo = productInfo;
    }

    public List<RemoveItem> getRemoveItems() {
        return removeItems;
    }

    public void setRemoveItems(List<RemoveItem> removeItems) {
        this.removeItems = removeItems;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    /**
     * 补丁中管理中心(cosmic_mc)的版本，补丁不含cosmic_mc时为null
     */
    public String getDmVersion() {
        // A null product map and a map without the management-center key both give null.
        ProductInfo mc = productInfo == null ? null : productInfo.get("cosmic_mc");
        return mc == null ? null : mc.getVersion();
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    /**
     * 第一个产品的信息，无产品时为null
     */
    public ProductInfo getFirstProductInfo() {
        // First means first in the map's iteration order, so the result is predictable only when
        // the map keeps insertion order.
        return productInfo == null || productInfo.isEmpty() ? null : productInfo.values().iterator().next();
    }

    /**
     * 是否补丁仓库中的标准补丁（非标准补丁记录描述文件目录xmlPath）
     */
    public boolean isStandard() {
        return standard;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    /**
     * 是否分应用（微服务）补丁
     */
    public boolean isSep() {
        return sep;
    }

    public void setSep(boolean sep) {
        this.sep = sep;
    }
}
