/*
 * String constants for the tenant entity: its entity name and field keys such as cluster, domain
 * name, time zone, signature, license data and creation and modification times. It also names two
 * row groups: "languageentry", whose fields are given as dotted paths, and "entryentity1", whose
 * rows hold a key and a value.
 */
package kd.bos.mc.entity;

public class TenantEntity {
    public static final String ENTITY_NAME = "mc_tenants";
    public static final String NAME = "name";
    /**
     * The tenant number is stored under the "billno" key, not "number".
     */
    public static final String NUMBER = "billno";
    public static final String ID = "id";
    public static final String CLUSTER = "cluster";
    public static final String DOMAIN_NAME = "domainname";
    public static final String TIMEZONE = "timezone";
    public static final String LANGUAGE = "language";
    public static final String SIGNATURE = "signature";
    public static final String PROD_INST_CODE = "prodinstcode";
    public static final String LANGUAGE_ENTRY = "languageentry";
    /**
     * Dotted paths address fields inside the languageentry rows, for example
     * "languageentry.isdefault" for a row's default flag.
     */
    public static final String LANGUAGE_ENTRY_LANG_NUMBER = "languageentry.langnumber";
    public static final String LANGUAGE_ENTRY_LANG_NAME = "languageentry.langname";
    public static final String LANGUAGE_ENTRY_LANG_ID = "languageentry.langid";
    public static final String LANGUAGE_ENTRY_DEFAULT = "languageentry.isdefault";
    public static final String LANGUAGE_ENTRY_SEQ = "languageentry.seq";
    public static final String LICENSE_NUM = "licensenum";
    public static final String DATA_CENTER_NUM = "datacenternum";
    public static final String EXP_DATA = "licenseexpire";
    public static final String CREATE_TIME = "createtime";
    public static final String SYNCHRONIZED = "synchronized";
    public static final String JOIN_IMPROVEMENT = "joinimprovement";
    public static final String NEW_LICENSE = "newlicense";
    public static final String LICENSE_SOURCE = "licensesource";
    public static final String MODIFY_TIME = "modifytime";
    /**
     * This collection uses "entryentity1", and its rows hold TENANT_CONF_KEY and
     * TENANT_CONF_VALUE.
     */
    public static final String TENANT_CONF_INFO = "entryentity1";
    public static final String TENANT_CONF_KEY = "key";
    public static final String TENANT_CONF_VALUE = "value";
}
