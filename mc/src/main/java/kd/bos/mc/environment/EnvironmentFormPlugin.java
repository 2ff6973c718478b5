/*
 * Runs the cluster configuration form: it sets which buttons a user sees, keeps the configuration
 * rows in step with the common items that must be inherited, guards the blue-green and gray
 * upgrade switches, and checks the advanced settings and the monitor database before a save.
 * Loading or creating a record runs processData and then setEncryptedView, which rebuild and mask
 * the rows before the user edits them. Field edits pass through beforeFieldPostBack,
 * beforeF7Select and propertyChanged, which keep dependent fields consistent. A save goes through
 * beforeDoOperation; when the monitor check asks for confirmation, confirmCallBack sets a
 * page-cache flag and starts the save again, and the next save's monitor check reads and clears
 * that flag.
 */
package kd.bos.mc.environment;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.sec.ProjectSynchronizer;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * description: 集群配置eform
 */
public class EnvironmentFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(EnvironmentFormPlugin.class);
    /**
     * Key of the save toolbar item; it is also the callback id of every monitor confirmation, so
     * confirmCallBack can tell those answers apart.
     */
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_SYNC_PROJECT = "btnsyncproj";
    /**
     * Page-cache key written by confirmCallBack and removed by the next beforeDoOperation, so one
     * confirmation skips the monitor check for a single save only.
     */
    private static final String CACHE_MONITOR_CONFIRMED = "monitor_confirmed";

    /**
     * 权限点与按钮key的映射关系
     */
    private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<String, String[]>() {
        private static final long serialVersionUID = 2253680305247402814L;

        {
            put(PermType.CLUSTER_MODIFY.getCode(), new String[]{BTN_SAVE});
        }
    };

    @Override
    public void initialize() {

        // Only normal users get permission-driven visibility; for other users the save button
        // keeps the visibility the layout gives it.
        if (UserUtils.isNormalUser()) {
            // 先全部隐藏，再根据权限放开
            getView().setVisible(Boolean.FALSE, BTN_SAVE);

            // Every map entry whose permission code appears in the user's cluster permissions has
            // its button keys made visible again.
            List<String> clusterPermDetail = PermissionServiceHelper.getClusterPermDetail();
            List<String[]> collect = PERM_KEY_MAP.entrySet().stream()
                    .filter(e -> clusterPermDetail.contains(e.getKey()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
            collect.forEach(s -> getView().setVisible(Boolean.TRUE, s));
        }

        // The sync-project button is hidden first and then shown only to admins, so every other
        // role ends with it hidden.
        getView().setVisible(Boolean.FALSE, BTN_SYNC_PROJECT);
        if (UserUtils.isAdmin()) {
            getView().setVisible(Boolean.TRUE, BTN_SYNC_PROJECT);
        }
    }

    /**
     * 注册监听器：配置项及绿集群的F7选择、页签及工具栏点击
     */
    @Override
    public void registerListener(EventObject e) {
        // Both F7 fields use this plug-in as their listener, and beforeF7Select tells them apart
        // by property name.
        BasedataEdit userEdit = this.getControl("confproperty");
        userEdit.addBeforeF7SelectListener(this);

        BasedataEdit greenCluster = this.getControl("greencluster");
        greenCluster.addBeforeF7SelectListener(this);

        this.addItemClickListeners("tabap");
        Tab configToolBar = this.getControl("tabap");
        // Cancels the tab's delete click when isdelete is false; createNewRow writes false into
        // rows built from must-inherit common items, so those rows cannot be removed here.
        configToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                if (evt.getOperationKey().equalsIgnoreCase("buttonapdel")) {
                    boolean isDel = (boolean) getModel().getValue("isdelete");
                    if (!isDel) {
                        getView().showErrorNotification("不允许删除公共配置数据！");
                        evt.setCancel(true);
                    }
                }
            }
        });

        // The redis summary field opens a picker in click(), and the sync button on the main
        // toolbar reaches itemClick.
        this.addClickListeners("redisselect");
        this.addItemClickListeners("tbmain", BTN_SYNC_PROJECT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The name is multilingual, and the page title takes its value for the current locale only
        // when that value is non-empty.
        String title = ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue();
        if (StringUtils.isNotEmpty(title)) {
            MainPageUtils.setFormTitle(this.getView(), title);
        }

        // The instance field is editable and the status field visible only while a monitor
        // database is chosen; propertyChanged repeats this when monitordb changes later.
        DynamicObject monitorDb = (DynamicObject) this.getModel().getValue("monitordb");
        boolean isDbNotNull = monitorDb != null;
        this.getView().setEnable(isDbNotNull, "dbinstance");
        this.getView().setVisible(isDbNotNull, "dbstatus");

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new cluster must reference a zookeeper record, and the raw zk fields stay hidden. An
        // existing cluster without that reference shows the raw fields instead and drops the
        // required flag, so it can still be saved.
        if (OperationStatus.ADDNEW.equals(status)) {
            //新建集群，仅显示zookeeper集群，不显示zk原始信息
            this.getView().setVisible(false, "zkurl", "zkrootpath", "zkusername", "zkpassword");
            this.getView().setVisible(true, "zookeeper");
            ((BasedataEdit) this.getView().getControl("zookeeper")).setMustInput(true);
        } else {
            //非新建集群
            DynamicObject zookeeper = (DynamicObject) getModel().getValue("zookeeper");
            if (Objects.isNull(zookeeper)) {
                //zookeeper空显示原始信息
                this.getView().setVisible(true, "zkurl", "zkrootpath", "zkusername", "zkpassword");
                this.getView().setVisible(false, "zookeeper");
                ((BasedataEdit) this.getView().getControl("zookeeper")).setMustInput(false);
            } else {
                //zookeeper不为空显示zookeeper库
                this.getView().setVisible(false, "zkurl", "zkrootpath", "zkusername", "zkpassword");
                this.getView().setVisible(true, "zookeeper");
                ((BasedataEdit) this.getView().getControl("zookeeper")).setMustInput(true);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        // Only the redis summary control is handled; it opens the redis_select form as a modal,
        // and closedCallBack picks up its result under the same action id.
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        getModel().getDataEntity();

        switch (key) {
            case "redisselect":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "redisselect"));
                parameter.setFormId("redis_select");
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Before the save item's own operation runs, zkrootpath is written back through the
            // view's model with its current value and the view is refreshed.
            case BTN_SAVE:
                String root = this.getModel().getDataEntity().getString("zkrootpath");
                this.getView().getModel().setValue("zkrootpath", root);
                this.getView().updateView();
                break;
            case BTN_SYNC_PROJECT:
                syncProject();
                break;
            default:
                break;
        }
    }


    /**
     * 同步开发信息
     */
    private void syncProject() {
        // A null or zero key means the cluster has not been saved yet; the cast assumes a saved
        // key is a Long.
        Object pkValue = getModel().getDataEntity().getPkValue();
        if (pkValue == null || (long) pkValue == 0) {
            this.getView().showErrorNotification("请初始化集群后再同步信息。");
            return;
        }

        // Declared outside the try so the success message after it can read the base URL.
        ProjectSynchronizer synchronizer;
        try {
            long envId = (long) pkValue;
            synchronizer = new ProjectSynchronizer(envId);

            // The steps run in this fixed order with progress 5, 10, 50, 90 and 100. An exception
            // at any step shows and logs the error and returns before the success message, and the
            // finally block hides the loading mask in both cases.
            this.getView().showProgressLoading(new LocaleString("创建开发资源目录 ..."), 5);
            synchronizer.createBaseDirectory();

            this.getView().showProgressLoading(new LocaleString("同步应用仓库资源 ..."), 10);
            synchronizer.syncAppStore();

            this.getView().showProgressLoading(new LocaleString("同步静态资源目录 ..."), 50);
            synchronizer.syncStaticResource();

            this.getView().showProgressLoading(new LocaleString("上传同步描述文件 ..."), 90);
            synchronizer.writeMD5File();

            this.getView().showProgressLoading(new LocaleString("完成开发资源同步"), 100);
        } catch (Exception e) {
            this.getView().showErrorNotification("同步开发资源失败，" + e.getMessage());
            LOGGER.error("同步开发资源失败", e);
            return;
        } finally {
            this.getView().hideLoading();
        }
        this.getView().showMessage(String.format("同步开发资源成功，开发文件地址为%s", synchronizer.getBaseUrl()));
    }

    /**
     * 选择绿集群及配置项前的过滤，避免配置项重复选择
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // A green cluster may not pick a green cluster of its own. For the green-cluster list, the
        // form receives the custom parameter chooseGreenCluster as the string "true".
        String name = beforeF7SelectEvent.getProperty().getName();
        FormShowParameter fsp = beforeF7SelectEvent.getFormShowParameter();
        if ("greencluster".equals(name)) {
            if (isGreenCluster()) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showErrorNotification("绿集群不能选择配置绿集群。");
                return;
            }

            if (fsp instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter) fsp;
                listShowParameter.setCustomParam("chooseGreenCluster", true + "");
            }
            return;
        }

        // Collects the item ids already used on every other row. The current row is skipped so
        // that its own item still appears in the list. For example, rows holding items 11, 12 and
        // none with row 1 current give {11}, so 12 remains selectable.
        if ("confproperty".equals(name)) {
            int count = getModel().getEntryRowCount("entryentity");
            int currRow = getModel().getEntryCurrentRowIndex("entryentity");
            Set<Long> configSet = new HashSet<>();
            for (int i = 0; i < count; i++) {
                // 不处理当前点击的行
                if (i != currRow) {
                    Object o = getModel().getValue("confproperty", i);
                    if (o != null) {
                        DynamicObject dynamicObject = (DynamicObject) o;
                        configSet.add(dynamicObject.getLong("id"));
                    }
                }
            }

            // Also limits the list to items whose inheritnature is "0"; items marked "1" are the
            // must-inherit ones that processData adds itself.
            if (fsp instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter) fsp;
                // 排除已选的配置项及必须继承的配置项
                listShowParameter
                        .getListFilterParameter()
                        .setFilter(
                                new QFilter("id", "not in", configSet)
                                        .and(new QFilter("inheritnature", "=", "0")));
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Shares its work with the private afterLoadData, which rebuilds the rows, masks them and
        // sets visibility.
        afterLoadData();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 未启用蓝绿部署时隐藏蓝绿集群选项
        if (!BGUtils.enableBGDeploy()) {
            this.getView().setVisible(false, "bgcluster", "greencluster");
        }
        processData();
        setEncryptedView();
        this.getView().setVisible(Boolean.FALSE, "syncblueconfigs");
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        if (source instanceof FieldEdit) {
            FieldEdit field = (FieldEdit) source;
            String key = field.getFieldKey();
            Object value = e.getValue();

            switch (key) {
                // Each check below cancels the post-back and calls updateView on the field, so the
                // checkbox shows its previous value again. The checks run in order: green cluster,
                // gray upgrade already on, unsaved record, upgrade in progress, then the
                // prerequisites reported by checkDcASettings.
                case "bgcluster":
                    if (isGreenCluster()) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        this.getView().showErrorNotification("绿集群无法启用蓝绿升级。");
                        return;
                    }
                    DynamicObject dataEntity = getModel().getDataEntity();
                    // A record that has not been saved has the key 0L, which the second check uses
                    // to ask the user to save first.
                    Long pkValue = (Long) dataEntity.getPkValue();
                    boolean newValue = CommonUtils.getBoolean(value);
                    boolean isEnableGray = dataEntity.getBoolean("grayupgrade");
                    if (newValue && isEnableGray) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        this.getView().showErrorNotification("灰度升级和蓝绿升级不可同时开启。");
                        break;
                    }
                    if (newValue && pkValue.equals(0L)) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        this.getView().showTipNotification("请先保存集群信息再启用蓝绿升级。");
                        break;
                    }
                    // Unlike the two checks above, this one and the prerequisite check also run
                    // when the switch is being turned off.
                    if (BGUtils.isBGUpdating(pkValue)) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        this.getView().showErrorNotification("集群正在升级中，不可切换启用状态。");
                        break;
                    }
                    // 蓝绿升级前置检查
                    String warmMsg = BGUtils.checkDcASettings(pkValue);
                    if (StringUtils.isNotEmpty(warmMsg)) {
                        e.setCancel(true);
                        this.getView().updateView("bgcluster");
                        this.getView().showErrorNotification(warmMsg);
                    }
                    break;
                // Mirrors the bgcluster rule from the other side: gray upgrade cannot be turned on
                // while blue-green is on, and turning it off is always allowed.
                case "grayupgrade":
                    boolean isBgCluster = (boolean) getModel().getValue("bgcluster");
                    if (CommonUtils.getBoolean(value) && isBgCluster) {
                        e.setCancel(true);
                        this.getView().updateView("grayupgrade");
                        this.getView().showErrorNotification("灰度升级和蓝绿升级不可同时开启。");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The large text field keeps its text in a tag field; the "value" case and the default
        // case copy changes between the visible field and the tag field in both directions. Only
        // the first entry of the change set is used.
        LargeTextEdit valueName = this.getControl("value");
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propName) {
            //环境配置
            case "value":
                getModel().setValue(valueName.getTagFieldKey(), newValue, rowIndex);
                break;
            //配置项名
            case "confproperty":
                // A cleared item leaves the row untouched. For a chosen item, the row takes its
                // encryption flag and either the mask "******" or the item's value.
                if (Objects.nonNull(newValue)) {
                    boolean isEncrypt = ((DynamicObject) newValue).getBoolean("isencrypt");
                    getModel().setValue("isencrypt", isEncrypt, rowIndex);
                    if (isEncrypt) {
                        getModel().setValue("value", "******", rowIndex);
                    } else {
                        Object value = ((DynamicObject) newValue).get("value");
                        getModel().setValue("value", value, rowIndex);
                    }
                }
                break;
            //zookeeper集群
            case "zookeeper":
                // Copies url, root path, user name and password from the chosen zookeeper record
                // into the raw zk fields; clearing the reference leaves those fields as they are.
                DynamicObject zk = (DynamicObject) getModel().getValue("zookeeper");
                if (Objects.nonNull(zk)) {
                    getModel().setValue("zkurl", zk.getString("url"));
                    getModel().setValue("zkrootpath", zk.getString("rootpath"));
                    getModel().setValue("zkusername", zk.getString("username"));
                    getModel().setValue("zkpassword", zk.getString("password"));
                }
                break;
            // 监控数据库
            case "monitordb":
                // Changing the database empties the instance and sets the status to "0", since the
                // old instance name was checked against the previous database.
                boolean isDbNotNull = newValue != null;
                this.getView().setEnable(isDbNotNull, "dbinstance");
                this.getView().setVisible(isDbNotNull, "dbstatus");
                this.getModel().setValue("dbinstance", "");
                this.getModel().setValue("dbstatus", "0");
                break;
            case "dbinstance":
                // Each new instance name is checked at once, so dbstatus is current before a save
                // reads it.
                this.checkDbInstance(String.valueOf(newValue));
                break;
            case "redisselect":
                // A blank summary means the selection was removed, so the three redis references
                // are cleared with it.
                if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                    getModel().setValue("redisalgo", null);
                    getModel().setValue("rediscache", null);
                    getModel().setValue("redissession", null);
                }
                break;
            default:
                // Edits to the tag field are copied back to the visible value field on the same
                // row.
                if (valueName.getTagFieldKey().equals(propName)) {
                    getModel().setValue(valueName.getKey(), newValue, rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        Object source = e.getSource();
        // Save runs these checks in order: modify permission, each advanced setting row, duplicate
        // keys, and finally the monitor database. The first failure cancels the save and returns.
        if (source instanceof Save) {

            // 获取当前用户是否有集群修改权限，没有权限不允许进行保存操作
            boolean hasModifyPerm = PermissionServiceHelper.clusterModify();
            if (!hasModifyPerm) {
                getView().showErrorNotification("当前用户无该集群的修改权限。");
                e.setCancel(true);
                return;
            }

            DynamicObjectCollection advanceConfigs = this.getModel().getEntryEntity("advanceconfig");
            for (DynamicObject advanceConfig : advanceConfigs) {
                String advanceKey = advanceConfig.getString("advancekey");
                String advanceValue = advanceConfig.getString("advancevalue");
                //拦截优先dm包中相关特殊字符
                if ("mc.upgrade.prioritydm".equals(advanceKey) && this.priorityDmValidation(advanceValue)) {
                    this.getView().showErrorNotification(String.format("配置项[%s]中,若需要优先执行多个dm包请用','进行分隔。", "mc.upgrade.prioritydm"));
                    e.setCancel(true);
                    return;
                }
                // The upload server is tested with HttpsHelper.connect only when it is given; an
                // empty value is allowed.
                if ("mc.upload.server".equals(advanceKey) && StringUtils.isNotEmpty(advanceValue) && !HttpsHelper.connect(advanceValue)) {
                    this.getView().showErrorNotification(String.format("nginx服务地址:%s 无法链接,请检查地址是否正确。", advanceValue));
                    e.setCancel(true);
                    return;
                }
            }

            // checkDuplicateKey returns null when all keys are distinct; otherwise it returns the
            // repeated keys joined by ", ".
            String duplicateKey = this.checkDuplicateKey(advanceConfigs);
            if (StringUtils.isNotEmpty(duplicateKey)) {
                this.getView().showErrorNotification(String.format("配置项[%s]重复,请删除多余配置项。", duplicateKey));
                e.setCancel(true);
                return;
            }
            //Monitor存储过程校验
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject monitorDb = dataEntity.getDynamicObject("monitordb");
            boolean monitorConfirmed = Boolean.TRUE.toString().equals(this.getPageCache().get(CACHE_MONITOR_CONFIRMED));
            this.getPageCache().remove(CACHE_MONITOR_CONFIRMED);
            if (monitorDb != null && !monitorConfirmed) {
                String instance = dataEntity.getString("dbinstance");
                if (StringUtils.isBlank(instance)) {
                    e.setCancel(true);
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(BTN_SAVE, this);
                    this.getView().showConfirm("Monitor数据库未配置实例名，是否继续？", MessageBoxOptions.OKCancel, listener);
                    return;
                }
                // Writes dbstatus to the model, and the next lines read that value.
                this.checkDbInstance(instance);

                String dbStatus = dataEntity.getString("dbstatus");
                if (!StringUtils.equals(dbStatus, "1")) {
                    e.setCancel(true);
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(BTN_SAVE, this);
                    this.getView().showConfirm("Monitor数据库配置实例名不存在，是否继续？", MessageBoxOptions.OKCancel, listener);
                } else {
                    // 存储过程校验
                    SqlHelper sqlHelper = new SqlHelper(monitorDb);
                    try {
                        String error = DbExecHelper.checkProcedures(sqlHelper, instance);
                        if (StringUtils.isNotEmpty(error)) {
                            e.setCancel(true);
                            ConfirmCallBackListener listener = new ConfirmCallBackListener(BTN_SAVE, this);
                            this.getView().showConfirm(error + "，是否继续？", MessageBoxOptions.OKCancel, listener);
                        }
                    } catch (Exception ex) {
                        LOGGER.error("check monitor procedure error.", ex);
                        e.setCancel(true);
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(BTN_SAVE, this);
                        this.getView().showConfirm("存储过程检查异常，" + ex.getMessage() + "，是否继续？", MessageBoxOptions.OKCancel, listener);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        String operateKey = args.getOperateKey();
        // 同步蓝集群配置事件
        if (source instanceof Donothing && "syncblueconfigs".equals(operateKey)) {
            // The blue-config sync runs as a Donothing operation. A key of 0 marks a green cluster
            // that has not been saved, and a blue id of 0 means no blue cluster references this
            // one.
            Long envId = (Long) this.getModel().getDataEntity().getPkValue();
            if (envId == 0) {
                this.getView().showTipNotification("新增绿集群无需同步配置。");
                return;
            }
            long blueClusterId = BGUtils.getBlueClusterId(envId);
            if (blueClusterId == 0) {
                this.getView().showTipNotification("绿集群未被引用，无法进同步。");
                return;
            }

            // The sync runs in a new transaction; on an exception it is marked for rollback, so
            // the database writes from syncBlueConfigs are undone, and the finally block closes it
            // either way. The success notice appears only when the try completes.
            TXHandle tx = TX.requiresNew();
            try {
                LOGGER.info("开始执行蓝绿集群切换");
                BGUtils.syncBlueConfigs(blueClusterId, envId);
                // Replaces the page rows with the rows just stored for this cluster, so the form
                // shows the synced configuration.
                this.reloadConfigs(envId);
                LOGGER.info("蓝绿集群切换成功");
            } catch (Exception e) {
                tx.markRollback();
                this.getView().showErrorNotification("同步配置失败，请查看相关日志信息。");
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return;
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
            this.getView().showSuccessNotification("同步配置成功");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (StringUtils.equals(e.getActionId(), "redisselect")) {
            // No return data means the picker closed without a result, and the current redis
            // fields are kept.
            Map returnData = (Map) e.getReturnData();
            if (Objects.isNull(returnData)) {
                return;
            }
            DynamicObject redisAlgo = (DynamicObject) returnData.get("redisalgo");
            DynamicObject redisCache = (DynamicObject) returnData.get("rediscache");
            DynamicObject redisSession = (DynamicObject) returnData.get("redissession");

            // Builds a summary with one part per chosen reference. For example, algo "r1", cache
            // "r2" and no session give "redis algo:r1;redis缓存:r2;"; removeEnd then drops the
            // trailing ";".
            StringBuilder redisSelect = new StringBuilder();
            if (Objects.nonNull(redisAlgo)) {
                redisSelect.append("redis algo:").append(redisAlgo.getString("name")).append(";");
            }
            if (Objects.nonNull(redisCache)) {
                redisSelect.append("redis缓存:").append(redisCache.getString("name")).append(";");
            }
            if (Objects.nonNull(redisSession)) {
                redisSelect.append("redis会话:").append(redisSession.getString("name"));
            }

            this.getModel().setValue("redisalgo", redisAlgo);
            this.getModel().setValue("rediscache", redisCache);
            this.getModel().setValue("redissession", redisSession);
            String redisInfo = org.apache.commons.lang3.StringUtils.removeEnd(redisSelect.toString(), ";");
            this.getModel().setValue("redisselect", redisInfo);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // The confirmed save runs the save operation again, so its plug-in still checks ZooKeeper,
        // encrypts rows and writes the audit; only the monitor check that raised this prompt is
        // skipped.
        if (StringUtils.equals(callBackId, BTN_SAVE) && MessageBoxResult.Yes.equals(e.getResult())) {
            // The flag has to be in the cache before the save starts, because beforeDoOperation
            // reads it during that save.
            this.getPageCache().put(CACHE_MONITOR_CONFIRMED, Boolean.TRUE.toString());
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        this.processData();
        this.setEncryptedView();
        this.getModel().setValue("isgreencluster", true);
        this.getModel().setValue("bgcluster", false);
    }

    /**
     * 刷新配置信息
     */
    private void reloadConfigs(Long clusterId) {
        // Loads the stored entry rows of the cluster and rebuilds the page rows from them, one new
        // row per stored config. The rows are filled between beginInit and endInit, and the entry
        // is refreshed after each row. The loaded value_tag is not copied into the rows here.
        String selectProperties =
                "entryentity.confproperty,entryentity.value,entryentity.value_tag,entryentity.seq,entryentity.isdelete,entryentity.isencrypt";
        DynamicObject[] entities =
                BusinessDataServiceHelper.load(
                        "mc_environment_entity",
                        selectProperties,
                        new QFilter[]{new QFilter("id", "=", clusterId)});

        DynamicObjectCollection configs = entities[0].getDynamicObjectCollection("entryentity");

        this.getModel().deleteEntryData("entryentity");

        this.getModel().beginInit();
        for (DynamicObject config : configs) {
            int currentRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("confproperty", config.get("confproperty"), currentRow);
            this.getModel().setValue("value", config.get("value"), currentRow);
            this.getModel().setValue("isencrypt", config.get("isencrypt"), currentRow);
            this.getModel().setValue("isdelete", config.get("isdelete"), currentRow);
            this.getView().updateView("entryentity");
        }
        this.getModel().endInit();
    }

    /**
     * 删除配置项已失效的分录
     *
     * @param clusterId 集群主键
     * @param needDeleteConfigs 需要删除的分录主键
     */
    private void deleteOverdueConfigs(Long clusterId, Set<Long> needDeleteConfigs) {
        // Writes straight to the database when the form loads, independent of the form's own save.
        // A null result, when no record with this key is stored, or an empty id set leaves
        // everything unchanged; otherwise the matching entries are removed and the record is
        // saved.
        DynamicObject confInfo =
                BusinessDataServiceHelper.loadSingle(
                        "mc_environment_entity",
                        "entryentity",
                        new QFilter[]{new QFilter("id", "=", clusterId)});
        if (Objects.nonNull(confInfo)) {
            DynamicObjectCollection configs = confInfo.getDynamicObjectCollection("entryentity");
            if (!needDeleteConfigs.isEmpty()) {
                Iterator<DynamicObject> iterator = configs.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    Long entryId = (Long) next.get("id");
                    if (needDeleteConfigs.contains(entryId)) {
                        iterator.remove();
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{confInfo});
            }
        }
    }

    /**
     * Must-inherit common items are the leaf items whose inheritnature is "1"; processData places
     * them at the top of the rows.
     */
    private DynamicObject[] getMustInheritConfigs() {
        return BusinessDataServiceHelper.load(
                "common_conf_entity",
                "id, name, value, inheritnature",
                new QFilter[]{
                        new QFilter("inheritnature", "=", "1").and(new QFilter("isleaf", "=", true))});
    }

    /**
     * Unboxes the model value, so a null value in the model would throw here.
     */
    private boolean isGreenCluster() {
        return (boolean) this.getModel().getValue("isgreencluster");
    }

    // 检查配置项名是否重复，返回重复的配置项名
    private String checkDuplicateKey(DynamicObjectCollection advanceConfigs) {
        // CollectionUtils.disjunction with the distinct set leaves only the extra occurrences. For
        // example, [a, b, a, a] minus {a, b} leaves [a, a], which returns "a"; [a, a, b, b, c]
        // returns "a" and "b" in HashSet order.
        List<String> keysList = new ArrayList<>();
        for (DynamicObject x : advanceConfigs) {
            keysList.add(x.getString("advancekey"));
        }
        Set<Object> set = new HashSet<>(keysList);
        List disjunction = (List) CollectionUtils.disjunction(keysList, set);
        if (!disjunction.isEmpty()) {
            return String.join(", ", new HashSet<>(disjunction));
        }
        return null;
    }

    // 验证优先执行的dm包
    private boolean priorityDmValidation(String str) {
        // A character class of ASCII and full-width punctuation, and find stops at the first
        // match. Letters, digits, spaces, the ASCII comma, '-' and '_' are not in the class.
        String regEx =
                "[`~!@#$%^&*()+=|{}':;\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    private void processData() {
        // First pass over the rows. For each row with an item, the item object is given the row's
        // value, so rows rebuilt from it keep what the user entered, and an empty value_tag is
        // filled from value. Rows with isdelete false are collected as the page's must-inherit
        // set. Rows whose item is gone have their entry keys queued for deletion.
        Long envId = (Long) this.getModel().getDataEntity().getPkValue();
        Set<Long> needDeleteConfigs = new HashSet<>();
        Set<DynamicObject> pageConfigs = new HashSet<>();
        Set<DynamicObject> pageMustInheritConfigs = new HashSet<>();

        DynamicObjectCollection envConfigs = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject conf : envConfigs) {
            DynamicObject o = (DynamicObject) conf.get("confproperty");
            if (o != null) {
                o.set("value", conf.get("value"));
                if (StringUtils.isEmpty((String) conf.get("value_tag"))) {
                    conf.set("value_tag", conf.get("value"));
                }
                pageConfigs.add(o);
                if (!conf.getBoolean("isdelete")) {
                    pageMustInheritConfigs.add(o);
                }
            } else {
                needDeleteConfigs.add((Long) conf.getPkValue());
            }
        }
        //配置项已不存在的分录需要删除
        deleteOverdueConfigs(envId, needDeleteConfigs);

        // 以下逻辑为公共配置项的继承加载
        DynamicObject[] mustInheritConfigs = getMustInheritConfigs();
        if (mustInheritConfigs == null) {
            return;
        }

        //无需删除的分录，且必须继承的配置与页面继承的配置数量一致
        if (needDeleteConfigs.isEmpty()
                && (mustInheritConfigs.length == 0 && pageMustInheritConfigs.isEmpty()
                || mustInheritConfigs.length == pageMustInheritConfigs.size())) {
            //判断mustInheritConfigs和pageMustInheritConfigs中元素是否完全一致
            boolean isNeedChange = false;
            for (DynamicObject dbConfig : mustInheritConfigs) {
                boolean exist = false;
                for (DynamicObject page_c : pageMustInheritConfigs) {
                    if (dbConfig.getLong("id") == page_c.getLong("id")) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    isNeedChange = true;
                    break;
                }
            }
            //完全一致则无需重建分录
            if (!isNeedChange) {
                return;
            }
        }

        // Page items that match a must-inherit id give their value to that item, so an inherited
        // row keeps the user's value. Every other page item stays as a user row.
        Set<DynamicObject> userConfigs = new HashSet<>();
        if (mustInheritConfigs.length > 0) {
            for (DynamicObject page_conf : pageConfigs) {
                boolean isMust = false;
                for (DynamicObject must_conf : mustInheritConfigs) {
                    if (page_conf.getLong("id") == must_conf.getLong("id")) {
                        must_conf.set("value", page_conf.getString("value"));
                        isMust = true;
                        break;
                    }
                }
                if (!isMust) {
                    userConfigs.add(page_conf);
                }
            }
        } else {
            userConfigs = pageConfigs;
        }

        // 清空分录后重新添加
        this.getModel().deleteEntryData("entryentity");
        if (mustInheritConfigs.length > 0) {
            //先加载必须继承的配置信息
            for (DynamicObject d : mustInheritConfigs) {
                int currentRow = this.getModel().createNewEntryRow("entryentity");
                createNewRow(currentRow, d, false);
                this.getView().setEnable(false, currentRow, "confproperty");
            }
        }

        //添加用户定义而非必须继承的配置
        for (DynamicObject d : userConfigs) {
            int currentRow = this.getModel().createNewEntryRow("entryentity");
            createNewRow(currentRow, d, true);
        }
    }

    private void setEncryptedView() {
        // Masks rows by comparing each row's item id with every common item (rows times items).
        // When an item has stopped being encrypted, the row's stored mask is cleared to an empty
        // string before the flag is updated, and encrypted rows show "******".
        DynamicObjectCollection commonCol = QueryServiceHelper.query("common_conf_entity", "id, isencrypt", null);
        DynamicObjectCollection evnCol = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        for (int i = 0; i < evnCol.size(); i++) {
            for (DynamicObject commonObj : commonCol) {
                if (commonObj.getLong("id") == ((DynamicObject) evnCol.get(i)).getLong("confproperty_id")) {
                    boolean isEncrypt = commonObj.getBoolean("isencrypt");
                    //公共配置已取消加密时清空原加密值
                    if (((DynamicObject) evnCol.get(i)).getBoolean("isencrypt") && !isEncrypt) {
                        this.getModel().setValue("value", "", i);
                    }
                    this.getModel().setValue("isencrypt", isEncrypt, i);
                    if (isEncrypt) {
                        this.getModel().setValue("value", "******", i);
                    }
                }
            }
        }
    }

    /**
     * Runs the rebuild before masking, because setEncryptedView works on the rebuilt rows.
     */
    private void afterLoadData() {
        this.processData();
        setEncryptedView();
        // Guests lose every editing control, including save, adding and deleting rows and advanced
        // settings.
        if (UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, BTN_SAVE, "buttonapnew", "buttonapdel", "addadvance", "deleteadvence");
        }

        if (!isGreenCluster()) {
            this.getView().setVisible(false, "syncblueconfigs");
            this.getView().setVisible(true, "bgcluster");
        } else {
            this.getView().setVisible(true, "syncblueconfigs");
            this.getView().setVisible(false, "bgcluster");
        }
        // Applied after the green or blue branch so that, with blue-green deployment off, both
        // fields end up hidden whatever that branch did.
        if (!BGUtils.enableBGDeploy()) {
            this.getView().setVisible(false, "bgcluster", "greencluster");
        }

        String instance = (String) this.getModel().getValue("dbinstance");
        // Refreshes dbstatus for the loaded instance, then resets the change flag so the rebuild
        // and these updates are not seen as user edits.
        this.checkDbInstance(instance);
        getModel().setDataChanged(false);
    }

    /**
     * Fills a rebuilt row from an item object; isDelete is true for user rows and false for
     * must-inherit rows.
     */
    private void createNewRow(int currentRow, DynamicObject d, boolean isDelete) {
        this.getModel().setValue("value", d.get("value"), currentRow);
        this.getModel().setValue("value_tag", d.get("value"), currentRow);
        // The item is set as the object that carries the row's value, since its change writes the
        // item's value into the row. The isDelete flag decides whether the tab's delete button will
        // accept the row.
        this.getModel().setValue("confproperty", d, currentRow);
        this.getModel().setValue("isdelete", isDelete, currentRow);
    }

    private void checkDbInstance(String instance) {
        // A blank instance name always yields status "0" without touching the database.
        if (StringUtils.isBlank(instance)) {
            this.getModel().setValue("dbstatus", "0");
            return;
        }
        // The status is "1" only when the monitor database's own instance and the given instance
        // both exist; because of the && the second lookup is skipped when the first fails.
        DynamicObject db = (DynamicObject) this.getModel().getValue("monitordb");
        String instanceName = db.getString("instancename");
        SqlHelper sqlHelper = new SqlHelper(db);
        boolean exists = sqlHelper.dbExists(instanceName) && sqlHelper.dbExists(instance);
        this.getModel().setValue("dbstatus", exists ? "1" : "0");
    }
}
