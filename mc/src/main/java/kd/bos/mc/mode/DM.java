/*
 * Describes one DM package of a patch. The nested Builder writes straight into a single private
 * instance and the getters read it back. Apart from setLogId, no method changes a DM once it is
 * built. copy gives each caller independent instances of a shared list.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 补丁中需在数据中心执行的DM包
 */
public class DM implements Cloneable {
    private String isv;
    private String productNumber;
    private String productName;
    private String productVersion;
    private String ver;
    private String appIds;
    private String appName;
    private String secret;
    private String dmUrl;
    private String dmPath;
    private String name;
    private String language;
    private String displayName;
    private String releaseTime;
    private String stdDisplayName;
    private String formatVer;
    private String regionType;
    private String starryDisplayName;
    /**
     * Stays false unless the Builder's isForce is called with true.
     */
    private boolean force;
    /**
     * Null until setLogId is called; it is the only field writable outside the Builder.
     */
    private String logId;

    /**
     * Private, so instances are obtained only through create().build().
     */
    private DM() {
    }

    public static Builder create() {
        return new Builder();
    }

    /**
     * 逐个复制，各数据中心过滤、排序及记录日志id时互不影响
     */
    public static List<DM> copy(List<DM> dms) {
        // dms must not be null or contain null elements, otherwise size or clone throws
        // NullPointerException.
        List<DM> res = new ArrayList<>(dms.size());
        for (DM dm : dms) {
            try {
                // Object.clone makes a shallow copy, which is a full copy here because every field
                // is a String or a boolean.
                res.add((DM) dm.clone());
            } catch (CloneNotSupportedException e) {
                // DM implements Cloneable, so Object.clone does not throw this for DM itself.
                throw new IllegalStateException(e);
            }
        }
        return res;
    }

    public String getIsv() {
        return isv;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getVer() {
        return ver;
    }

    public String getAppIds() {
        return appIds;
    }

    public String getSecret() {
        return secret;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    public String getDmPath() {
        return dmPath;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public String getFormatVer() {
        return formatVer;
    }

    public String getRegionType() {
        return regionType;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    public boolean isForce() {
        return force;
    }

    public String getLogId() {
        return logId;
    }

    /**
     * Changes only this instance, which is why copies are taken before per-data-center log ids are
     * recorded.
     */
    public void setLogId(String logId) {
        this.logId = logId;
    }

    public static class Builder {

        /**
         * The one instance every setter mutates. build hands out this object, not a copy, so a
         * setter called after build changes the DM already returned, and a second build returns
         * the same object.
         */
        private final DM dm = new DM();

        public Builder isv(String isv) {
            dm.isv = isv;
            return this;
        }

        public Builder productNumber(String productNumber) {
            dm.productNumber = productNumber;
            return this;
        }

        public Builder productName(String productName) {
            dm.productName = productName;
            return this;
        }

        public Builder productVersion(String productVersion) {
            dm.productVersion = productVersion;
            return this;
        }

        public Builder ver(String ver) {
            dm.ver = ver;
            return this;
        }

        public Builder appIds(String appIds) {
            dm.appIds = appIds;
            return this;
        }

        public Builder appName(String appName) {
            dm.appName = appName;
            return this;
        }

        public Builder secret(String secret) {
            dm.secret = secret;
            return this;
        }

        public Builder dmUrl(String dmUrl) {
            dm.dmUrl = dmUrl;
            return this;
        }

        public Builder dmPath(String dmPath) {
            dm.dmPath = dmPath;
            return this;
        }

        public Builder name(String name) {
            dm.name = name;
            return this;
        }

        public Builder language(String language) {
            dm.language = language;
            return this;
        }

        public Builder displayName(String displayName) {
            dm.displayName = displayName;
            return this;
        }

        public Builder releaseTime(String releaseTime) {
            dm.releaseTime = releaseTime;
            return this;
        }

        public Builder stdDisplayName(String stdDisplayName) {
            dm.stdDisplayName = stdDisplayName;
            return this;
        }

        public Builder formatVer(String formatVer) {
            dm.formatVer = formatVer;
            return this;
        }

        public Builder regionType(String regionType) {
            dm.regionType = regionType;
            return this;
        }

        public Builder starryDisplayName(String starryDisplayName) {
            dm.starryDisplayName = starryDisplayName;
            return this;
        }

        /**
         * Sets the force flag despite the is prefix; omitting the call leaves force false.
         */
        public Builder isForce(boolean force) {
            dm.force = force;
            return this;
        }

        public DM build() {
            return dm;
        }
    }
}
