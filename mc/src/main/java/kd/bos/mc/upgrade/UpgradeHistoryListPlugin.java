/*
 * Drives a list of upgrade records: it shows or hides the restart and rollback actions per user
 * and per row, limits the rows to the clusters passed in or to those the user may access, and
 * routes the detail, restart and rollback operations. A restart takes two passes. First,
 * afterDoOperation calls the one-argument restart, which checks the record's status log and asks
 * for confirmation. Then confirmCallBack reads the log again and calls the three-argument restart,
 * which builds a data-center-only UpgradeParam and runs it through FlowControl. Both passes take
 * the record from the list's focused row, so that row must stay on the same record between the
 * click and the answer.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

/**
 * @description: 升级历史列表
 */
public class UpgradeHistoryListPlugin extends AbstractListPlugin {
    private static final String OP_DETAIL = "detail";
    /**
     * OP_RESTART and OP_ROLLBACK are also used as the confirm callback ids, so afterDoOperation
     * and confirmCallBack both switch on these same strings.
     */
    private static final String OP_RESTART = "restart";
    private static final String OP_ROLLBACK = "rollback";
    /**
     * Key of the operation column whose items packageData shows or hides for each row.
     */
    private static final String OP_LIST = "op";

    private static final long TRY_LOCK_TIMEOUT = 5000L;
    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeHistoryListPlugin.class);

    /**
     * Guests, and normal users without the cluster-update permission, lose the restart and
     * rollback controls for the whole view; for other users packageData still decides for each
     * row.
     */
    public void afterCreateNewData(EventObject e) {
        if (UserUtils.isGuestUser()
                || (UserUtils.isNormalUser() && !PermissionServiceHelper.clusterUpdate())) {
            getView().setVisible(Boolean.FALSE, new String[] {OP_RESTART, OP_ROLLBACK});
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the operation column is changed here; every other cell keeps the formatting from
        // super.
        Object source = e.getSource();
        if (source instanceof ListOperationColumnDesc
                && StringUtils.equalsIgnoreCase(OP_LIST,
                        ((ListOperationColumnDesc)source).getKey())) {
            // The items are read by position: index 0 is restart and index 1 is rollback, so the
            // column must keep that order and have at least two items.
            List<OperationColItem> items = (List<OperationColItem>)e.getFormatValue();
            String result =
                    DynamicObjectUtils.getString(e.getRowData(), "result");
            boolean isShowRestart, isShowRollback;
            // Result "0" marks a failed record and is the only value that shows restart; "1" and
            // any other value hide both items, so this method never shows rollback.
            switch (result) {
                case "0":
                    // 失败
                    isShowRestart = true;
                    isShowRollback = false;
                    break;
                case "1":
                default:
                    isShowRestart = false;
                    isShowRollback = false;
                    break;
            }
            // 重新升级
            items.get(0).setVisible(isShowRestart);
            // 回滚
            items.get(1).setVisible(isShowRollback);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When the caller passes cluster ids in the envIds custom parameter, those ids alone limit
        // the rows, even for normal users.
        String envIds = (String)getView().getFormShowParameter().getCustomParam("envIds");
        if (StringUtils.isNotEmpty(envIds)) {
            List<Long> clusterIds = CommonUtils.getIds(envIds);
            QFilter filter = new QFilter("envid", "in", clusterIds);
            e.addCustomQFilter(filter);
        } else {
            // Without envIds, normal users see only the clusters in their cluster permission;
            // other user kinds get no extra filter and see every record.
            if (UserUtils.isNormalUser()) {
                List<Long> clusterIds = PermissionServiceHelper.getClusterPerm();
                QFilter filter = new QFilter("envid", "in", clusterIds);
                e.addCustomQFilter(filter);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        // Every list query for this view uses AdditionalListDataProvider instead of the default
        // provider.
        e.setListDataProvider(new AdditionalListDataProvider());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only operations of the Donothing type are routed here, and the record id comes from the
        // list's focused row, so the clicked row must be the focused one.
        if (e.getSource() instanceof Donothing) {
            BillList billList = this.getControl("billlistap");
            // 获取升级记录ID
            long updateId = (long)billList.getFocusRowPkId();
            // 操作标识：详情，重新升级，回滚
            String key = e.getOperateKey();
            // A key other than the three handled ones does nothing.
            switch (key) {
                case OP_DETAIL:
                    showLogDetail(updateId);
                    break;
                case OP_RESTART:
                    restart(updateId);
                    break;
                case OP_ROLLBACK:
                    rollback(updateId);
                    break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes, such as No or closing the box, ends here and nothing runs.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        BillList list = this.getControl("billlistap");
        // The record is the focused row checked in afterDoOperation. The status log is read again
        // so the restart works on the record's current state.
        Long updateId = (Long)list.getFocusRowPkId();
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        // 操作标识：重新升级，回滚
        String callBackId = e.getCallBackId();
        // Only the restart callback starts work; a confirmed rollback reaches this switch and
        // nothing further happens.
        switch (callBackId) {
            case OP_RESTART:
                restart(list, updateId, statusLog);
                break;
            case OP_ROLLBACK:
                break;
            default:
                break;
        }
    }

    /**
     * @param updateId 升级记录ID
     * @description: 展示升级过程
     * @return: void
     */
    private void showLogDetail(long updateId) {
        UpgradeUtil.showUpgradeProgress(this.getView(), updateId);
    }

    /**
     * Used after a restart to show the new status log that the upgrade flow returns, rather than
     * loading a log again by id.
     */
    private void showLogDetail(JSONObject statusLog) {
        UpgradeUtil.showUpgradeProgress(this.getView(), statusLog);
    }

    /**
     * 重新升级
     * @param updateId logid
     * @return void
     */
    private void restart(long updateId) {
        // The checks run in order, and the first one that fails shows a tip and stops: missing
        // record, cluster in gray upgrade, status not failed, no target version, no data-center
        // step, per-app patch, and no failed metadata. The confirm dialog opens with OP_RESTART as
        // its callback id only when every check passes.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            this.getView().showTipNotification(String.format("升级记录[%s]不存在", updateId));
            return;
        }
        // 灰度升级状态
        long envId = statusLog.getLong("envId");
        if (GrayAppUtils.enableGrayUpgrade(envId)) {
            this.getView().showTipNotification("当前集群为灰度升级状态，不可进行失败重新升级操作");
            return;
        }
        // 判断是否可重新升级，是否有可重新升级的记录
        if (!UpgradeStatus.FAILED.getStatus().equals(statusLog.getString("stat"))) {
            this.getView().showTipNotification(String.format("升级记录[%s]未处于失败状态，无需执行重新升级", updateId));
            return;
        }
        if (StringUtils.isEmpty(statusLog.getString("dstVersion"))) {
            this.getView()
                .showTipNotification(String.format("升级记录[%s]目标版本信息不存在，无法执行重新升级", updateId));
            return;
        }
        if (!UpdateService.hasDcUpdate(statusLog)) {
            this.getView()
                .showTipNotification(String.format("升级记录[%s]无数据中心升级相关步骤，无需执行重新升级", updateId));
            return;
        }
        // 分应用补丁不支持
        if (Objects.nonNull(statusLog.get("sep")) && statusLog.getBoolean("sep")) {
            this.getView().showTipNotification("分应用补丁升级暂不支持该操作");
            return;
        }
        // 获取升级失败的元数据名称
        List<String> failedDmNames = UpdateService.getFailedDmNames(updateId);
        // These names are used only to test for emptiness and to show the count; the confirmed
        // pass fetches them again, so the number actually upgraded can differ if the records
        // change in between.
        if (failedDmNames.isEmpty()) {
            this.getView().showTipNotification("该升级暂无失败的记录");
            return;
        }
        // 二次确认
        this.getView().showConfirm(
            String.format("该操作将重新升级 %s 个失败记录，确认执行？", failedDmNames.size()), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(OP_RESTART));
    }

    /**
     * 重新升级
     * @param billList 列表控件
     * @param updateId 升级记录ID
     * @param statusLog 升级记录
     * @return void
     */
    private void restart(BillList billList, Long updateId, JSONObject statusLog) {
        // The failed names are queried again after confirmation and are not carried over from the
        // first pass.
        List<String> failedDmNames = UpdateService.getFailedDmNames(updateId);
        // 显示加载遮罩
        this.getView().showLoading(new LocaleString("正在加载..."));
        // The loading mask is hidden in finally, so it is cleared on success, on error, and after
        // the return in catch.
        try {
            JSONObject newStatusLog = executeUpdate4Restart(updateId, statusLog, failedDmNames);
            // 展示升级结果
            billList.refreshData();
            showLogDetail(newStatusLog);
        } catch (Exception ex) {
            // Every exception lands here, including the validation messages thrown by
            // executeUpdate4Restart, and is shown as an error notification; in that case the list
            // is not refreshed.
            this.getView().showErrorNotification(ex.getMessage());
            return;
        } finally {
            // 隐藏加载遮罩
            this.getView().hideLoading();
        }
    }

    /**
     * 回滚
     * @param updateId 升级记录ID
     * @return void
     */
    private void rollback(long updateId) {
        // The rollback checks are, in order: the record exists, it has a target version, and it is
        // not itself a rollback record; only then does the confirmation open with OP_ROLLBACK.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            this.getView().showTipNotification(String.format("升级记录[%s]不存在", updateId));
            return;
        }
        // 判断是否可回滚
        if (StringUtils.isEmpty(statusLog.getString("dstVersion"))) {
            this.getView()
                .showTipNotification(String.format("升级记录[%s]目标版本信息不存在，无法执行回滚", updateId));
            return;
        }
        Boolean hasRollback = statusLog.getBoolean("hasRollback");
        if (hasRollback) {
            this.getView().showTipNotification("该升级记录为回滚记录，不可重复执行回滚");
            return;
        }
        // 二次确认
        this.getView().showConfirm("该操作将回滚此次升级记录，确认执行？", MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(OP_ROLLBACK));
    }

    /**
     * 执行补丁升级 - 重新升级
     * @param updateId 升级记录ID
     * @param statusLog 升级记录
     * @param failedDmNames 失败的数据中心元数据名称列表
     * @return com.alibaba.fastjson.JSONObject
     */
    private JSONObject executeUpdate4Restart(long updateId, JSONObject statusLog,
        List<String> failedDmNames) throws Exception {
        // 校验:升级记录信息不存在
        if (Objects.isNull(statusLog)) {
            // Each validation failure is thrown as a plain Exception, and restart shows its
            // message.
            throw new Exception(String.format("升级记录[%s]不存在", updateId));
        }
        // 校验:集群信息不存在
        if (Objects.isNull(statusLog.get("envId"))) {
            throw new Exception(String.format("升级记录[%s]无法获取集群信息", updateId));
        }
        long envId = (long)statusLog.get("envId");
        // 校验:待升级产品编码不存在
        String productNumbers = statusLog.getString("productNumbers");
        if (StringUtils.isEmpty(productNumbers)) {
            throw new Exception("无法获取待升级产品编码（暂不支持对旧数据进行操作）");
        }
        JSONObject dcInfo = UpdateService.getDcUpdateInfo(statusLog);
        if (Objects.isNull(dcInfo)) {
            throw new Exception(String.format("升级记录[%s]无法获取数据中心升级信息", updateId));
        }
        // The keys of dc_info become the data-center ids, joined by commas; for example, keys A
        // and B give "A,B".
        if (Objects.isNull(dcInfo.get("dc_info"))) {
            throw new Exception(String.format("升级记录[%s]无法获取数据中心ID", updateId));
        }
        // 数据中心ID
        String dataCenterIds = String.join(",", dcInfo.getJSONObject("dc_info").keySet());
        // 重新升级只需要升级数据中心即可
        Map<String, String> executeUnitMap = new HashMap<>();
        // Of the four units, only the data-center one is true. The same map goes to getPatchInfo
        // and, copied into a new HashMap, to UpgradeParam, so both see the same four flags.
        executeUnitMap.put("mc.upgrade.appstore", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.staticresource", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.clusterrestart", String.valueOf(false));
        executeUnitMap.put("mc.upgrade.datacenter", String.valueOf(true));
        // 目标版本号
        String[] dstVersions = statusLog.getString("dstVersion").split("[|,]");
        // Both strings are split on "|" or ",", and versions are paired with products by position;
        // a product beyond the end of the version list gets an empty version. For example,
        // productNumbers "a,b,c" with dstVersion "1|2" gives {a=1, b=2, c=}.
        String[] pns = productNumbers.split("[|,]");
        // 版本信息:{PN:dstVersion}
        Map<String, String> pvMap = new HashMap<>(pns.length);
        for (int i = 0; i < pns.length; i++) {
            String pn = pns[i];
            String dstVersion = (i >= dstVersions.length) ? "" : dstVersions[i];
            pvMap.put(pn, dstVersion);
        }
        // 补丁描述文件路径
        String xmlPath = null;
        // 非标准升级
        if (!productNumbers.contains("cosmic_bos") && !productNumbers.contains("cosmic_biz")) {
            // Only records whose product list contains neither cosmic_bos nor cosmic_biz need the
            // stored patch description path; for all other records xmlPath stays null.
            xmlPath = statusLog.getString("xmlPath");
            if (StringUtils.isEmpty(xmlPath)) {
                throw new Exception("非标准补丁描述文件不存在，不支持对该记录进行操作");
            }
        }
        PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, xmlPath, productNumbers,
            dataCenterIds, executeUnitMap, failedDmNames, pvMap);
        if (Objects.isNull(patchInfo)) {
            // The inputs are logged before the throw so that a failed patch build can be traced.
            LOGGER.info(String.format("envId=%s, productNumbers=%s, dataCenterIds=%s", envId,
                productNumbers, dataCenterIds));
            LOGGER.info(String.format("failedDmNames=%s", String.join(",", failedDmNames)));
            throw new Exception("构建补丁失败");
        }
        // check is alive
        MserviceApiUtil.checkCosmicIsAlive(envId, dataCenterIds);
        // Path is null; the patch comes only from patchInfo. Only the data-center step runs.
        UpgradeParam upgradeParam =
            new UpgradeParam(envId, dataCenterIds, null, productNumbers, new HashMap<String, Object>(executeUnitMap));
        // setPatchInfo also fills in the environment and the Windows flag from the patch, which is
        // why it runs before defaultUpgrade.
        upgradeParam.setPatchInfo(patchInfo);
        // The returned JSON is the new status log that the three-argument restart then shows.
        return FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
    }
}
