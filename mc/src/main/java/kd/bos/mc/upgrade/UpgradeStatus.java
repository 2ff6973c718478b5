/*
 * Lowercase status strings written to the status log. SUCCESS, WARNING and SKIP are the values
 * that UpgradeUtil.isAllSegSuccess accepts as a finished step.
 */
package kd.bos.mc.upgrade;

/**
 * 升级状态, 即状态日志中 stat 的取值
 */
public enum UpgradeStatus {
    UNKNOWN("unknown"),
    UPDATING("updating"),
    SUCCESS("success"),
    FAILED("failed"),
    WARNING("warning"),
    SKIP("skip");

    private final String status;

    UpgradeStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
