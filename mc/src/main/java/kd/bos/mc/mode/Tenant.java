/*
 * Snapshot of a tenant record read from a DynamicObject in the constructor, holding its id, bill
 * number, cluster, signature, license source and joinimprovement flag.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.license.LicenseSource;

/**
 * 租户(mc_tenants)
 */
public class Tenant {

    private final long id;
    private final String billNo;
    /**
     * Holds the referenced DynamicObject itself rather than a copy, and is null when the tenant
     * has no cluster; LicenseUpdater checks for that null before reading its id.
     */
    private final DynamicObject cluster;
    private final String signature;
    private final LicenseSource licenseSource;
    private final boolean joinImprovement;

    public Tenant(DynamicObject tenant) {
        this.id = tenant.getLong("id");
        this.billNo = tenant.getString("billno");
        this.cluster = tenant.getDynamicObject("cluster");
        this.signature = tenant.getString("signature");
        // Going through LicenseSource.of means a missing or unknown code becomes PRIVATE, so this
        // field is never null.
        this.licenseSource = LicenseSource.of(tenant.getString("licensesource"));
        this.joinImprovement = tenant.getBoolean("joinimprovement");
    }

    public long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public DynamicObject getCluster() {
        return cluster;
    }

    public String getSignature() {
        return signature;
    }

    public LicenseSource getLicenseSource() {
        return licenseSource;
    }

    public boolean isJoinImprovement() {
        return joinImprovement;
    }
}
