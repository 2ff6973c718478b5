/*
 * String constants for the upgrade status log entity: its entity name and keys for environment id,
 * number and name, status log, source and target versions, cost time, result, covered datacenters,
 * products and tenants, plus per-datacenter rows under "entryentity" with a datacenter id, start
 * and finish times and status.
 */
package kd.bos.mc.entity;

public class UpgradeStatusLogEntity {
    public static final String ENTITY_NAME = "mc_upgrade_status";
    public static final String ID = "id";
    public static final String ENV_ID = "envid";
    public static final String ENV_NUMBER = "envnumber";
    public static final String ENV_NAME = "envname";
    public static final String STATUS_LOG = "statuslog";
    public static final String CREATE_TIME = "createtime";
    public static final String SRC_VERSION = "srcversion";
    public static final String DES_VERSION = "desversion";
    public static final String COST_TIME = "costtime";
    public static final String RESULT = "result";
    public static final String UPDATE_ID = "updateid";
    public static final String DATA_CENTERS = "datacenters";
    public static final String PRODUCTS = "products";
    public static final String TENANTS = "tenants";
    public static final String TYPE = "type";
    /**
     * Key of the per-datacenter row collection; DC_ID and the time and status keys below name
     * fields of its rows.
     */
    public static final String DC_UPGRADE_ENTITY = "entryentity";
    public static final String DC_ID = "dcid";

    public static final String START_TIME = "starttime";

    public static final String FINISH_TIME = "finishtime";

    public static final String STATUS = "status";

    /**
     * These two values are camel-case, unlike the lowercase keys above.
     */
    public static final String DATACENTER_NAME = "datacenterName";

    public static final String TENANT_NAME = "tenantName";
}
