/*
 * Carries what one data-center upgrade run needs: environment and upgrade-record ids, the parsed
 * patch and flags fixed at construction, plus an upgrade model, app group and gray flags that can
 * be set later. UpgradeDataCenterThread reads the environment id for logging and the timeout, the
 * update id for status rows, the patch's product info to save versions, and the model and app
 * group when it builds deploy arguments.
 */
package kd.bos.mc.upgrade;

/**
 * 数据中心升级参数
 */
public class DCUpgradeParam {

    private final long envId;
    private final long updateId;
    private final PatchInfo patchInfo;
    private final boolean windows;
    private final boolean bigTable;
    /**
     * Not final, so a caller can change the model after construction; it selects the process code
     * and the category argument sent with each DM.
     */
    private UpgradeModel upgradeModel;
    private String appGroup;
    private boolean grayUpgrade;
    private boolean allAppGray;

    public DCUpgradeParam(long envId, long updateId, PatchInfo patchInfo, boolean windows, boolean bigTable, UpgradeModel upgradeModel) {
        this.envId = envId;
        this.updateId = updateId;
        this.patchInfo = patchInfo;
        this.windows = windows;
        this.bigTable = bigTable;
        this.upgradeModel = upgradeModel;
    }

    public long getEnvId() {
        return envId;
    }

    public long getUpdateId() {
        return updateId;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public boolean isWindows() {
        return windows;
    }

    public UpgradeModel getUpgradeModel() {
        return upgradeModel;
    }

    public void setUpgradeModel(UpgradeModel upgradeModel) {
        this.upgradeModel = upgradeModel;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public boolean isGrayUpgrade() {
        return grayUpgrade;
    }

    public void setGrayUpgrade(boolean grayUpgrade) {
        this.grayUpgrade = grayUpgrade;
    }

    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }
}
