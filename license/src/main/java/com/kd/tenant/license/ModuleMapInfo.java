/*
 * Holds a module name, its UI full name and a default module name.
 */
package com.kd.tenant.license;

public class ModuleMapInfo {

    /**
     * 模块名
     */
    private String moduleName;

    /**
     * 模块界面全名
     */
    private String UIFullName;

    private String defModuleName;

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setUIName(String uiName) {
        this.UIFullName = uiName;
    }

    public String getUIName() {
        return UIFullName;
    }

    public String getDefModuleName() {
        return defModuleName;
    }

    public void setDefModuleName(String defModuleName) {
        this.defModuleName = defModuleName;
    }

    /**
     * Two entries are equal when moduleName and UIFullName match ignoring case; defModuleName
     * plays no part in equality.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ModuleMapInfo) {
            return (((ModuleMapInfo) object).moduleName).equalsIgnoreCase(moduleName)
                    && (((ModuleMapInfo) object).UIFullName).equalsIgnoreCase(UIFullName);
        }
        return false;
    }
}
