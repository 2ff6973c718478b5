/*
 * String keys and codes used by the upgrade validation flow: request parameter names, validation
 * item codes, result and cache keys, detail entry and column keys, button keys and display colors.
 * It holds only constants and has no behavior.
 */
package kd.bos.mc.common.constant;

/**
 * 升级校验参数
 */
public class ValidateParamConst {

    /**
     * Names of the parameters an upgrade validation request carries, such as the cluster, the
     * patch path and type, the data center ids and the upgrade mode.
     */
    public static final String PARAM_CLUSTER_ID = "clusterId";
    public static final String PARAM_PATH = "path";
    public static final String PARAM_PATCH_TYPE = "patchType";
    public static final String PARAM_DC_IDS = "dcIds";
    public static final String PARAM_DC_ID_STR = "strDcId";
    public static final String PARAM_PRODUCT = "product";
    public static final String PARAM_EXECUTE_STEPS = "executeSteps";
    public static final String PARAM_RESTART_ENV = "restartEnv";
    public static final String PARAM_UPGRADE_MODE = "upgradeMode";

    /**
     * Codes of the single validation items; each value here equals the code of the
     * ValidateChildType constant with the matching name, so either can be used to look the item up
     * with ValidateChildType.get.
     */
    public static final String TYPE_ACCESS_TOKEN = "access_token";
    public static final String TYPE_UPGRADE_CONFIG = "upgrade_config";
    public static final String TYPE_UPGRADE_STEP = "upgrade_step";
    public static final String TYPE_APP_STOCK_CONFIG = "app_stock_config";
    public static final String TYPE_RS_STOCK_CONFIG = "rs_stock_config";
    public static final String TYPE_PATCH_CONTENT = "patch_content";
    public static final String TYPE_PATCH_PROFILE = "patch_profile";
    public static final String TYPE_VERSION_DEPEND = "version_depend";
    public static final String TYPE_MACHINE_PATCH = "machine_patch";
    public static final String TYPE_MACHINE_APPSTORE = "machine_appstore";
    public static final String TYPE_MACHINE_RS = "machine_rs";
    public static final String TYPE_COMPONENT_ZOOKEEPER_CONNECT = "component_zk_connect";
    public static final String TYPE_COMPONENT_REDIS_CONNECT = "component_redis_connect";
    public static final String TYPE_COMPONENT_MESSAGE_QUEUE_CONNECT = "component_mq_connect";
    public static final String TYPE_DATABASE_PROCEDURE = "database_procedure";
    public static final String TYPE_DEPENDENCY_THIRD_PARTY_PACKAGE = "dependency_third_party_package";
    /**
     * Keys under which a validation item's result state and result detail are stored.
     */
    public static final String RESULT_STATE = "result_state";
    public static final String RESULT_DETAIL = "result_detail";
    /**
     * Action name for an upgrade validation run.
     */
    public static final String ACTION_UPGRADE_VALIDATE = "UpgradeValidate";
    /**
     * Cache keys for the progress value, its description, whether validation has started, whether
     * it has finished, and the data to hand back once done.
     */
    public static final String CACHE_PROGRESS = "cache_progress";
    public static final String CACHE_PROGRESS_DESC = "cache_progress_desc";
    public static final String CACHE_IS_START = "cache_is_start";
    public static final String CACHE_IS_FINISHED = "cache_is_finished";
    public static final String CACHE_RETURN_DATA = "cache_return_data";
    /**
     * Key of the detail entry, followed by the keys of its fields: sequence, number, item, result,
     * description, solution, state and the results collection.
     */
    public static final String ENTRY_DETAIL = "detail";
    public static final String KEY_SEQ = "seq";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_ITEM = "item";
    public static final String KEY_RESULT = "result";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_SOLUTION = "solution";
    public static final String KEY_STATE = "state";
    public static final String KEY_RESULTS = "results";
    public static final String TREE_VIEW_TYPE = "type";
    /**
     * Keys of the buttons for going to the next step and for retrying validation.
     */
    public static final String BTN_NEXT = "next";
    public static final String BTN_RETRY = "retry";
    /**
     * Hex RGB color strings for showing success, failure and warning; success uses plain black.
     */
    public static final String COLOR_SUCCESS = "#000000";
    public static final String COLOR_FAIL = "#FB2323";
    public static final String COLOR_WARNING = "#FF991C";
}
