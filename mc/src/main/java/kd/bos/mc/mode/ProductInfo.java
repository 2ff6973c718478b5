/*
 * Immutable record of one product in a patch, with number, name, version, display name, app group,
 * format version and its Dependencies, all set once through the constructor.
 */
package kd.bos.mc.mode;

import kd.bos.mc.xml.seppkg.Dependencies;

/**
 * 补丁中的产品信息
 */
public class ProductInfo {

    private final String number;
    private final String name;
    private final String version;
    private final String displayName;
    private final String appGroup;
    private final String formatVer;
    /**
     * Held by reference, so changes made to this Dependencies object elsewhere show through
     * getDependencies.
     */
    private final Dependencies dependencies;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public ProductInfo(String number, String name, String version, String displayName, String appGroup,
                       String formatVer, Dependencies dependencies) {
        this.number = number;
        this.name = name;
        this.version = version;
        this.displayName = displayName;
        this.appGroup = appGroup;
        this.formatVer = formatVer;
        this.dependencies = dependencies;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getFormatVer() {
        return formatVer;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }
}
