/*
 * Holds shared constant values for the management-center code: flag strings, the upgrade timeout
 * and lock prefix, ids for its own tenant, data center and environment, database ids, date
 * patterns and small lookup maps. Every member is static and final, so callers read the values
 * directly. The three maps are built once at class load, each through an instance-initializer
 * block inside an anonymous HashMap subclass.
 */
package kd.bos.mc;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    public static final String FS = "FS";
    /**
     * Flags are kept as the strings "1" and "0" rather than booleans, so comparisons must use
     * string equality.
     */
    public static final String YES_VALUE = "1";
    public static final String NO_VALUE = "0";
    /**
     * The 80L literal makes the whole product a long; 80 * 60 * 1000 gives 4,800,000 milliseconds,
     * that is 80 minutes.
     */
    public static final long UPGRADE_DEFAULT_TIMEOUT = 80L * 60 * 1000;
    /**
     * 升级项目锁前缀
     */
    public static final String UPGRADE_LOCK_PREFIX = "bos/mc/upgrade-lock-";
    /**
     * MC管理中心版本号
     */
    public static final String MC_VERSION = "1.0";
    public static final String MC_SUPPORT_MAX_PATCH_PACKAGE_VERSION = "3.0";//最大支持补丁包版本
    public static final String MC_DEPEND_BOS_VERSION = "1.0";//依赖BOS版本

    /**
     * MC自身租户名称
     */
    public static final String MC_SELF_TENANT_NAME = "MC自身租户";
    /**
     * MC自身租户编号
     */
    public static final String MC_SELF_TENANT_NUMBER = "mc-self-tenant";

    /**
     * MC自身数据中心名称
     */
    public static final String MC_SELF_DATACENTER_NAME = "MC自身数据中心";
    /**
     * MC自身数据中心编号
     */
    public static final String MC_SELF_DATACENTER_NUMBER = "mc-self-dataCenter";
    /**
     * 自身管理的数据中心ID为0
     */
    public static final Long MC_SELF_DATACENTER_ID = 0L;

    /**
     * MC自身升级路径的特殊标识值
     */
    public static final String MC_SELF_UPGRADE_PATH = "mc-self-upgrade";
    /**
     * MC自身环境ID为0
     */
    public static final Long MC_SELF_ENV_ID = 0L;
    public static final String COSMIC_BOS_NUMBER = "cosmic_bos";
    public static final String COSMIC_BOS_NAME = "金蝶云苍穹平台";
    public static final String COSMIC_BIZ_NUMBER = "cosmic_biz";
    public static final String COSMIC_MC_NUMBER = "cosmic_mc";
    public static final String COSMIC_MC_NAME = "金蝶云苍穹管理中心";

    /**
     * 升级前是否需要解压DM包
     */
    public static final boolean IS_UNZIP_DM_BEFORE_UPGRADE = false;
    public static final String ZIP = "zip";
    public static final String RAR = "rar";
    /**
     * A fixed mask of six asterisks shown in place of a secret value.
     */
    public static final String CIPHER_TEXT = "******";//密文
    public static final String SYS_DB_ID = "sys";
    public static final String LOG_DB_ID = "log";
    public static final String META_DB_ID = "sys.meta";
    public static final String WINDOWS_SEPARATOR = "\\";
    public static final String EMPTY = "";
    public static final String ISV_DEFAULT = "kingdee";

    /**
     * Keys are locale codes in underscore form such as "en_US"; a lookup with any other locale,
     * including "zh_CN", returns null.
     */
    public static final Map<String, String> LANG_LIC_MAP = new HashMap<String, String>() {
        {
            put("en_US", "LANG_ENUS");
            put("zh_TW", "LANG_ZHTW");
        }
    };
    public static final String LIC_GRP_HA = "MSHA";
    public static final String UPGRADE_FOR_DM = "upgradeForDm";
    public static final String SOFTWARE_DEFAULT = "kingdee eas nextcloud V1.0";
    /**
     * These private product strings are reachable only as keys of SOFTWARE_MAP below;
     * SOFTWARE_DEFAULT and SOFTWARE_PASS map to the same display name.
     */
    private static final String SOFTWARE_PASS = "kingdee eas nextcloud paas V1.0";
    private static final String SOFTWARE_SASS = "kingdee eas nextcloud saas V1.0";
    private static final String SOFTWARE_GDF = "kingdee eas nextcloud gdf V1.0";
    private static final String SOFTWARE_AMDM = "kingdee eas nextcloud amdm V7.0";
    // 产品类型编号 -> 产品类型名称
    public static final Map<String, String> SOFTWARE_MAP = new HashMap<String, String>() {
        {
            put(SOFTWARE_DEFAULT, "金蝶云苍穹");
            put(SOFTWARE_PASS, "金蝶云苍穹");
            put(SOFTWARE_SASS, "金蝶云星瀚");
            put(SOFTWARE_GDF, "金蝶云天燕");
            put(SOFTWARE_AMDM, "金蝶Apusic主数据管理软件");
        }
    };
    /**
     * ISV授权申请（供应商名称）前缀
     */
    public static final String ISV_LIC_PREFIX = "ISV";
    /**
     * 开发环境授权申请（供应商名称）前缀
     */
    public static final String DEV_LIC_PREFIX = "DEV";
    public static final String SYSTEM_PROP_ARCHIVE = "mc.archive.config";
    public static final String SYSTEM_PROP_KMS = "mc.kms.config";
    public static final String SYSTEM_WHITE_IPS = "mc.api.address";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Maps a Boolean status to its display label; a null key returns null because no entry is
     * stored for it.
     */
    public static final Map<Boolean, String> STATUS_DESC = new HashMap<Boolean, String>() {
        {
            put(true, "启用");
            put(false, "禁用");
        }
    };
}
