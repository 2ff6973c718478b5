/*
 * Execution states of a DM upgrade log row, exposed by constant name.
 */
package kd.bos.mc.upgrade;

/**
 * dm升级日志(mc_datacenter_update_log)的执行状态：等待升级、已就绪(已下发)
 */
public enum UpgradeState {
    WAITING,
    READY;

    public String getEnumName() {
        return name();
    }
}
