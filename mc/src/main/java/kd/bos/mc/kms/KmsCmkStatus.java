/*
 * Maps each master key status to the code string stored for it, read back through getStatus.
 */
package kd.bos.mc.kms;

/**
 * 主密钥状态
 */
public enum KmsCmkStatus {

    ENABLED("1");

    private final String status;

    KmsCmkStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
