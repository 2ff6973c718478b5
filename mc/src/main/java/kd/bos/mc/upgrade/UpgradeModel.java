/*
 * Maps the stored integer code of an upgrade mode to its constant. getInstance falls back to ALL
 * for any unlisted code, so 5 yields ALL.
 */
package kd.bos.mc.upgrade;

/**
 * 升级模式: 全量升级、仅元数据升级、预置数据升级
 */
public enum UpgradeModel {
    ALL(0),
    META(1),
    PRE_INS_DATA(2);

    private final int intValue;

    UpgradeModel(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static UpgradeModel getInstance(int intValue) {
        for (UpgradeModel model : values()) {
            if (model.intValue == intValue) {
                return model;
            }
        }
        return ALL;
    }
}
