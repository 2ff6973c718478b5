package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 租户(mc_tenants)
 */
public class Tenant {

    private final long id;
    private final String billNo;
    private final DynamicObject cluster;

    public Tenant(DynamicObject tenant) {
        this.id = tenant.getLong("id");
        this.billNo = tenant.getString("billno");
        this.cluster = tenant.getDynamicObject("cluster");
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
}
