/*
 * Drives the cluster list form: it filters and decorates rows, sets toolbar buttons by user role
 * and cluster permission, and routes toolbar clicks, form operations and patch uploads into the
 * upgrade, deploy, unlock, delete, broadcast and blue-green flows. Most flows run in two phases.
 * First, beforeDoOperation or the item handler checks for a single selected row and the user's
 * permission, and cancels on failure. Then afterDoOperation or a confirm dialog opens a modal form
 * or performs the action. Confirmations return through confirmCallBack, which dispatches on a
 * callback id that may carry a cluster id or update id after a fixed prefix, and the unlock flow
 * also passes its cluster id through the page cache. Where a blue cluster has a green counterpart,
 * several paths swap in the green cluster id before checking upgrade state or opening forms.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.permit.PermissionService;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.RedisService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.KdCloudOperationInfo;
import kd.bos.mc.upgrade.KdCloudOperationService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeStateSender;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.PatchUploader;
import kd.bos.mc.upload.PatchUploaderFactory;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.ZookeeperDeployHelper;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * List plugin for the cluster list. It implements UploadListener so that the toolbar's upload
 * button reports beforeUpload and upload to this instance once registerListener has added it.
 */
public class EnvironmentListPlugin extends AbstractListPlugin implements UploadListener {
    /**
     * Same value as the close-callback action id that showUpgradeWindow and showUpgradeDatacenter
     * register and that closedCallBack matches to refresh the list.
     */
    private static final String CCB_REFRESH = "refresh_env_list";

    private static final String BILL_LIST = "billlistap";

    private static final String BTN_DEL = "tbldel";

    private static final String BROADCAST_HISTORY = "broadcasthistory";

    private static final String BTN_MSG_BROADCAST = "msgbroadcast";

    private static final String BTN_VERSION_RECORD = "versionhistory";

    private static final String BUTTON_BAR_UPLOAD = "barupload";

    /**
     * Config property numbers of the three Redis connections; deploy2Zk passes the same strings as
     * literals to replaceRedisConfig.
     */
    private static final String REDIS_ALGO_KEY = "algo.storage.redis.url";

    private static final String REDIS_CACHE_KEY = "redis.serversForCache";

    private static final String REDIS_SESSION_KEY = "redis.serversForSession";

    /**
     * Messages for the single-selection check before an upgrade; upload and itemClick pass the
     * same texts as literals.
     */
    private static final String TIP_UPGRADE_EMPTY = "请选择需要升级的环境。";

    private static final String TIP_UPGRADE_MORE = "当前不支持多个环境同时升级。";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EnvironmentListPlugin.class);

    /**
     * Maps each cluster permission code to the toolbar item keys that initialize shows again for a
     * normal user who holds that permission. The view permission maps to an empty array, so
     * holding it shows no button.
     */
    private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<String, String[]>() {
        private static final long serialVersionUID = -6782808986239573513L;

    {
        put(PermType.CLUSTER_VIEW.getCode(), new String[0]);
        put(PermType.CLUSTER_DELETE.getCode(), new String[] { "tbldel" });
        put(PermType.CLUSTER_DEPLOY.getCode(), new String[] { "deploy2zk" });
        put(PermType.CLUSTER_UPDATE.getCode(), new String[] { "upgrade", "bgdeploy", "bizupgrade", "upgrade_datacenter", "barupload", "unlock" });
        put(PermType.CLUSTER_BROADCAST.getCode(), new String[] { "msgbroadcast", "broadcasthistory" });
        put(PermType.CLUSTER_MODIFY.getCode(), new String[] { "editgreencluster", "bgclustertoggle" });
      }
        };

    /**
     * Subscribes this plugin to the toolbar's upload and item-click events; upload and itemClick
     * receive events only through these registrations.
     */
    public void registerListener(EventObject e) {
        Toolbar bar = (Toolbar)getControl("toolbarap");
        bar.addUploadListener(this);
        bar.addItemClickListener(this);
    }

    @Override
    public void initialize() {
        // Guests lose the create, delete, deploy, upgrade, unlock and broadcast buttons outright.
        if (UserUtils.isGuestUser())
            getView().setVisible(Boolean.FALSE, new String[] { "tblnew", "tbldel", "deploy2zk", "upgrade", "upgrade_datacenter", "barupload", "unlock", "msgbroadcast" });
        // Normal users start with every permission-bound button hidden. They get back only the
        // groups whose permission code appears in their cluster permission detail; for example, a
        // user holding only the deploy code sees deploy2zk but neither delete nor any upgrade
        // button.
        if (UserUtils.isNormalUser()) {
            getView()
                    .setVisible(
                            Boolean.FALSE,
                            new String[] { "tblnew", "tbldel", "deploy2zk", "upgrade", "bgdeploy", "bizupgrade", "upgrade_datacenter", "barupload", "unlock", "msgbroadcast", "broadcasthistory", "editgreencluster", "bgclustertoggle" });
            List<String> clusterPermDetail = PermissionServiceHelper.getClusterPermDetail();
            List<String[]> collect = (List<String[]>)PERM_KEY_MAP.entrySet().stream()
                                        .filter(e -> clusterPermDetail.contains(e.getKey()))
                                        .map(Map.Entry::getValue)
                                        .collect(Collectors.toList());
            collect.forEach(s -> getView().setVisible(Boolean.TRUE, s));
            // The list filter is restricted to the cluster ids returned by getClusterPerm, so a
            // normal user's list holds only those rows.
            List<Long> clusterPerm = PermissionServiceHelper.getClusterPerm();
            ((ListShowParameter)getView().getFormShowParameter())
                    .getListFilterParameter()
                    .setFilter(new QFilter("id", "in", clusterPerm));
        }
        // Runs last so that blue-green buttons stay hidden when blue-green deploy is off, even if
        // a permission group above showed them again.
        setBGButtonVisible();
    }

    /**
     * Applies the blue-green button hiding again for newly created data.
     */
    public void afterCreateNewData(EventObject event) {
        setBGButtonVisible();
    }

    /**
     * Only hides, and never shows, the blue-green controls, including bgcluster. It does so when
     * blue-green deployment is disabled or the user is a guest; otherwise visibility is left as
     * initialize set it.
     */
    private void setBGButtonVisible() {
        if (!BGUtils.enableBGDeploy() || UserUtils.isGuestUser())
            getView()
                    .setVisible(
                            Boolean.FALSE,
                            new String[] { "editgreencluster", "bgclustertoggle", "bgdeploy", "bizupgrade", "bgcluster" });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The chooseGreenCluster custom parameter is read as a string, and a missing value parses
        // as false.
        boolean formBlueCluster = Boolean.parseBoolean((String)getView().getFormShowParameter().getCustomParam("chooseGreenCluster"));
        // When the list is opened to pick a green cluster, it shows only green clusters that are
        // not already chosen. Otherwise green clusters are filtered out, so the normal list holds
        // only non-green clusters.
        if (formBlueCluster) {
            e.getQFilters().add(new QFilter("isgreencluster", "=", true));
            e.getQFilters().add(new QFilter("id", "not in", BGUtils.getChosenGreenClusterId()));
        } else {
            e.addCustomQFilter(new QFilter("isgreencluster", "=", false));
        }
    }

    /**
     * Shows the progress loader at 5 as soon as the transfer starts; upload raises it to 50.
     */
    public void beforeUpload(BeforeUploadEvent evt) {
        getView().showProgressLoading(new LocaleString("正在上传 ..."), 5);
    }

    public void upload(UploadEvent e) {
        getView().showProgressLoading(new LocaleString("正在上传 ..."), 50);
        ListSelectedRowCollection list = getSelectedRowList();
        // Exactly one cluster must be selected. Cancelling the event and hiding the loader stop
        // the upload at this point.
        if (!isChoseListItem(list, "请选择需要升级的环境。", "当前不支持多个环境同时升级。")) {
            e.setCancel(true);
            getView().hideLoading();
            return;
        }
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            e.setCancel(true);
            getView().showErrorNotification("当前用户无该集群的升级权限。");
            getView().hideLoading();
            return;
        }
        // The patch goes to the green cluster when one exists, since isExistGreenCluster returns 0
        // otherwise. Every later check and dialog in this method uses that id.
        Long envId = (Long) list.get(0).getPrimaryKeyValue();
        long greenClusterId = BGUtils.isExistGreenCluster(envId);
        if (greenClusterId != 0L)
            envId = greenClusterId;
        // The upload is refused while the target cluster already has an upgrade running.
        if (UpgradeUtil.isUpdating(envId)) {
            e.setCancel(true);
            getView().showErrorNotification("环境正在升级中，无法上传补丁包，请升级结束后重试。");
            getView().hideLoading();
            return;
        }
        try {
            // The factory builds an uploader for the first uploaded URL only; any further URLs in
            // the event are not used.
            PatchUploader patchUploader = PatchUploaderFactory.get(envId, (String) e.getUrls()[0]);
            // Closes the uploader the way a try-with-resources block would. A failure from close
            // is attached as suppressed to the primary failure, and it propagates by itself when
            // the body succeeded.
            Throwable primary = null;
            try {
                patchUploader.upload(new PatchUploader.DefaultPatchUploadHook(getView()));
                // Patches with gray upgrade enabled open the gray upgrade form; all others go
                // through showUpgradeDetermine with the detected patch type.
                if (patchUploader.isEnableGrayUpgrade()) {
                    showGrayUpgrade(envId);
                } else {
                    showUpgradeDetermine(envId, patchUploader.getPatchType());
                }
            } catch (Throwable t) {
                primary = t;
                throw t;
            } finally {
                if (patchUploader != null)
                    if (primary != null) {
                        try {
                            patchUploader.close();
                        } catch (Throwable suppressed) {
                            primary.addSuppressed(suppressed);
                        }
                    } else {
                        patchUploader.close();
                    }
            }
        } catch (Exception ex) {
            // Any failure from the factory, the upload, dialog opening or close ends here. It is
            // logged, written to the environment entity's operation log, shown to the user, and
            // the upload event is cancelled.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            String description = String.format("上传升级包失败，失败原因：%s。", ex.getMessage());
            Tools.addLog("mc_environment_entity", "上传升级包", description);
            getView().showErrorNotification(description);
            e.setCancel(true);
        } finally {
            // Runs on success and on failure alike, so the progress loader never stays open.
            getView().hideLoading();
        }
    }

    /**
     * Opens the gray upgrade dialog modally, passing the cluster id as a string together with the
     * GRAY upgrade type code.
     */
    private void showGrayUpgrade(long envId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_grayupgrade");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("envId", String.valueOf(envId));
        fsp.setCustomParam("upgradeType", UpgradeType.GRAY.getCode());
        getView().showForm(fsp);
    }

    private void showUpgradeDetermine(long envId, PatchType patchType) {
        // Third-party patches skip the version list and open the data center upgrade dialog. That
        // dialog reads the list selection again instead of using envId.
        if (PatchType.THIRD == patchType) {
            showUpgradeDatacenter();
        } else {
            List<JSONObject> allVersion = null;
            // A failure to read patch info is only logged, and the upgrade window then opens with
            // a null version list.
            try {
                allVersion = UpgradeUtil.getAllPatchInfo(envId);
            } catch (KDException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage((Throwable)e));
            }
            boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
            // When the given cluster is the current green one, only the META model with the
            // BLUE_GREEN type is offered; otherwise the ALL model with the GENERAL type is
            // offered.
            if (BGUtils.isCurrentGreen(envId)) {
                showUpgradeWindow(envId, allVersion, existsSepPatch, UpgradeModel.META, UpgradeType.BLUE_GREEN);
            } else {
                showUpgradeWindow(envId, allVersion, existsSepPatch, UpgradeModel.ALL, UpgradeType.GENERAL);
            }
        }
    }

    /**
     * Fills the computed tenantcount and enable columns of each page row before the page goes to
     * the client. An empty page returns early, so no tenant query runs with an empty id list.
     */
    public void beforePackageData(BeforePackageDataEvent evt) {
        DynamicObjectCollection coll = evt.getPageData();
        if (coll.isEmpty())
            return;
        // A single query counts the tenants of every row on the page, rather than one query per
        // row.
        Map<Long, Integer> clusterMap = getTenantCount4Env(coll);
        for (DynamicObject dyObj : coll) {
            Long envId = dyObj.getLong("id");
            // Clusters with no countable tenants get 0, because the map holds only clusters that
            // appeared in the query result.
            if (Objects.nonNull(clusterMap.get(envId))) {
                dyObj.set("tenantcount", clusterMap.get(envId));
            } else {
                dyObj.set("tenantcount", 0);
            }
            // A blue-green cluster shows state 3 only while its green cluster is in a blue-green
            // upgrade. The continue skips the plain updating check, so a blue-green cluster never
            // shows state 2.
            if (BGUtils.isBGDeploy(envId)) {
                long greenId = BGUtils.isExistGreenCluster(envId);
                if (greenId != 0L && BGUtils.isBGUpdating(greenId))
                    dyObj.set("enable", 3);
                continue;
            }
            // Other clusters show state 2 while an upgrade is running; otherwise the enable value
            // stays as loaded.
            if (UpgradeUtil.isUpdating(envId))
                dyObj.set("enable", 2);
        }
    }

    /**
     * Handles toolbar items that are not routed through beforeDoOperation here. Each branch checks
     * the selection and the permission itself and returns early on failure.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList bill = (BillList)getControl("billlistap");
        ListSelectedRowCollection list = bill.getSelectedRows();
        switch (itemKey) {
            case "deploy2zk":
                if (list.isEmpty()) {
                    getView().showMessage("请选择要发布的环境。");
                    return;
                }
                boolean hasDeployPerm = PermissionServiceHelper.clusterDeploy();
                if (!hasDeployPerm) {
                    getView().showErrorNotification("当前用户无该集群的发布权限。");
                    return;
                }
                StringBuilder warnMsg = new StringBuilder();
                StringBuilder clusterNum = new StringBuilder();
                // Clears cached data for the cluster, Redis, common config, ZooKeeper and
                // upgrade-record entities before the deploy info is read.
                clearDataEntityCache();
                Object[] pkArray = list.getPrimaryKeyValues();
                if (Objects.isNull(pkArray) || pkArray.length == 0) {
                    getView().showMessage("请选择要发布的环境。");
                    return;
                }
                DynamicObject[] deployInfo = EnvironmentService.getDeployInfo(pkArray);
                // Deploys each selected cluster in turn. The first failure shows an error, writes
                // a failure log and returns, so clusters handled earlier in the loop stay deployed
                // and no success entry is written.
                for (DynamicObject clusterInfo : deployInfo) {
                    String warmMsg;
                    Long primaryKey = (Long)clusterInfo.getPkValue();
                    boolean isBgCluster = clusterInfo.getBoolean("bgcluster");
                    String clusterName = clusterInfo.getString("number");
                    // Cluster numbers are collected with a trailing comma for the success log,
                    // which trims the last comma.
                    clusterNum.append(clusterName).append(',');
                    try {
                        warmMsg = deploy2Zk(clusterInfo);
                        warnMsg.append(warmMsg);
                    } catch (Exception e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        getView().showErrorNotification("发布环境(number=" + clusterName + ")失败--" + e
                                .getMessage());
                        Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s失败", clusterName));
                        return;
                    }
                    // For a blue-green cluster, the green cluster is deployed too, unless
                    // checkBGSettings returns a message; that message is added to the warnings
                    // instead. After a successful green deploy, the blue cluster's background task
                    // flag is set to true and the green one's to false.
                    if (isBgCluster) {
                        DynamicObject greenCluster = clusterInfo.getDynamicObject("greencluster");
                        if (greenCluster == null)
                            continue;
                        String gClusterName = greenCluster.getString("number");
                        clusterNum.append(gClusterName).append(',');
                        String bgMsg = BGUtils.checkBGSettings(primaryKey);
                        if (StringUtils.isNotEmpty(bgMsg)) {
                            warnMsg.append(bgMsg);
                            continue;
                        }
                        try {
                            String gWarmMsg = deploy2Zk(greenCluster);
                            Tools.setBackgroundTask(primaryKey, "true");
                            Tools.setBackgroundTask(greenCluster.getLong("id"), "false");
                            warnMsg.append(gWarmMsg);
                        } catch (Exception e) {
                            getView().showErrorNotification("发布环境(number=" + gClusterName + ")失败--" + e.getMessage());
                            Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s失败", gClusterName));
                            return;
                        }
                    }
                }
                // With no warnings, the success notice and log list every deployed number. For
                // example, clusters A and B, where B has the green cluster B2, give "A,B,B2".
                if (StringUtil.isEmpty(warnMsg.toString())) {
                    getView().showSuccessNotification("发布成功");
                    if (clusterNum.toString().endsWith(","))
                        clusterNum = new StringBuilder(clusterNum.substring(0, clusterNum.length() - 1));
                    Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s成功", clusterNum));
                    break;
                }
                // When the joined warnings end in a full-width semicolon, as the ones from
                // deploy2Zk do, that last semicolon becomes a full-width full stop before the text
                // is shown with a 10000 duration and logged.
                if (warnMsg.toString().endsWith("；")) {
                    warnMsg = new StringBuilder(warnMsg.substring(0, warnMsg.length() - 1));
                    warnMsg.append('。');
                }
                getView().showTipNotification(warnMsg.toString(), 10000);
                Tools.addLog("mc_environment_entity", "发布", warnMsg.toString());
                break;
            case "upgrade_datacenter":
            case "unlock":
                // Both items require the upgrade permission, and it is checked before the
                // selection.
                boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
                if (!hasUpgradePerm) {
                    getView().showErrorNotification("当前用户无该集群的升级权限。");
                    return;
                }
                if ("upgrade_datacenter".equals(itemKey)) {
                    // selectedRows and list hold the same selection of the list control: the check
                    // uses list, and the id comes from selectedRows.
                    ListSelectedRowCollection selectedRows = getSelectedRowList();
                    if (!isChoseListItem(list, "请选择需要升级的环境。", "当前不支持多个环境同时升级。"))
                        return;
                    Long clusterId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                    // Clusters with gray upgrade or a blue-green plan cannot use the data center
                    // upgrade and must go through their own flow.
                    if (GrayAppUtils.enableGrayUpgrade(clusterId)) {
                        getView().showErrorNotification("该集群已启用灰度升级，请以集群维度进行升级。");
                        return;
                    }
                    if (BGUtils.isBGDeploy(clusterId)) {
                        getView().showErrorNotification("该集群已配置蓝绿升级方案，请通过蓝绿方案升级。");
                        return;
                    }
                    showUpgradeDatacenter();
                } else if ("unlock".equals(itemKey)) {
                    String emptyMsg = "请选择需要升级解锁的环境。";
                    String largeSizeMsg = "[升级解锁]属于危险操作，不支持批量解锁，请选择一个需要解锁的环境执行操作。";
                    if (!isChoseListItem(list, emptyMsg, largeSizeMsg))
                        return;
                    Long envId = (Long)list.get(0).getPrimaryKeyValue();
                    if (Objects.nonNull(envId) && envId > 0L) {
                        // An unlock of a blue-green cluster that has a green counterpart targets
                        // the green cluster.
                        if (BGUtils.isBGDeploy(envId) && BGUtils.isExistGreenCluster(envId) != 0L)
                            envId = BGUtils.isExistGreenCluster(envId);
                        String updateId = UpdateService.getCurrUpdateId(envId);
                        // Nothing is unlocked when the cluster holds no upgrade distributed lock
                        // and has no current update id.
                        if (DLock.getLockInfo("bos/mc/upgrade-lock-" + envId) == null && StringUtils.isEmpty(updateId)) {
                            getView().showErrorNotification("此环境未被升级锁定，无需解锁。");
                            return;
                        }
                        // The target id is kept in the page cache for unlockCluster. The update id
                        // is appended to the callback id so that the confirm handler can mark that
                        // upgrade as failed.
                        getPageCache().put("upgrade-unlock-cache", String.valueOf(envId));
                        getView().showConfirm("此环境正在进行升级，强制解锁可能会引发未知问题，请确认是否需要强制解锁。", MessageBoxOptions.OKCancel, 	new ConfirmCallBackListener("upgrade-unlock-determine" + updateId, this));
                    } else {
                        getView().showErrorNotification("无法获取此环境ID。");
                    }
                }
                break;
            case "upgradelog": {
                // Opens the upgrade history list in a new tab for the selected clusters and their
                // green clusters; an empty selection passes an empty string.
                ListShowParameter parameter = new ListShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCaption("升级历史列表");
                parameter.setBillFormId("mc_upgrade_status");
                String envIds = getSelectedItemPkStr(list);
                parameter.setCustomParam("envIds", envIds);
                getView().showForm(parameter);
                break;
            }
            case "broadcasthistory": {
                // Broadcast history needs only the broadcast permission. Any number of clusters
                // may be selected, and their green counterparts are included.
                if (!PermissionServiceHelper.clusterBroadcast()) {
                    getView().showErrorNotification("当前用户无该集群的消息广播权限。");
                    return;
                }
                String envIds = getSelectedItemPkStr(list);
                showBroadcastHistoryList(envIds);
                break;
            }
            case "versionhistory":
                // Version records are shown for exactly one cluster, using the id-to-name map that
                // DataCenterService returns for it.
                if (!isChoseListItem(list, "请选择需要查看版本记录的集群。", "不支持同时查看多个集群版本。"))
                    return;
                Map<Long, String> idNameMap = DataCenterService.getIdNameMap((Long)list.get(0).getPrimaryKeyValue());
                showVersionRecord(idNameMap);
                break;
        }
    }

    private void showVersionRecord(Map<Long, String> idNameMap) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("idNameMap", idNameMap);
        fsp.setFormId("mc_version_record");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
    }

    /**
     * Builds a comma-separated id list of the selected rows, each followed by its green cluster id
     * when one exists. For example, selecting 10 and 20, where 10 has the green cluster 11, gives
     * "10,11,20".
     */
    private String getSelectedItemPkStr(ListSelectedRowCollection list) {
        List<String> envIds = new ArrayList<>(list.size());
        for (ListSelectedRow row : list) {
            String envId = String.valueOf(row.getPrimaryKeyValue());
            if (StringUtils.isNotBlank(envId))
                envIds.add(envId);
            long greenClusterId = BGUtils.isExistGreenCluster(Long.valueOf(envId));
            if (greenClusterId != 0L)
                envIds.add(String.valueOf(greenClusterId));
        }
        return String.join(",", (Iterable<? extends CharSequence>)envIds);
    }

    /**
     * Returns true only when exactly one row is selected. Otherwise it shows the empty or too-many
     * message and returns false, and the caller decides whether to cancel.
     */
    private boolean isChoseListItem(ListSelectedRowCollection list, String emptyNotify, String largeSizeNotify) {
        if (list.isEmpty()) {
            getView().showErrorNotification(emptyNotify);
            return false;
        }
        if (list.size() > 1) {
            getView().showErrorNotification(largeSizeNotify);
            return false;
        }
        return true;
    }

    private void showBroadcastHistoryList(String envIds) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("broadcast_history");
        lsp.setCustomParam("envIds", envIds);
        getView().showForm((FormShowParameter)lsp);
    }

    private void showMessageBroadCastPage(Long envId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("message_broadcast");
        // The cluster id is passed as a Long, unlike the gray upgrade form, which receives it as a
        // string.
        showParameter.setCustomParam("envId", envId);
        getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A missing callback id, or any answer other than Yes, returns before the list is touched.
        if (StringUtils.isEmpty(callBackId))
            return;
        if (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes))
            return;
        if (callBackId.startsWith("upgrade-unlock-determine")) {
            // The permission is checked again at confirmation time, both for unlock and for
            // delete.
            boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
            if (!hasUpgradePerm) {
                getView().showErrorNotification("当前用户无该集群的升级权限。");
                return;
            }
            unlockCluster(callBackId);
        } else if (callBackId.equals("tbldel")) {
            boolean hasDelPerm = PermissionServiceHelper.clusterDelete();
            if (!hasDelPerm) {
                getView().showErrorNotification("当前用户无该集群的删除权限。");
                return;
            }
            String desc = null;
            // Success and failure both end in an operation log entry; the success text includes
            // the name returned by deleteEnvironment.
            try {
                String s = deleteEnvironment();
                desc = "删除集群" + s + "成功。";
                getView().showSuccessNotification("删除集群成功。");
            } catch (Exception e) {
                LOGGER.error("删除集群失败 --> ", e);
                desc = "删除集群失败，" + e.getMessage();
                getView().showErrorNotification("删除集群失败：" + e.getMessage());
            }
            Tools.addLog("mc_environment_entity", "删除", desc);
        } else if (callBackId.startsWith("execBGClusterToggle")) {
            // The cluster id is the text after the prefix, as afterDoOperation built it. A
            // non-numeric remainder fails in Long.valueOf and is reported like any other toggle
            // failure.
            String strClusterId = callBackId.replace("execBGClusterToggle", "");
            try {
                BGUtils.execBGClusterToggle(Long.valueOf(strClusterId));
                getView().showSuccessNotification("蓝绿集群切换成功。");
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // After any confirmed action, including an unrecognised callback id, the selection is
        // cleared and the list is reloaded.
        BillList billList = (BillList)getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Soft-deletes the first selected cluster. It first checks that the cluster exists, is not
     * upgrading and has no usable tenant. It then sets enable to "0", adds a timestamp suffix to
     * the name and number, saves, and removes the cluster's permissions. Each failed check throws,
     * and confirmCallBack turns the message into the error notice and the log entry.
     */
    private String deleteEnvironment() {
        BillList bill = (BillList)getControl("billlistap");
        ListSelectedRowCollection list = bill.getSelectedRows();
        Object pk = list.get(0).getPrimaryKeyValue();
        Long envId = Long.valueOf(String.valueOf(pk));
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        if (Objects.isNull(env))
            throw new IllegalArgumentException("当前集群数据不存在。");
        if (UpgradeUtil.isUpdating(envId))
            throw new UpdateException("当前集群正在升级中，无法删除。");
        if (EnvironmentService.containsTenant(envId))
            throw new IllegalArgumentException("当前集群下存在可使用租户，请删除租户后再删除集群。");
        env.set("enable", "0");
        // Colons are removed from the time string before it is used as the suffix.
        String timeStamp = DateUtils.getTime().replace(":", "");
        // The limits of 100 for the name and 60 for the number bound the suffixed values, because
        // append shortens the original to make room.
        int nameMaxLength = 100;
        int numbMaxLength = 60;
        // The name is captured before the rename, so the log shows the original name.
        String envNumb = env.getString("name");
        env.set("name", append(env.getString("name"), nameMaxLength, timeStamp));
        env.set("number", append(env.getString("number"), numbMaxLength, timeStamp));
        SaveServiceHelper.save(new DynamicObject[] { env });
        List<Long> ids = new ArrayList<>();
        ids.add(envId);
        PermissionService.cleanClusterPerm(ids);
        return envNumb;
    }

    /**
     * Appends appendStr and shortens origin so the result never exceeds maxLength. With maxLength
     * 60 and a 10-character suffix, a 40-character origin gives 50 characters. A 55-character
     * origin takes the lower path: diff is 5, origin is cut to 55 - (10 - 5) = 50 characters, and
     * the result is exactly 60.
     */
    private String append(String origin, int maxLength, String appendStr) {
        if (origin.length() < maxLength - appendStr.length())
            return origin + appendStr;
        // The arithmetic always keeps maxLength minus appendStr.length characters of origin, so an
        // origin already longer than maxLength is cut the same way, because diff then goes
        // negative.
        int diff = maxLength - origin.length();
        return origin.substring(0, origin.length() - (appendStr.length() - diff)) + appendStr;
    }

    /**
     * Opens the upgrade choice dialog only when the cluster has at least one enabled data center.
     * The data center ids are joined with commas, and the close callback refreshes the list.
     */
    private void showUpgradeWindow(Long envId, List<JSONObject> allVersion, boolean existsSepPatch, UpgradeModel upgradeModel, UpgradeType upgradeType) {
        Set<String> dcIds = EnvironmentService.getEnableDcIds(envId);
        if (dcIds == null || dcIds.isEmpty()) {
            getView().showErrorNotification("该集群无启用的数据中心。");
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mc_update_choice");
        showParameter.setCustomParam("envId", envId);
        showParameter.setCustomParam("versions", allVersion);
        showParameter.setCustomParam("isRestartEnv", Boolean.TRUE);
        showParameter.setCustomParam("datacenters", String.join(",", (Iterable<? extends CharSequence>)dcIds));
        showParameter.setCustomParam("existsSepPatch", existsSepPatch);
        showParameter.setCustomParam("upgradeModel", upgradeModel);
        showParameter.setCustomParam("upgradeType", upgradeType.getCode());
        showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_env_list"));
        getView().showForm(showParameter);
    }

    private void showUpgradeDatacenter() {
        ListSelectedRowCollection list = getSelectedRowList();
        // Returns silently unless exactly one row is selected.
        if (list == null || list.size() != 1)
            return;
        Long envId = (Long)list.get(0).getPrimaryKeyValue();
        if (Objects.nonNull(envId) && envId > 0L) {
            List<JSONObject> allVersion = null;
            boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
            // A KDException while reading versions is swallowed; the dialog still opens when a
            // separate patch exists.
            try {
                allVersion = getUpgradeAllVersion(envId);
            } catch (KDException kDException) {}
            if ((allVersion == null || allVersion.isEmpty()) && !existsSepPatch) {
                getView().showErrorNotification("无可用升级包。");
                return;
            }
            // Loads only the isusekdcloud field and passes its value on to the dialog.
            DynamicObject d = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "isusekdcloud",
                    new QFilter[] { new QFilter("id", "=", envId) });
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("mc_upgrade_optional");
            showParameter.setCustomParam("envId", envId);
            showParameter.setCustomParam("versions", allVersion);
            showParameter.setCustomParam("isUseKdCloud", d.getBoolean("isusekdcloud"));
            showParameter.setCustomParam("existsSepPatch", existsSepPatch);
            showParameter.setCustomParam("upgradeType", UpgradeType.GENERAL.getCode());
            showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_env_list"));
            getView().showForm(showParameter);
        } else {
            getView().showErrorNotification("无法获取此环境ID。");
        }
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Opens the upgrade detail form on double click. It does so only when the cluster, or its
        // green counterpart for a blue-green cluster, has upgrade data whose stat is "updating"
        // and whose updateId is present.
        Long envId = (Long)evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        if (envId == null)
            return;
        if (BGUtils.isBGDeploy(envId) && BGUtils.isExistGreenCluster(envId) != 0L)
            envId = BGUtils.isExistGreenCluster(envId);
        String result = UpgradeUtil.getUpgradeData(envId);
        if (StringUtil.isEmpty(result))
            return;
        // The upgrade data is a JSON string, and the whole parsed object goes to the detail form
        // as its status parameter.
        JSONObject json = JSON.parseObject(result);
        String stat = (String)json.get("stat");
        Long updateId = (Long)json.get("updateId");
        if (StringUtil.isEmpty(stat) || !stat.equals("updating") || updateId == null)
            return;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mc_upgradedetail");
        showParameter.setCustomParam("status", json);
        showParameter.setCustomParam("updateId", json.get("updateId"));
        showParameter.setCustomParam("envId", envId);
        getView().showForm(showParameter);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshes the list when a dialog opened with the refresh_env_list callback closes; other
        // callbacks are ignored.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.isNotEmpty(actionId) && actionId.equals("refresh_env_list")) {
            BillList list = (BillList)getControl("billlistap");
            list.refresh();
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Long envId;
        // In lookup mode, hyperlinks keep their default behaviour.
        if (isLookUp())
            return;
        String filedName = args.getHyperLinkClickEvent().getFieldName();
        // The tenant count link opens the tenant list of the focused row's cluster in place of the
        // default link action.
        if (filedName.equals("tenantcount")) {
            args.setCancel(true);
            BillList billList = (BillList)getControl("billlistap");
            envId = (Long)billList.getFocusRowPkId();
            if (envId == null)
                return;
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillFormId("mc_tenants");
            showParameter.setCustomParam("envId", String.valueOf(envId));
            getView().showForm(showParameter);
        } else if ("number".equals(filedName) && UserUtils.isNormalUser() && !PermissionServiceHelper.clusterView()) {
            args.setCancel(true);
            getView().showTipNotification("当前用户无集群查看权，请联系管理员进行授权操作。");
        }
    }

    /**
     * Forces an upgrade out of its locked state, in this order. First it releases platform
     * operations for clusters flagged isusekdcloud, then it ends the update through
     * UpgradeStateSender, force-releases the distributed upgrade lock and marks the upgrade as
     * failed. A failure in the first two steps is logged and recorded, but does not stop the lock
     * release or the status change.
     */
    private void unlockCluster(String callBackId) {
        // This is the id stored by the unlock item handler; it is the green cluster's id when that
        // cluster replaced the selection.
        String envId = (String)getPageCache().get("upgrade-unlock-cache");
        try {
            Environment env = EnvironmentService.getEnvironment(Long.parseLong(envId));
            if (env != null && env.getIsusekdcloud()) {
                HashMap<String, KdCloudOperationInfo> operations = KdCloudOperationService.getKdCloudOperationService()
                        .loadKdCloudOperationsInfo(env);
                KdCloudOperationService.getKdCloudOperationService().unlockCluster(operations, null);
                LOGGER.info("解除金蝶云平台的应用锁定成功");
            }
            UpgradeStateSender sender = new UpgradeStateSender(Long.parseLong(envId));
            sender.endUpdate();
        } catch (Exception e) {
            LOGGER.info("尝试解除金蝶云平台的应用锁定失败");
            Tools.addLog("mc_environment_entity", "升级解锁", "尝试解除金蝶云平台的应用锁定失败。");
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // The lock name matches the one the unlock item checked with DLock.getLockInfo.
        DLock.forceUnlock(new String[] { "bos/mc/upgrade-lock-" + envId });
        LOGGER.info("释放环境升级分布式锁成功");
        // The update id is whatever followed the prefix in the callback id.
        String upgradeId = callBackId.replace("upgrade-unlock-determine", "");
        UpdateService.setUpgradeStatusFailed(upgradeId);
        LOGGER.info("升级锁定解除成功");
        getView().showTipNotification("升级锁定解除成功");
        Tools.addLog("mc_environment_entity", "升级解锁", "升级锁定解除成功。");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Runs the second half of the operations whose checks sit in beforeDoOperation.
        switch (operateKey) {
            case "upgrade":
                showUpgradeDetermine();
                break;
            case "bizupgrade":
                // The business data upgrade offers the PRE_INS_DATA model with the BUSINESS_DATA
                // type.
                showUpgradeDetermine(UpgradeModel.PRE_INS_DATA, UpgradeType.BUSINESS_DATA);
                break;
            case "bgdeploy": {
                ListSelectedRowCollection list = getSelectedRowList();
                if (list == null || list.size() != 1)
                    return;
                Long clusterId = (Long)list.get(0).getPrimaryKeyValue();
                // Blue-green deploy is refused while a blue-green upgrade runs or when
                // checkBGSettings reports a problem; a cluster without a blue-green plan gets an
                // error.
                if (BGUtils.isBGDeploy(clusterId)) {
                    if (BGUtils.isBGUpdating(clusterId)) {
                        getView().showTipNotification("当前集群正在进行蓝绿升级中，请双击集群查看升级进度。");
                        return;
                    }
                    String msg = BGUtils.checkBGSettings(clusterId);
                    if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
                        getView().showTipNotification(msg, 10000);
                        return;
                    }
                    showUpgradeDetermine(UpgradeModel.META, UpgradeType.BLUE_GREEN);
                    break;
                }
                getView().showErrorNotification("集群未配置蓝绿升级信息，无法启动蓝绿升级。");
                break;
            }
            case "bgclustertoggle": {
                ListSelectedRowCollection list = getSelectedRowList();
                if (list == null || list.size() != 1)
                    return;
                Long clusterId = (Long)list.get(0).getPrimaryKeyValue();
                BillList bill = (BillList)getControl("billlistap");
                // The selection is cleared before the confirm dialog, so confirmCallBack uses the
                // cluster id carried in the callback id rather than the selection.
                bill.clearSelection();
                if (BGUtils.isBGDeploy(clusterId)) {
                    String msg = BGUtils.checkBGSettings(clusterId);
                    if (StringUtils.isNotEmpty(msg)) {
                        getView().showErrorNotification(msg);
                        break;
                    }
                    // The updating check runs against the green cluster id, which is 0 when no
                    // green cluster exists.
                    if (BGUtils.isBGUpdating(BGUtils.isExistGreenCluster(clusterId))) {
                        getView().showErrorNotification("环境正在执行蓝绿升级，不允许执行蓝绿切换。");
                        break;
                    }
                    getView().showConfirm("确定要切换蓝绿集群吗？", MessageBoxOptions.YesNo,	new ConfirmCallBackListener("execBGClusterToggle" + clusterId, this));
                    break;
                }
                getView().showErrorNotification("集群未配置蓝绿升级信息，无法进行蓝绿集群切换。");
                break;
            }
            // The donothing operation drives cluster deletion. Here it only asks for confirmation,
            // and the deletion itself happens in confirmCallBack under the tbldel id.
            case "donothing":
                getView().showConfirm("确定要删除该集群吗？", 	MessageBoxOptions.YesNo, new ConfirmCallBackListener("tbldel", this));
                break;
            case "msgbroadcast": {
                ListSelectedRowCollection list = getSelectedRowList();
                if (list == null || list.size() != 1)
                    return;
                showMessageBroadCastPage((Long)list.get(0).getPrimaryKeyValue());
                break;
            }
        }
    }

    private ListSelectedRowCollection getSelectedRowList() {
        BillList bill = (BillList)getControl("billlistap");
        return bill.getSelectedRows();
    }

    /**
     * Reads all patch infos for the cluster. Any entry that holds the value cosmic_trans in any
     * field is marked as not needing upgrade when its ver differs from the cluster's business
     * version; for example, bizVer 2.0 and ver 3.0 set needUpgrade to false. A null or empty
     * bizVer leaves every entry untouched, and exceptions from getAllPatchInfo reach the callers.
     */
    private List<JSONObject> getUpgradeAllVersion(Long envId) {
        List<JSONObject> allVersion = UpgradeUtil.getAllPatchInfo(envId);
        String bizVer = EnvironmentService.getEnvBizVersion(envId);
        for (JSONObject allVer : allVersion) {
            if (allVer.containsValue("cosmic_trans")) {
                String transVer = allVer.getString("ver");
                if (bizVer != null && !StringUtil.isEmpty(bizVer) && !transVer.equals(bizVer))
                    allVer.put("needUpgrade", false);
            }
        }
        return allVersion;
    }

    private void showUpgradeDetermine() {
        showUpgradeDetermine(UpgradeModel.ALL, UpgradeType.GENERAL);
    }

    /**
     * Shared path for the upgrade, bizupgrade and bgdeploy operations. Clusters with gray upgrade
     * enabled go to the gray form whatever model was requested.
     */
    private void showUpgradeDetermine(UpgradeModel upgradeModel, UpgradeType upgradeType) {
        ListSelectedRowCollection list = getSelectedRowList();
        if (list == null || list.size() != 1)
            return;
        Long envId = (Long)list.get(0).getPrimaryKeyValue();
        if (Objects.nonNull(envId) && envId > 0L) {
            if (GrayAppUtils.enableGrayUpgrade(envId)) {
                showGrayUpgrade(envId);
                return;
            }
            List<JSONObject> allVersion = null;
            boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
            try {
                allVersion = getUpgradeAllVersion(envId);
            } catch (KDException e) {
                if (!existsSepPatch) {
                    getView().showErrorNotification(e.getErrorCode().getMessage());
                    return;
                }
            }
            // With no versions and no separate patch, there is nothing to offer.
            if (CollectionUtils.isEmpty(allVersion) && !existsSepPatch) {
                getView().showErrorNotification("无可用升级包。");
                return;
            }
            showUpgradeWindow(envId, allVersion, existsSepPatch, upgradeModel, upgradeType);
        } else {
            getView().showErrorNotification("无法获取此环境ID。");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "copy": {
                // Copy is allowed only for blue-green clusters. When the green cluster already
                // exists, the copy is cancelled and that green cluster's edit form opens instead.
                Long clusterId = (Long)op.getListFocusRow().getPrimaryKeyValue();
                long greenClusterId = BGUtils.isExistGreenCluster(clusterId);
                if (!BGUtils.isBGDeploy(clusterId)) {
                    getView().showErrorNotification("集群未启用蓝绿集群，不可进行此操作。");
                    args.setCancel(true);
                    return;
                }
                if (greenClusterId != 0L) {
                    args.setCancel(true);
                    showEnvironmentForm(greenClusterId);
                }
                break;
            }
            // Upgrade-type operations share the checks in beforeDoUpgrade.
            case "upgrade":
            case "bgdeploy":
            case "bizupgrade":
                beforeDoUpgrade(operateKey, args);
                break;
            case "donothing": {
                // Delete needs exactly one selected cluster and the delete permission;
                // confirmation and the deletion itself follow in afterDoOperation and
                // confirmCallBack.
                ListSelectedRowCollection selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows, "请选择要删除的集群。", "不支持删除多个集群。")) {
                    args.setCancel(true);
                    return;
                }
                boolean hasDelPerm = PermissionServiceHelper.clusterDelete();
                if (!hasDelPerm) {
                    getView().showErrorNotification("当前用户无该集群的删除权限。");
                    args.setCancel(true);
                }
                break;
            }
            case "msgbroadcast": {
                ListSelectedRowCollection selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows, "请选择需要广播的集群。", "不支持多个集群同时广播。")) {
                    args.setCancel(true);
                    return;
                }
                boolean hasBroadCastPerm = PermissionServiceHelper.clusterBroadcast();
                if (!hasBroadCastPerm) {
                    getView().showErrorNotification("当前用户无该集群的消息广播权限。");
                    args.setCancel(true);
                }
                break;
            }
            case "bgclustertoggle": {
                // The toggle only checks the selection here; the settings and any running upgrade
                // are checked in afterDoOperation.
                ListSelectedRowCollection selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows, "请选择需要切换的集群。", "不支持多个集群同时切换。"))
                    args.setCancel(true);
                break;
            }
        }
    }

    /**
     * Opens the cluster entity form for editing in a new main tab.
     */
    private void showEnvironmentForm(Long clusterId) {
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setPkId(clusterId);
        bsp.setFormId("mc_environment_entity");
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.EDIT);
        getView().showForm((FormShowParameter)bsp);
    }

    /**
     * Replaces the extended config entry for the given property number with one whose value is the
     * connection string built from redisObj. Removing first leaves a single entry per key, and the
     * new entry references the common config record loaded by that number.
     */
    private void replaceRedisConfig(String key, DynamicObjectCollection extendsConfig, DynamicObject redisObj) {
        DynamicObject algoCommon = BusinessDataServiceHelper.loadSingle("common_conf_entity", "number", new QFilter[] { new QFilter("number", "=", key) });
        extendsConfig.removeIf(conf -> conf.getDynamicObject("confproperty").getString("number").equals(key));
        DynamicObject confObj = extendsConfig.addNew();
        confObj.set("confproperty", algoCommon);
        String connection = RedisConnectionComposer.getConnection(redisObj, true);
        confObj.set("value", connection);
    }

    /**
     * Pushes one cluster's config entries to ZooKeeper and returns a warning string that is either
     * empty or ends in a full-width semicolon.
     */
    private String deploy2Zk(DynamicObject clusterInfo) {
        String clusterName = clusterInfo.getString("number");
        String zkUrl = clusterInfo.getString("zkurl");
        String zkRootPath = clusterInfo.getString("zkrootpath");
        String zkUsername = clusterInfo.getString("zkusername");
        String zkPassword = clusterInfo.getString("zkpassword");
        DynamicObjectCollection configs = clusterInfo.getDynamicObjectCollection("entryentity");
        String warnMsg = "";
        // A single trailing slash is dropped, so "/root/" becomes "/root".
        if (zkRootPath.endsWith("/"))
            zkRootPath = zkRootPath.substring(0, zkRootPath.length() - 1);
        // When both username and password are set, the root path and credentials are folded into
        // the URL: zkUrl + "/root/?user=" + user + "&password=" + decoded password. Otherwise
        // zkUrl stays as stored.
        if (StringUtils.isNotEmpty(zkUsername) && StringUtils.isNotEmpty(zkPassword))
            zkUrl = zkUrl + zkRootPath + "/?user=" + zkUsername + "&password=" +
                    Encrypters.decode(zkPassword);
        DynamicObject redisAlgo = clusterInfo.getDynamicObject("redisalgo");
        DynamicObject redisCache = clusterInfo.getDynamicObject("rediscache");
        DynamicObject redisSession = clusterInfo.getDynamicObject("redissession");
        boolean isGreenCluster = clusterInfo.getBoolean("isgreencluster");
        // For a green cluster, the three Redis objects are loaded again by id through
        // RedisService, with 0 for a missing link, instead of being used as loaded on the cluster
        // record.
        if (isGreenCluster) {
            long redisAlgoId = 0L;
            if (Objects.nonNull(redisAlgo))
                redisAlgoId = redisAlgo.getLong("id");
            long redisCacheId = 0L;
            if (Objects.nonNull(redisCache))
                redisCacheId = redisCache.getLong("id");
            long redisSessionId = 0L;
            if (Objects.nonNull(redisSession))
                redisSessionId = redisSession.getLong("id");
            redisAlgo = RedisService.queryOne(redisAlgoId);
            redisCache = RedisService.queryOne(redisCacheId);
            redisSession = RedisService.queryOne(redisSessionId);
        }
        // Only Redis links that are present replace their config entries. The collection is
        // changed in place before it goes to the deploy helper.
        if (Objects.nonNull(redisAlgo))
            replaceRedisConfig("algo.storage.redis.url", configs, redisAlgo);
        if (Objects.nonNull(redisCache))
            replaceRedisConfig("redis.serversForCache", configs, redisCache);
        if (Objects.nonNull(redisSession))
            replaceRedisConfig("redis.serversForSession", configs, redisSession);
        try {
            DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(clusterName, zkUrl, zkRootPath);
            ZookeeperDeployHelper deployService = new ZookeeperDeployHelper((DefaultZookeeperSender)defaultZookeeperSender, configs);
            String warn = deployService.deployToZookeeper();
            if (StringUtils.isNotEmpty(warn))
                warnMsg = warnMsg + warn + "；";
            return warnMsg;
        } catch (KDException e) {
            LOGGER.error(e.getErrorCode().getMessage());
            throw e;
        } catch (Exception e) {
            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(errorStack);
            throw e;
        }
    }

    /**
     * Handles the uploadResultOfCommon event from the client. An error status hides the loader and
     * shows the file name and description from the JSON payload; other statuses are ignored.
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("uploadResultOfCommon".equals(eventName) && StringUtils.isNotEmpty(eventArgs)) {
            JSONObject jObj = JSON.parseObject(eventArgs);
            if ("error".equals(jObj.getString("status"))) {
                getView().hideLoading();
                getView()
                        .showErrorNotification(String.format("文件[%s]上传失败: %s", jObj.getString("name"),
                                jObj.getString("description")));
            }
        }
    }

    /**
     * Counts tenants per cluster for the page's ids in one query, and normal users only count
     * tenants they hold permission for. For result rows with cluster 7, 7 and 9, the map is {7=2,
     * 9=1}, and clusters with no rows are absent.
     */
    private Map<Long, Integer> getTenantCount4Env(DynamicObjectCollection coll) {
        Map<Long, Integer> clusterMap = new HashMap<>();
        List<Object> envIds = coll.stream().map(c -> c.get("id")).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("cluster", "in", envIds));
        if (UserUtils.isNormalUser()) {
            List<Long> tenantIds = PermissionServiceHelper.getTenantPerm();
            filters.add(new QFilter("id", "in", tenantIds));
        }
        DynamicObjectCollection res = QueryServiceHelper.query("mc_tenants", "cluster", filters.toArray(new QFilter[0]));
        for (DynamicObject data : res) {
            long id = data.getLong("cluster");
            // The first occurrence seeds 0, so the increment below always finds a value.
            if (Objects.isNull(clusterMap.get(id)))
                clusterMap.put(id, 0);
            clusterMap.put(id, clusterMap.get(id) + 1);
        }
        return clusterMap;
    }

    /**
     * Reads the lookup flag of the list's show parameter; billListHyperLinkClick ignores links
     * when it is set.
     */
    private boolean isLookUp() {
        return ((ListShowParameter)getView().getFormShowParameter()).isLookUp();
    }

    /**
     * Clears cached data for the five entities that deploying reads; itemClick calls it before
     * loading the deploy info.
     */
    private void clearDataEntityCache() {
        PermCacheMrg.clearDataEntityCache("mc_environment_entity");
        PermCacheMrg.clearDataEntityCache("mc_redis_entity");
        PermCacheMrg.clearDataEntityCache("common_conf_entity");
        PermCacheMrg.clearDataEntityCache("mc_zookeeper_entity");
        PermCacheMrg.clearDataEntityCache("mc_upgrade_first_record");
    }

    /**
     * Cancels an upgrade-type operation unless exactly one cluster is selected, the user may
     * upgrade, and no upgrade is running. The checks run in order and stop at the first failure,
     * each with its own message.
     */
    private void beforeDoUpgrade(String operateKey, BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection selectedRows = getSelectedRowList();
        if (!isChoseListItem(selectedRows, "请选择需要升级的集群。", "不支持多个集群同时升级。")) {
            e.setCancel(true);
            return;
        }
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            getView().showErrorNotification("当前用户无该集群的升级权限。");
            e.setCancel(true);
            return;
        }
        long clusterId = (Long)selectedRows.get(0).getPrimaryKeyValue();
        boolean isUpdating = UpgradeUtil.isUpdating(clusterId);
        if (isUpdating) {
            getView().showTipNotification("环境正在升级中，无法操作，请升级结束后重试。");
            e.setCancel(true);
            return;
        }
        // An upgrade running on the environment with the id Constants.MC_SELF_ENV_ID blocks
        // upgrades of every cluster.
        boolean isMcSelfUpdating = UpgradeUtil.isUpdating(Constants.MC_SELF_ENV_ID);
        if (isMcSelfUpdating) {
            getView().showTipNotification("当前正在进行自升级操作，请等待升级完成。");
            e.setCancel(true);
            return;
        }
        boolean isBgDeploy = BGUtils.isBGDeploy(clusterId);
        // Blue-green clusters may not use the plain upgrade. bgdeploy and bizupgrade on them need
        // valid data center settings and an existing green cluster. Clusters without a blue-green
        // plan pass here, and bgdeploy then reports the missing plan in afterDoOperation.
        if (isBgDeploy) {
            if (StringUtils.equals(operateKey, "upgrade")) {
                getView().showTipNotification("该集群已配置蓝绿升级方案，请通过蓝绿方案升级。");
                e.setCancel(true);
            } else {
                String msg = BGUtils.checkDcBSettings(clusterId);
                if (StringUtils.isNotBlank(msg)) {
                    getView().showErrorNotification(msg);
                    e.setCancel(true);
                    return;
                }
                long envId = BGUtils.isExistGreenCluster(clusterId);
                if (envId == 0L) {
                    getView().showErrorNotification("该集群未配置绿集群。");
                    e.setCancel(true);
                }
            }
        }
    }
}
