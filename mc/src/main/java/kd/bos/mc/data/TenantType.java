/*
 * Two tenant kinds, each holding a lowercase text value read through getValue.
 */
package kd.bos.mc.data;

/**
 * 租户类型(系统属性 tenant.type 以此值开头)
 */
public enum TenantType {

    PUBLIC("public"), PRIVATE("private");

    private final String value;

    TenantType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
