/*
 * Lists where a tenant's license comes from, each with the code stored in the tenant record, and
 * turns stored codes back into constants.
 */
package kd.bos.mc.license;

/**
 * 租户许可来源(mc_tenants.licensesource)：私有部署导入、公有云、ISV
 */
public enum LicenseSource {

    PRIVATE("0"), PUBLIC("1"), ISV("2");

    private final String value;

    LicenseSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isFromPublic() {
        return this == PUBLIC;
    }

    public boolean isFromIsv() {
        return this == ISV;
    }

    /**
     * 未设置或未知的来源按私有部署处理
     */
    public static LicenseSource of(String value) {
        // The match is exact and case-sensitive: of("2") gives ISV, while null or " 1" matches
        // nothing and falls through to PRIVATE, so the result is never null.
        for (LicenseSource source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        return PRIVATE;
    }
}
