/*
 * Runs a data-center update inside a modal form as soon as its data is bound. getShowParameter
 * packs the action id and the DataCenter, as JSON, into custom parameters. afterBindData unpacks
 * them and, depending on the action, creates the missing databases, opens the tenant on the system
 * database through a fixed series of OpenTenant calls, marks the center synchronized, or resets
 * only the admin's phone and email. Each step appends to the log field, and any exception ends the
 * run with the form left open.
 */
package kd.bos.mc.tenant;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bas.tenant.actions.OpenTenant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 数据中心更新(表单 mc_datacenter_updater): 新建尚不存在的数据库(exeDataCenter)、同步数据中心(exeSynchronization,
 * 建库后在系统库上开通租户, 再标记为已同步)、同步管理员电话(exeOnlyAdminPhone)。执行日志写入 log, 进度写入 progress;
 * 成功后关闭并回调打开它的插件(回调标识为执行动作), 失败时保留日志。
 */
public class SyncDataCenterUpdater extends AbstractFormPlugin {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(SyncDataCenterUpdater.class);

    public static final String FORM_ID = "mc_datacenter_updater";
    private static final String EXE_DATA_CENTER = "exeDataCenter";
    private static final String EXE_SYNCHRONIZATION = "exeSynchronization";
    private static final String EXE_ONLY_ADMIN_PHONE = "exeOnlyAdminPhone";
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_DATA_CENTER = "dataCenter";

    /**
     * The action id also serves as the close-callback id, so the opening plugin can tell which
     * action finished. The DataCenter reaches the form as a JSON string and is rebuilt with the
     * same class in afterBindData.
     */
    public static FormShowParameter getShowParameter(String actionId, DataCenter dataCenter, IFormPlugin plugin) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID);
        fsp.setCaption(String.format("数据中心[%s]更新", dataCenter.getDcName()));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(PARAM_ACTION, actionId);
        fsp.setCustomParam(PARAM_DATA_CENTER, JSON.toJSONString(dataCenter));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return fsp;
    }

    @Override
    public void afterBindData(EventObject e) {
        String action = getView().getFormShowParameter().getCustomParam(PARAM_ACTION);
        String json = getView().getFormShowParameter().getCustomParam(PARAM_DATA_CENTER);
        DataCenter dc = JSON.parseObject(json, DataCenter.class);
        try {
            // Synchronization includes database creation, so the tenant is opened only after every
            // missing database exists.
            if (EXE_DATA_CENTER.equals(action) || EXE_SYNCHRONIZATION.equals(action)) {
                createDataBases(dc);
            }
            if (EXE_SYNCHRONIZATION.equals(action)) {
                openTenant(dc);
                // The center is marked synchronized only after every openTenant step succeeds; a
                // step that throws skips this.
                setSynchronized(dc);
            }
            // An action that matches none of the three names runs nothing, yet still reports
            // success and returns to the parent.
            if (EXE_ONLY_ADMIN_PHONE.equals(action)) {
                Map<String, String> params = getSysDbParams(dc);
                params.put("phone", dc.getAdminPhone());
                params.put("email", dc.getAdminEmail());
                exeStep("setSuperAdmin", OpenTenant.setSuperAdmin(params));
            }
            log(String.format("数据中心[%s]更新完成。", dc.getDcName()));
            getModel().setValue("progress", 100);
            Tools.addLog("mc_datacenter_entity", "数据中心更新", String.format("数据中心[%s]执行[%s]成功", dc.getDcName(), action));
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            log(String.format("执行失败：%s", ex.getMessage()));
            getView().showErrorNotification(String.format("数据中心[%s]更新失败：%s", dc.getDcName(), ex.getMessage()));
            Tools.addLog("mc_datacenter_entity", "数据中心更新", String.format("数据中心[%s]执行[%s]失败", dc.getDcName(), action));
            // Returning here skips returnDataToParent and close, so the form stays open with the
            // log for the user to read.
            return;
        }
        getView().returnDataToParent(action);
        getView().close();
    }

    private void createDataBases(DataCenter dc) throws Exception {
        List<DataBase> dbs = new ArrayList<>();
        for (DataBase db : dc.getDataBaseList()) {
            // Databases that already exist are skipped, so a rerun after a partial failure builds
            // only the rest.
            if (!db.isExist()) {
                dbs.add(db);
            }
        }
        if (dbs.isEmpty()) {
            log("所有分库已新建，无需建库。");
            return;
        }
        // DbExecHelper reports messages through log and percentages through the progress field.
        DbExecHelper.createDataBases(dbs, this::log, percent -> getModel().setValue("progress", percent));
    }

    /**
     * 在数据中心的系统库上开通租户: 系统参数、语言、根组织(租户名称)、管理员, 有云之家企业时导入其组织与人员
     */
    private void openTenant(DataCenter dc) throws Exception {
        Map<String, String> params = getSysDbParams(dc);
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(dc.getTenantId(), "mc_tenants");
        YzjCompany company = dc.getYzjCompany();
        boolean useYzj = Objects.nonNull(company) && StringUtils.isNotEmpty(company.getEid());
        List<String> numbers = new ArrayList<>();
        JSONArray languages = new JSONArray();
        for (DynamicObject lang : tenant.getDynamicObjectCollection("languageentry")) {
            JSONObject language = new JSONObject();
            language.put("ID", lang.getString("langid"));
            language.put("NUMBER", lang.getString("langnumber"));
            language.put("NAME", lang.getString("langname"));
            // isdefault becomes "1" or "0". The languages are also sent as a semicolon-joined list
            // of numbers, for example zh_CN and en_US give "zh_CN;en_US", alongside the full JSON
            // array.
            language.put("ISDEFAULT", lang.getBoolean("isdefault") ? "1" : "0");
            languages.add(language);
            numbers.add(lang.getString("langnumber"));
        }
        // Yzj is used only when a company with a non-empty eid is set; otherwise yzjurl is put as
        // null.
        params.put("isyzjenable", String.valueOf(useYzj));
        params.put("yzjurl", useYzj ? company.getYzjurl() : null);
        params.put("tenantmgrurl", CommonUtils.getMCDomainContextUrl());
        params.put("timezone", tenant.getString("timezone"));
        params.put("languagelist", String.join(";", numbers));
        params.put("languageList", languages.toJSONString());
        params.put("name", tenant.getString("name"));
        params.put("phone", dc.getAdminPhone());
        params.put("email", dc.getAdminEmail());
        // The steps run in this order, and exeStep throws on the first failure, so later steps
        // never run after an earlier one fails.
        exeStep("setSysParams", OpenTenant.setSysParams(params));
        exeStep("initLanguage", OpenTenant.initLanguage(params));
        exeStep("setRootOrg", OpenTenant.setRootOrg(params));
        exeStep("setSuperAdmin", OpenTenant.setSuperAdmin(params));
        if (useYzj) {
            // These keys are added after the admin step, so only the import call receives them.
            params.put("eid", company.getEid());
            params.put("key", company.getKeyFile());
            params.put("superUserPhone", dc.getAdminPhone());
            exeStep("importYzjData4TenantMgr", OpenTenant.importYzjData4TenantMgr(params));
        }
    }

    /**
     * 系统库(sys 写库)的连接参数
     */
    private Map<String, String> getSysDbParams(DataCenter dc) throws Exception {
        for (DataBase db : dc.getDataBaseList()) {
            // Skips archive, read-only and non-system databases. The first remaining database that
            // has a connection record supplies the parameters; a database without a connection
            // record is passed over.
            if (db.isArchiveDb() || Boolean.TRUE.equals(db.isReadOnly()) || !db.getIds().contains(Constants.SYS_DB_ID)) {
                continue;
            }
            DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
            if (Objects.nonNull(conn)) {
                return new SqlHelper(conn).getConnectionParams(db.getDbinstance());
            }
        }
        throw new Exception(String.format("数据中心未配置系统库[%s]的数据源", Constants.SYS_DB_ID));
    }

    /**
     * 开通步骤的结果(errorcode, description)写入日志, 失败时中止更新
     */
    private void exeStep(String step, String result) throws Exception {
        JSONObject rs = JSON.parseObject(result);
        log(String.format("%s：[%s]%s", step, rs.getString("errorcode"), rs.getString("description")));
        // getIntValue reads a missing errorcode as 0, so a result without an errorcode counts as
        // success. Any other value throws, with the description as the message.
        if (rs.getIntValue("errorcode") != 0) {
            throw new Exception(rs.getString("description"));
        }
    }

    private void setSynchronized(DataCenter dc) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(dc.getCenterId(), "mc_datacenter_entity");
        // A data center missing from the entity is left as it is, without an error.
        if (Objects.isNull(obj)) {
            return;
        }
        obj.set("hasynchronized", true);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private void log(String msg) {
        String old = (String) getModel().getValue("log");
        // Appends the message on a new line; the first message is stored without a leading
        // newline.
        getModel().setValue("log", old == null || old.isEmpty() ? msg : old + "\n" + msg);
    }
}
