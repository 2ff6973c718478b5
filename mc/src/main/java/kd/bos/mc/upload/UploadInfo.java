/*
 * Mutable holder for the machines, paths and URLs an upload needs. The setters are
 * package-private, so only classes in this package, such as UploadFactory, fill it, while the
 * getters are public.
 */
package kd.bos.mc.upload;

import kd.bos.mc.mode.Machine;

/**
 * 上传信息：补丁仓库、应用仓库及静态资源所在机器与路径
 */
public class UploadInfo {

    private long clusterId;
    /**
     * True when the warehouse path is a Windows local path. UploadFactory then leaves patchMachine
     * null.
     */
    private boolean windows;
    /**
     * Derived, never set directly: it is true only when setNginxServer received a non-empty URL.
     */
    private boolean nginxServer;
    private String nginxServerUrl;
    private Machine patchMachine;
    private String patchWarehousePath;
    private String patchWarehouseUrl;
    /**
     * Directory for gray release descriptors, separate from patchWarehousePath.
     */
    private String grayWarehousePath;
    private Machine appStoreMachine;
    private String appstorePath;
    private String appStoreUrl;
    private Machine rsMachine;
    private String rsPath;

    public long getClusterId() {
        return clusterId;
    }

    void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public boolean isWindows() {
        return windows;
    }

    void setWindows(boolean windows) {
        this.windows = windows;
    }

    public boolean isNginxServer() {
        return nginxServer;
    }

    /**
     * Returns the URL string, not the flag. Use isNginxServer for the boolean.
     */
    public String getNginxServer() {
        return nginxServerUrl;
    }

    void setNginxServer(String nginxServerUrl) {
        this.nginxServerUrl = nginxServerUrl;
        // null or "" gives false, while any other string, even one of blanks, gives true.
        this.nginxServer = nginxServerUrl != null && !nginxServerUrl.isEmpty();
    }

    public Machine getPatchMachine() {
        return patchMachine;
    }

    void setPatchMachine(Machine patchMachine) {
        this.patchMachine = patchMachine;
    }

    public String getPatchWarehousePath() {
        return patchWarehousePath;
    }

    void setPatchWarehousePath(String patchWarehousePath) {
        this.patchWarehousePath = patchWarehousePath;
    }

    public String getPatchWarehouseUrl() {
        return patchWarehouseUrl;
    }

    void setPatchWarehouseUrl(String patchWarehouseUrl) {
        this.patchWarehouseUrl = patchWarehouseUrl;
    }

    public String getGrayWarehousePath() {
        return grayWarehousePath;
    }

    void setGrayWarehousePath(String grayWarehousePath) {
        this.grayWarehousePath = grayWarehousePath;
    }

    public Machine getAppStoreMachine() {
        return appStoreMachine;
    }

    void setAppStoreMachine(Machine appStoreMachine) {
        this.appStoreMachine = appStoreMachine;
    }

    public String getAppstorePath() {
        return appstorePath;
    }

    void setAppstorePath(String appstorePath) {
        this.appstorePath = appstorePath;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public Machine getRsMachine() {
        return rsMachine;
    }

    void setRsMachine(Machine rsMachine) {
        this.rsMachine = rsMachine;
    }

    public String getRsPath() {
        return rsPath;
    }

    void setRsPath(String rsPath) {
        this.rsPath = rsPath;
    }
}
