/*
 * Drives the form that edits one data center of a tenant. It fills the fields and database lists
 * from a stored DataCenter, probes each configured database instance, and on save validates the
 * input, builds a DataCenter with its DataBase list and writes it through DataCenterService in a
 * new transaction. Databases sit in four entries: the main split list, metadata lists A and B, and
 * an archive list. Lists A and B reuse the main field keys with "a" or "b" appended. Status fields
 * hold "1" (missing) or "2" (exists), and createDB, hasNoCreated and the save path read them.
 * Confirm prompts return through confirmCallBack and child forms through closedCallBack, each
 * keyed by a callback id.
 */
package kd.bos.mc.datacenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.login.utils.DateUtils;
import kd.bos.mc.MCDBType;
import kd.bos.mc.MCProperties;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.ArchiveKeyService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.YZJApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Apart from constants, the only instance field is isSetValue; all other state lives in the form
 * model and is read back on each event. Listeners for uploads, the main key picker, clicks and
 * cell clicks are attached in registerListener.
 */
public class MCDataCenterformPlugin extends AbstractFormPlugin
        implements ClickListener, BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {
    /**
     * Field key of the data center code. Saving rejects a code that DataCenterService reports as
     * already used. Changing the code fills every blank instance name from the new code in
     * propertyChanged.
     */
    private static final String DATACENER_CODE = "code";
    /**
     * Action ids passed to SyncDataCenterUpdater.getShowParameter, which closedCallBack switches
     * on when that form closes. EXE_ONLY_ADMIN_PHONE is also the callback id of the admin-phone
     * re-sync confirm, so both confirmCallBack and closedCallBack handle it.
     */
    public static final String EXE_DATA_CENTER = "exeDataCenter";
    public static final String EXE_SYNCHRONIZATION = "exeSynchronization";
    public static final String EXE_ONLY_ADMIN_PHONE = "exeOnlyAdminPhone";
    /**
     * Status values for database rows. "1" means not yet created and "2" means it exists, as
     * setDbStatus writes them.
     */
    private static final String NEED_YES = "1";
    private static final String NEED_NO = "2";
    /**
     * Base keys for the per-row status and error-report fields. Lists A and B use the same keys
     * with "a" or "b" appended, so "status", "statusa" and "statusb" all pass the contains check
     * in cellClick.
     */
    private static final String DB_STATE = "status";
    private static final String DB_REPORT = "report";
    /**
     * Tenant id kept as text in the model. It is parsed with Long.parseLong when saving and for
     * the blue-green cluster lookup. An empty value makes afterBindData and hasMultiMeta stop
     * early.
     */
    private static final String TENANT_ID = "tenantid";
    /**
     * Multi-select key field of a database row. Each element holds the key record at index 1 and
     * its id under "fbasedataid_id"; getSaveDBList, beforeF7Select and creatReadDB all read it
     * that way.
     */
    private static final String DB_SPLIT = "db_split";
    private static final String DB_NAME = "dbname";
    /**
     * Keys of the map sent to the parent view through returnDataToParent, after a plain save or
     * after the updater form closes.
     */
    private static final String PARAM_DATA_CENTER_OBJECT = "dataCenterObject";
    private static final String PARAM_IS_NEW = "isNew";
    private static final String BUTTON_OK = "btnok";
    private static final String BUTTON_UPLOAD = "uploadbtn";
    private static final String BUTTON_CREATEDB = "createdb";
    private static final String BUTTON_NEWENTITY = "newentity";
    private static final String BUTTON_DELENTITY = "delentity";
    private static final String BUTTON_NEWENTITY_META = "newentitymeta";
    private static final String BUTTON_DELENTITY_META = "delentitymeta";
    private static final String BUTTON_DB_RULE = "dbrule";
    private static final String BUTTON_ADD_READDB = "addreaddb";
    private static final String BUTTON_ADD_READDB_META = "addreaddbmeta";
    /**
     * RADIO_NEW and RADIO_PRIVATE are both "3", but they belong to different radio groups
     * (CHOICE_GROUP and YUNZHIJIA_GOURP). Compare them only against their own group.
     */
    private static final String RADIO_NEW = "3";
    private static final String RADIO_REGISTER = "2";
    private static final String RADIO_SHARE = "1";
    private static final String RADIO_PRIVATE = "3";
    private static final String RADIO_PUBLIC = "2";
    private static final String RADIO_NOUSE = "1";
    private static final String YUNZHIJIA_GOURP = "yunzhijiagroup";
    private static final String CHOICE_GROUP = "choicegroup";
    private static final String PANEL_NEW = "panelnew";
    private static final String PANEL_SHARE = "panelshare";
    private static final String PANEL_REGISTER = "panelregister";
    private static final String PANEL_YZJ_CHOICE = "panelyzjbutton";
    /**
     * Key of the main split list. The metadata list keys are this key plus "a" or "b", so helpers
     * can build a list key from a suffix and get a suffix back by removing "entryentity".
     */
    private static final String MAIN_LIST = "entryentity";
    private static final String META_A_LIST = "entryentitya";
    private static final String META_B_LIST = "entryentityb";
    private static final String DB_SOURCE = "dbsource";
    private static final String DB_INSTANCE = "dbinstance";
    private static final String DB_READONLY = "isreadonly";
    private static final String DB_LOADFACTOR = "loadfactor";
    /**
     * Holds the row's key numbers joined by commas, for example "x.a,x.b". dbPropertyChanged
     * writes it from the picked keys, and the status probes split it back into a list.
     */
    private static final String DB_ID = "dbid";
    private static final String DB_IS_DEFAULT = "isdefault";
    private static final String ENABLE_DB_READ = "dbreadonly";
    /**
     * Tab container for the A and B metadata pages. getCurrentMetaSuffix reads the active page to
     * decide which metadata list the meta buttons act on.
     */
    private static final String TAB_META = "tabap";
    private static final String TAB_META_A = "tabpageap";
    private static final String TAB_META_B = "tabpageap1";
    /**
     * These share their values with BUTTON_NEWENTITY_META and BUTTON_DELENTITY_META, so only one
     * name of each pair can be a case label in click.
     */
    private static final String BUTTON_CREATE_META = "newentitymeta";
    private static final String BUTTON_DELETE_META = "delentitymeta";
    // 归档库配置
    private static final String ARCHIVE_DB_LIST = "archiveentryentity";
    /**
     * Adds an archive row for the first selected main-list row. afterBindData shows it only when
     * the "mc.archive.config" system flag is on.
     */
    private static final String BUTTON_ADD_ARCHIVE_DB = "addarchivedb";
    private static final String BUTTON_DELETE_ARCHIVE_DB = "delentityarchive";
    private static final String ARCHIVE_DB_NAME = "archivedbname";
    private static final String ARCHIVE_DB_KEY_NUMBER = "archivekeynumber";
    private static final String ARCHIVE_DB_DESC = "archivedbdesc";
    private static final String ARCHIVE_DB_ROUTE_KEY = "routekey";
    private static final String ARCHIVE_DB_INSTANCE = "archivedbinstance";
    private static final String ARCHIVE_DB_SOURCE = "archivedbsource";
    private static final String ARCHIVE_DB_STATUS = "archivedbstatus";
    /**
     * Serves both as the button key and as the field key that holds the ES archive settings as
     * JSON text. showESArchive passes that text to the child form, and closedCallBack overwrites
     * it with the returned data.
     */
    private static final String BUTTON_ES_ARCHIVE = "eslogarchiveinfo";

    // ES存储日志配置
    private static final String ES_BASEDATA_LIST = "eslog";
    /**
     * ES log toggle. propertyChanged asks for confirmation on each user change, and reverts an
     * enable at once when no ES cluster is set.
     */
    private static final String ENABLE_ESLOG = "iseslogenable";
    private static final String ES_CLUSTER = "escluster";
    private static final String RADIO_BUTTON_NEW = "radionew";
    private static final String DATA_CENTER_LOGIN_TYPE = "logintype";
    private static final String DATA_CENTER_SSO_PLUGIN = "ssoplugin";
    /**
     * Login type values. The login type field stores the selection as a sorted, comma-wrapped
     * string such as ",0,2,", built by getTypeValueByList. The names below are the combo captions.
     */
    private static final String LOGIN_TYPE_PUBLIC = "0";
    private static final String LOGIN_TYPE_PUBLIC_NAME = "公有云云之家";
    private static final String LOGIN_TYPE_PRIVATE = "1";
    private static final String LOGIN_TYPE_PRIVATE_NAME = "私有云云之家";
    private static final String LOGIN_TYPE_SELF = "2";
    private static final String LOGIN_TYPE_SELF_NAME = "自建账号";
    private static final String LOGIN_TYPE_SSO = "3";
    private static final String LOGIN_TYPE_SSO_NAME = "第三方认证";
    private static final String DATA_CENTER_DOMAIN = "datacenterdomain";
    /**
     * Set before the plugin writes ENABLE_ESLOG itself, so propertyChanged skips the confirm
     * prompt for that write.
     */
    private boolean isSetValue;
    // olap 服务相关
    private static final String OLAP_LIST = "olap";
    /**
     * Field of the budget OLAP selection. It is saved as an id, with 0 meaning none, and after a
     * successful save it is pushed to the remote service with type "budget".
     */
    private static final String OLAP_BUDGET = "olapbudget";

    /**
     * These controls are enabled or disabled together in afterCreateNewData.
     */
    private static final String[] BUTTONS =
        {"btnok", "createdb", "addreaddb", "addarchivedb", "addreaddbmeta", "newentity", "delentity", "newentitymeta",
            "delentitymeta", "delentityarchive", "dbrule",};

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCDataCenterformPlugin.class);

    /**
     * Attaches listeners before the form is shown. Only the main list's key picker is routed to
     * beforeF7Select, so the pickers of the metadata lists are not filtered by this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        Button uploadBtn = this.getControl(BUTTON_UPLOAD);
        uploadBtn.addUploadListener(this);
        BasedataEdit dbSplit = this.getControl(DB_SPLIT);
        dbSplit.addBeforeF7SelectListener(this);
        // DB_IS_DEFAULT and ENABLE_DB_READ are registered here as well, but click has no case for
        // their keys; their effects come from propertyChanged.
        this.addClickListeners(BUTTON_OK, BUTTON_CREATEDB, BUTTON_DB_RULE,
            // 业务库区域
            BUTTON_NEWENTITY, BUTTON_DELENTITY,
            // 元数据区域
            BUTTON_CREATE_META, BUTTON_DELETE_META, DB_IS_DEFAULT, BUTTON_ADD_READDB, ENABLE_DB_READ,
            BUTTON_ADD_READDB_META,
            // 归档库
            BUTTON_ADD_ARCHIVE_DB, BUTTON_DELETE_ARCHIVE_DB,
            // es归档
            BUTTON_ES_ARCHIVE);

        // All four entry grids report cell clicks to cellClick, which acts only on status columns.
        EntryGrid entry = this.getControl(MAIN_LIST);
        entry.addCellClickListener(this);

        EntryGrid entryA = this.getControl(META_A_LIST);
        entryA.addCellClickListener(this);

        EntryGrid entryB = this.getControl(META_B_LIST);
        entryB.addCellClickListener(this);
        // 开启归档库后才可用
        EntryGrid entryArchive = this.getControl(ARCHIVE_DB_LIST);
        entryArchive.addCellClickListener(this);
    }

    /**
     * Runs before the model reaches the view, so the user sees the masked phone. The masked text
     * stays in the model until saveData swaps it back for the stored number.
     */
    public void beforeBindData(EventObject e) {
        String adminPhone = (String)getModel().getValue("adminphone");
        // Only a non-empty value of exactly 11 characters is masked; shorter or longer values stay
        // as entered.
        if (StringUtils.isNotEmpty(adminPhone) && adminPhone.length() == 11) {

            // Masks digits 4 to 7 of an 11-digit phone. For example "12345678901" becomes
            // "123****8901". Phones of any other length are shown unmasked. saveData recognises
            // the mask and keeps the stored number.
            adminPhone = adminPhone.substring(0, 3) + "****" + adminPhone.substring(7);
            getModel().setValue("adminphone", adminPhone);
        }
    }

    /**
     * Restricts the main list's key picker. Each key may be written by only one write row, and a
     * read-only row may only serve keys that a write row already holds.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty propety = beforeF7SelectEvent.getProperty();
        // 选择分库标识
        if (DB_SPLIT.equals(propety.getName())) {
            // Row being edited. It is left out of the collected keys so that its own current keys
            // stay selectable.
            int currentRowIndex = beforeF7SelectEvent.getRow();
            int count = getModel().getEntryRowCount(MAIN_LIST);
            Set<Long> lists = new HashSet<>();
            // Collects keys from the other write rows. The row being edited and read-only rows are
            // left out.
            for (int i = 0; i < count; i++) {
                // 排除当前行和只读库记录
                boolean value = false;
                // The read-only flag is read through its text form, so both Boolean true and the
                // text "true" written by creatReadDB count. A null flag means a write row.
                Object dbReadOnly = getModel().getValue(DB_READONLY, i);
                if (Objects.nonNull(dbReadOnly)) {
                    value = Boolean.parseBoolean(String.valueOf(dbReadOnly));
                }
                if (i == currentRowIndex || value) {
                    continue;
                }
                Object dbSplitObject = getModel().getValue(DB_SPLIT, i);
                if (dbSplitObject instanceof DynamicObjectCollection) {
                    DynamicObjectCollection dbSplitCollection = (DynamicObjectCollection)dbSplitObject;
                    for (DynamicObject dbSplit : dbSplitCollection) {
                        // Key ids are collected, not key numbers, because the picker filter below
                        // compares against the key record's "id".
                        lists.add(dbSplit.getLong("fbasedataid_id"));
                    }
                }
            }
            FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            if (showParameter instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter)showParameter;
                // A write row may not reuse a key held by another write row. A read-only row may
                // only pick keys that some write row already has. getSaveDBList enforces the same
                // read-only rule on save.
                if (!(boolean)getModel().getValue(DB_READONLY, beforeF7SelectEvent.getRow())) {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", lists));
                } else {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lists));
                }
                // "sys.meta" is never offered in the main list, whichever of the two filters
                // applies. hasMultiMeta counts rows that carry that key.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "!=", "sys.meta"));
            }
        }
    }

    /**
     * Dispatches clicks by control key. Deletions and database creation only open a confirm here;
     * the work then runs in confirmCallBack under the matching callback id, and several other
     * actions finish in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Object itemObject = evt.getSource();

        if (itemObject instanceof Control) {
            Control item = (Control)itemObject;

            switch (item.getKey()) {
                // 保存
                case BUTTON_OK: {
                    saveData();
                    break;
                }
                // 创建分库
                case BUTTON_CREATEDB: {
                    createDB();
                    break;
                }
                // 业务库区域
                case BUTTON_NEWENTITY: {
                    getModel().createNewEntryRow(MAIN_LIST);
                    break;
                }
                case BUTTON_DELENTITY: {
                    EntryGrid eg = (EntryGrid)getView().getControl(MAIN_LIST);
                    // The focus row is -1 when no row has focus, and the check below then shows a
                    // hint instead of the prompt.
                    int index = eg.getEntryState().getFocusRow();
                    if (index >= 0) {
                        getView().showConfirm("确定要删除分库吗？", MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(BUTTON_DELENTITY, this));
                    } else {
                        getView().showMessage("请选择需要删除的分库。");
                    }
                    break;
                }
                // 元数据区域
                case BUTTON_CREATE_META: {
                    // The metadata buttons act on whichever of tab A or B is active, using "a" or
                    // "b" to build the list key.
                    String metaSuffix = getCurrentMetaSuffix();
                    String metaEntryEntity = MAIN_LIST + metaSuffix;
                    int rowCount = getModel().getEntryRowCount(metaEntryEntity);
                    // Any existing row, including a read-only copy, blocks adding another metadata
                    // row through this button.
                    if (rowCount >= 1) {
                        getView().showTipNotification("只能配置一个元数据库。");
                        return;
                    }
                    // BGUtils supplies the predefined metadata database for the suffix. It is
                    // fetched before the row is created and then copied into the new last row.
                    DataBase meta = BGUtils.getMetaDataBase(metaSuffix);

                    getModel().createNewEntryRow(metaEntryEntity);
                    rowCount = getModel().getEntryRowCount(metaEntryEntity);
                    int rowIndex = rowCount - 1;

                    // Writes source, ids, name, keys, read-only flag, load factor and instance
                    // into the new row; this method does not write the status.
                    setDataBaseValue(meta, rowIndex, metaSuffix);

                    break;
                }
                case BUTTON_DELETE_META: {
                    String metaSuffix = getCurrentMetaSuffix();
                    EntryGrid eg = (EntryGrid)getView().getControl(MAIN_LIST + metaSuffix);
                    int index = eg.getEntryState().getFocusRow();
                    if (index >= 0) {
                        getView().showConfirm("确定要删除分库吗？", MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(BUTTON_DELENTITY_META, this));
                    } else {
                        getView().showMessage("请选择需要删除的分库。");
                    }
                    break;
                }
                // Adds a read-only copy to the main list. The "meta" variant below adds it to the
                // active metadata list.
                case BUTTON_ADD_READDB: {
                    creatReadDB(false);
                    break;
                }
                case BUTTON_ADD_READDB_META: {
                    creatReadDB(true);
                    break;
                }
                // Opens the template picker modally. The chosen template ids come back to
                // closedCallBack under "dbrule" and replace the main list through setDbRuleValue.
                case BUTTON_DB_RULE: {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("mc_db_templatef7");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    fsp.setCaption("数据中心分库模板");
                    fsp.setCloseCallBack(new CloseCallBack(this, "dbrule"));
                    getView().showForm(fsp);
                    break;
                }
                case BUTTON_ADD_ARCHIVE_DB: {
                    EntryGrid list = this.getControl(MAIN_LIST);
                    // Only the first selected row is used. When a key has to be picked first,
                    // closedCallBack reads the selection again.
                    int[] selectRows = list.getSelectRows();
                    if (selectRows.length == 0) {
                        getView().showTipNotification("请先从分库信息选择目标分库。");
                        return;
                    }
                    int row = selectRows[0];
                    DynamicObjectCollection dbSplits = (DynamicObjectCollection)getModel().getValue(DB_SPLIT, row);
                    if (dbSplits.isEmpty()) {
                        getView().showTipNotification("该分库未指定分库标识。");
                        return;
                    }
                    // 只有一个分库标识
                    if (dbSplits.size() == 1) {
                        DynamicObject dbSplit = (DynamicObject)dbSplits.get(0);
                        // Element 1 of the split row is the key object. With a single key the
                        // archive row is added directly. With several, the user picks one and
                        // closedCallBack adds it for the same selected main row.
                        addArchiveDb((DynamicObject)dbSplit.get(1), row);
                        return;
                    }
                    // With several keys, the picker is limited to this row's keys and returns
                    // under BUTTON_ADD_ARCHIVE_DB.
                    showDbKeyF7(dbSplits);
                    break;
                }
                case BUTTON_DELETE_ARCHIVE_DB: {
                    EntryGrid archiveList = (EntryGrid)getView().getControl(ARCHIVE_DB_LIST);
                    final int[] rows = archiveList.getSelectRows();
                    if (rows.length == 0) {
                        getView().showTipNotification("请先选择归档库。");
                        return;
                    }
                    int archiveRow = rows[0];
                    // The prompt names the first selected archive row. On Yes, confirmCallBack
                    // deletes the grid's focused row.
                    String archiveDbKeyNumber = (String)getModel().getValue(ARCHIVE_DB_KEY_NUMBER, archiveRow);
                    getView().showConfirm(String.format("确认删除归档库[%s]？", archiveDbKeyNumber), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(BUTTON_DELETE_ARCHIVE_DB, this));
                    break;
                }
                case BUTTON_ES_ARCHIVE: {
                    showESArchive();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        // Only status columns react. Each such key contains "status", so clicks in other columns
        // return at once.
        String key = evt.getFieldKey();
        if (!key.contains(DB_STATE)) {
            return;
        }
        // Status "2" means the database exists, so there is nothing to report. Otherwise the error
        // text stored by setDbStatus is shown, looked up with the same suffix as the clicked
        // status column.
        String status = (String)getModel().getValue(key, evt.getRow());
        if (NEED_NO.equals(status)) {
            getView().showSuccessNotification("该分库状态未见异常");
            return;
        }
        // Removing "status" from the key leaves the list suffix; for example "statusa" gives "a".
        // The report and instance are therefore read from the same list and row.
        String suffix = key.replace(DB_STATE, StringUtils.getEmpty());
        String report = (String)getModel().getValue(DB_REPORT + suffix, evt.getRow());
        String instance = (String)getModel().getValue(DB_INSTANCE + suffix, evt.getRow());
        getView().showMessage(String.format("实例[%s]连接失败", instance), report, null);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {}

    /**
     * Shows the clicked row index, and only when the row-click source key is exactly "status".
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (!DB_STATE.equals(key)) {
            return;
        }
        getView().showTipNotification(String.valueOf(evt.getRow()));
    }

    /**
     * Opens the ES archive form modally and passes the stored JSON text as "data" when there is
     * any. closedCallBack writes the returned data back as JSON into the same field.
     */
    private void showESArchive() {
        Map<String, Object> para = new HashMap<>(1);
        para.put("formId", "mc_es_archive");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        String esArchive = (String)getModel().getValue(BUTTON_ES_ARCHIVE);
        if (StringUtils.isNotEmpty(esArchive)) {
            fsp.setCustomParam("data", esArchive);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ES_ARCHIVE));
        getView().showForm(fsp);
    }

    /**
     * Opens a list picker restricted to the key records of the selected main row, so the user
     * chooses which key the new archive row belongs to.
     */
    private void showDbKeyF7(DynamicObjectCollection dbSplits) {
        List<Long> dbKeyIds = new ArrayList<>();
        // Elements with no key record at index 1 are skipped, so only real keys enter the "in"
        // filter.
        for (DynamicObject dbSplit : dbSplits) {
            if (Objects.isNull(dbSplit.get(1))) {
                continue;
            }
            DynamicObject dbKey = (DynamicObject)dbSplit.get(1);
            dbKeyIds.add(dbKey.getLong("id"));
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_dbkey_entity", false, 2);
        ListFilterParameter filters = lsp.getListFilterParameter();
        filters.getQFilters().add(new QFilter("id", "in", dbKeyIds));
        lsp.setListFilterParameter(filters);
        lsp.setFormId("bos_listf7");
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ADD_ARCHIVE_DB));
        getView().showForm(lsp);
    }

    /**
     * The archive instance name is the selected row's instance, then the key number, then the
     * current year, joined by "_". For example "dc01", "fi" and year Y give "dc01_fi_Y". The
     * status starts as "1" (not created) and is only probed when the selected row has a data
     * source.
     */
    private void addArchiveDb(DynamicObject dbKey, int selectedRow) {
        String dbNumber = dbKey.getString("number");
        String year = DateUtils.getYear();
        // The archive key record for this key supplies the label, number, description and route
        // key of the new row.
        DynamicObject archiveKey = ArchiveKeyService.get(dbKey);
        int row = getModel().createNewEntryRow(ARCHIVE_DB_LIST);
        getModel().setValue(ARCHIVE_DB_NAME, archiveKey.get("name"), row);
        getModel().setValue(ARCHIVE_DB_KEY_NUMBER, archiveKey.get("number"), row);
        getModel().setValue(ARCHIVE_DB_DESC, archiveKey.get("description"), row);
        getModel().setValue(ARCHIVE_DB_ROUTE_KEY, archiveKey.get("routekey"), row);
        // The instance prefix and the data source both come from the selected main row, so the
        // archive row uses the same source as the split it archives.
        String instance = (String)getModel().getValue(DB_INSTANCE, selectedRow);
        String archiveInstance = instance + "_" + dbNumber + "_" + year;
        getModel().setValue(ARCHIVE_DB_INSTANCE, archiveInstance, row);
        Object dbSource = getModel().getValue(DB_SOURCE, selectedRow);
        getModel().setValue(ARCHIVE_DB_SOURCE, dbSource, row);
        getModel().setValue(ARCHIVE_DB_STATUS, NEED_YES, row);

        getView().showSuccessNotification(
            String.format("已新增[%s]归档库，请在归档信息面板进行编辑。", dbNumber));

        // Without a source there is nothing to probe, so the row keeps status "1".
        if (Objects.isNull(dbSource)) {
            return;
        }

        long dbId = ((DynamicObject)dbSource).getLong("id");
        // The probe result replaces the initial "1", giving "2" when the instance already exists
        // on that source.
        boolean exist = DbExecHelper.dbExistsIgnoredFailed(dbId, archiveInstance);
        getModel().setValue(ARCHIVE_DB_STATUS, exist ? NEED_NO : NEED_YES, row);
    }

    /**
     * Each archive row maps to exactly one key and one archive key number. The same archive key
     * number on two rows is rejected. Whether the row exists comes from its status field, "2"
     * meaning it exists.
     */
    private List<DataBase> getArchiveDbList() throws Exception {
        List<DataBase> rs = new ArrayList<>(4);
        int rowCount = getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        if (rowCount == 0) {
            return rs;
        }
        Set<String> existKeys = new HashSet<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            // 根据归档路由配置，只能是一个分库标识，不做二次校验
            DynamicObject dbKey = (DynamicObject)getModel().getValue(ARCHIVE_DB_ROUTE_KEY, i);
            String dbKeyNumber = dbKey.getString("number");
            String archiveLabel = (String)getModel().getValue(ARCHIVE_DB_NAME, i);
            // The checks run in this order and the first missing value throws. saveData or
            // createDB then shows the message as a tip and stops.
            if (StringUtils.isEmpty(archiveLabel)) {
                throw new Exception(String.format("归档库[%s]未配置归档路由标签", dbKeyNumber));
            }
            String archiveKeyNumber = (String)getModel().getValue(ARCHIVE_DB_KEY_NUMBER, i);
            if (StringUtils.isEmpty(archiveKeyNumber)) {
                throw new Exception(String.format("归档库[%s]未配置归档路由编码", dbKeyNumber));
            }
            String archiveDesc = (String)getModel().getValue(ARCHIVE_DB_DESC, i);
            if (StringUtils.isEmpty(archiveDesc)) {
                throw new Exception(String.format("归档库[%s]未配置归档路由描述", dbKeyNumber));
            }
            String dbInstance = (String)getModel().getValue(ARCHIVE_DB_INSTANCE, i);
            if (StringUtils.isEmpty(dbInstance)) {
                throw new Exception(String.format("归档库[%s]未配置实例名", archiveKeyNumber));
            }
            Object dbSource = getModel().getValue(ARCHIVE_DB_SOURCE, i);
            if (Objects.isNull(dbSource)) {
                throw new Exception(String.format("归档库[%s]未配置数据源", archiveKeyNumber));
            }
            // The duplicate check runs only after a row's own fields pass, so an incomplete row is
            // reported before a duplicate number.
            if (existKeys.contains(archiveKeyNumber)) {
                throw new Exception(String.format("归档路由编码[%s]已存在，请检查", archiveKeyNumber));
            }
            existKeys.add(archiveKeyNumber);
            DataBase db = new DataBase();
            db.setDbName(archiveLabel);
            db.setDbinstance(dbInstance);
            db.setDbId(((DynamicObject)dbSource).getLong("id"));
            db.setArchiveDb(true);
            // The archive key number is stored as the only id. setArchiveDb reads it back with
            // getIds().get(0) when loading.
            db.setSplitList(Collections.singletonList(dbKey.getLong("id")));
            db.setIds(Collections.singletonList(archiveKeyNumber));
            String dbState = (String)getModel().getValue(ARCHIVE_DB_STATUS, i);
            db.setExist(NEED_NO.equals(dbState));
            rs.add(db);
        }
        return rs;
    }

    /**
     * Pre-checks a build request and then only opens the confirm prompt with callback "createdb";
     * this method creates nothing.
     */
    private void createDB() {
        // getDataCenter returns an empty DataCenter when there is no id yet. A new data center
        // therefore counts as not synchronized, and its instance names are checked.
        Long centerId = (Long)getModel().getValue("centerid");
        DataCenter dataCenter = getDataCenter(centerId);
        // Building databases goes ahead for a synchronized data center, or for one whose instance
        // names all pass the check.
        if (!dataCenter.isHasSynchronize() && !isInvalidDbInstance()) {
            return;
        }
        if (hasMultiMeta()) {
            getView().showTipNotification("分库中存在多个元数据库，请检查分库信息");
            return;
        }
        // Only databases not yet marked as existing are counted. If any of them has a database
        // type that cannot be created, the whole action stops. If none are left to create, it
        // stops with a message.
        try {
            List<DataBase> dataBaseList = getAllDatabases();
            List<DataBase> execDbList = new ArrayList<>(dataBaseList.size());
            Set<String> unsupportedTypes = new HashSet<>();
            for (DataBase dataBase : dataBaseList) {
                if (dataBase.isExist()) {
                    continue;
                }
                execDbList.add(dataBase);
                // Each pending database's type is looked up from its source id. Types that cannot
                // be created are collected by name so one message lists them all.
                MCDBType mcdbType = DbConnectionService.getMCDBType(dataBase.getDbId());
                if (!mcdbType.isSupportedCreate()) {
                    unsupportedTypes.add(mcdbType.getDbName());
                }
            }
            if (!unsupportedTypes.isEmpty()) {
                throw new Exception(String.format("暂不支持[%s]数据库进行建库操作", String.join(",", unsupportedTypes)));
            }
            if (execDbList.isEmpty()) {
                throw new Exception("所有分库已新建，无需重复操作");
            }
            // Only pending databases are named in the prompt.
            List<String> execDbNames = execDbList.stream().map(DataBase::getDbName).collect(Collectors.toList());
            String names;
            // The confirm text lists at most two names. For example, three pending databases "a",
            // "b", "c" show as "a,b...".
            if (execDbNames.size() <= 2) {
                names = String.join(",", execDbNames);
            } else {
                names = String.join(",", execDbNames.get(0), execDbNames.get(1)) + "...";
            }
            this.getView().showConfirm(String.format("数据库[%s]将会被新建！", names), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("createdb", this));
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Despite its name, this returns true only when every row in the main list, list A and list B
     * has a non-blank, well-formed instance name. It stops at the first list that fails, so only
     * one notification is shown.
     */
    private boolean isInvalidDbInstance() {
        boolean result = isInvalidDbInstance(StringUtils.getEmpty());
        if (result) {
            result = isInvalidDbInstance("A");
            if (result) {
                result = isInvalidDbInstance("B");
            }
        }
        return result;
    }

    /**
     * Checks one list chosen by key: empty for the main list, "A" or "B" for the metadata lists.
     * The uppercase letters map to explicit field keys and messages in the switch, not to the
     * lowercase suffixes used elsewhere.
     */
    private boolean isInvalidDbInstance(String key) {
        boolean invalidInstance = true;
        String entryEntityKey = "entryentity";
        String dbInstanceKey = "dbinstance";
        String msg = "分库";
        switch (key) {
            case "A":
                entryEntityKey = "entryentitya";
                dbInstanceKey = "dbinstancea";
                msg = "元数据库A";
                break;
            case "B":
                entryEntityKey = "entryentityb";
                dbInstanceKey = "dbinstanceb";
                msg = "元数据库B";
                break;
            default:
                break;
        }
        // An empty list passes. The first bad row shows one message and stops the loop.
        int totalRow = getModel().getEntryRowCount(entryEntityKey);
        for (int i = 0; i < totalRow; i++) {
            // A null or whitespace-only instance counts as empty. Other names are trimmed before
            // the pattern check.
            Object instanceValue = getModel().getValue(dbInstanceKey, i);
            String dbInstance = instanceValue == null ? "" : ((String)instanceValue).trim();
            if (StringUtils.isEmpty(dbInstance)) {
                this.getView().showTipNotification(String.format("存在空的%s实例名，请正确配置%s信息", msg, msg));
                invalidInstance = false;
                break;
            }
            // The first character must be a letter, "_" or "$", followed by at least one letter,
            // digit, "_" or "$". So a single-character name such as "a" is rejected, while "db_1"
            // passes.
            Pattern pattern = Pattern.compile("^[A-Za-z_$]+[A-Za-z_$\\d]+$");
            Matcher matcher = pattern.matcher(dbInstance);
            if (!matcher.matches()) {
                this.getView().showTipNotification(
                    String.format("请修改%s信息，实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成,且不能以数字开头", msg), 0);
                invalidInstance = false;
                break;
            }
        }
        return invalidInstance;
    }

    @Override
    public void upload(UploadEvent evt) {
        // The first upload entry is either a map holding "url" or the URL string itself. The
        // cached file is copied byte by byte and stored Base64-encoded in "keyfile".
        String url = StringUtils.getEmpty();
        // Only the first uploaded entry is read.
        if (evt.getUrls()[0] instanceof Map) {
            Map<String, String> map = (Map<String, String>)evt.getUrls()[0];
            url = map.get("url");
        } else if (evt.getUrls()[0] instanceof String) {
            url = (String)evt.getUrls()[0];
        }
        // 读取缓存的文件
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // try-with-resources closes the cached file stream on success and on failure.
        try (InputStream inputStream = cache.getInputStream(url)) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int len;
            // Reads one byte per call until read returns -1 at end of stream, then flushes and
            // takes the collected bytes.
            while ((len = inputStream.read()) != -1) {
                outStream.write(len);
            }
            outStream.flush();
            byte[] fileBytes = outStream.toByteArray();
            String keyStr = Base64.getEncoder().encodeToString(fileBytes);
            this.getModel().setValue("keyfile", keyStr);
            // Returning here skips the notice below, so that notice appears only after a failed
            // read, following the error message.
            return;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            getView().showErrMessage("解析Key文件", "解析云之家Key文件失败！");
        }
        getView().showTipNotification("当前版本不支持解析云之家key文件，请转至苍穹平台操作");
    }

    /**
     * Single handler for every confirm prompt of this form, routed by the callback id given when
     * the prompt was opened.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // The base implementation runs first, before any answer-specific handling.
        super.confirmCallBack(mbce);
        String key = mbce.getCallBackId();
        // Read before the result check. If the ES confirm is not answered Yes, the toggle is
        // flipped back to the opposite of this value.
        boolean esStatus = (boolean)getModel().getValue(ENABLE_ESLOG);
        // Any answer other than Yes ends here. A declined default switch clears the default flag
        // again. A declined ES change restores the old ES state without a new prompt.
        if (!mbce.getResult().equals(MessageBoxResult.Yes)) {
            if ("changeDefaultDataCenter".equals(key)) {
                // Writing false re-enters propertyChanged for "isdefault". False opens no prompt
                // there, so the write does not loop.
                getModel().setValue(DB_IS_DEFAULT, Boolean.FALSE);
            } else if (ENABLE_ESLOG.equals(key)) {
                isSetValue = true;
                // isSetValue brackets the restoring write so that propertyChanged skips the ES
                // confirm for it.
                getModel().setValue(ENABLE_ESLOG, !esStatus);
                isSetValue = false;
            }
            return;
        }
        switch (key) {
            // Reached on Yes to the admin-phone re-sync question. It opens the updater form for
            // the stored data center, and that form's close returns to closedCallBack.
            case EXE_ONLY_ADMIN_PHONE: {
                Object centerId = getModel().getValue("centerid");
                if (Objects.isNull(centerId)) {
                    getView().showErrorNotification("数据中心ID为空，请先保存");
                    return;
                }
                try {
                    DataCenter dc = DataCenterService.getDataCenterById((Long)centerId);
                    if (Objects.isNull(dc)) {
                        throw new Exception("数据中心不存在");
                    }
                    getView().showForm(SyncDataCenterUpdater.getShowParameter(EXE_ONLY_ADMIN_PHONE, dc, this));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    // A failure is only logged and recorded; the user sees no message.
                    Tools.addLog("mc_datacenter_entity", "执行同步数据中心", "执行同步数据中心[" + centerId + "]失败");
                }
                break;
            }
            // The confirmed build runs in the SyncDataCenterUpdater form. Its close comes back as
            // EXE_DATA_CENTER, which refreshes every status.
            case BUTTON_CREATEDB: {
                try {
                    DataCenter dc = getCreateDbDataCenter();
                    getView().showForm(SyncDataCenterUpdater.getShowParameter(EXE_DATA_CENTER, dc, this));
                    // The success log is written as soon as the updater form is shown, not when
                    // the build finishes.
                    Tools.addLog("mc_datacenter_entity", "提交建库", "数据中心[" + dc.getDcName() + "]建库成功");
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    Tools.addLog("mc_datacenter_entity", "提交建库", "建库失败");
                    this.getView().showErrorNotification("建库错误：" + e.getMessage());
                }
                break;
            }
            // OK on the "databases not all created" prompt saves again with that prompt turned
            // off, so every other check runs once more.
            case "create_database": {
                saveData(false);
                break;
            }
            // Deletes whichever row is focused when the answer arrives, not necessarily the row
            // focused when the question was asked.
            case BUTTON_DELENTITY: {
                EntryGrid eg = (EntryGrid)getView().getControl(MAIN_LIST);
                int rowNumber = eg.getEntryState().getFocusRow();
                getModel().deleteEntryRow(MAIN_LIST, rowNumber);
                break;
            }
            // Picks the list from the metadata tab that is active when the answer arrives, then
            // deletes that list's focused row.
            case BUTTON_DELENTITY_META: {
                String currentMetaSuffix = getCurrentMetaSuffix();
                EntryGrid eg = (EntryGrid)getView().getControl(MAIN_LIST + currentMetaSuffix);
                int rowNumber = eg.getEntryState().getFocusRow();
                getModel().deleteEntryRow(MAIN_LIST + currentMetaSuffix, rowNumber);
                break;
            }
            case BUTTON_DELETE_ARCHIVE_DB: {
                EntryGrid eg = (EntryGrid)getView().getControl(ARCHIVE_DB_LIST);
                int rowNumber = eg.getEntryState().getFocusRow();
                getModel().deleteEntryRow(ARCHIVE_DB_LIST, rowNumber);
                break;
            }
            // Yes keeps the new ES toggle value, and the flag is cleared in case it was left set.
            case ENABLE_ESLOG: {
                isSetValue = false;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            case EXE_DATA_CENTER:
                // After the build form closes, every main, metadata and archive row is probed
                // again; -1 makes getDataBasesFromArchiveEntity collect all archive rows.
                updateDbStatus(getDataBasesFromEntries(MAIN_LIST, META_A_LIST, META_B_LIST));
                updateArchiveDbStatus(getDataBasesFromArchiveEntity(-1));
                break;
            case EXE_SYNCHRONIZATION:
            // After a sync, the data center is reloaded, returned to the parent view and the form
            // is closed. The same steps end a plain save in saveData.
            case EXE_ONLY_ADMIN_PHONE: {
                Object centerId = getModel().getValue("centerid");
                if (Objects.isNull(centerId)) {
                    return;
                }
                DataCenter dataCenter = DataCenterService.getDataCenterById((Long)centerId);
                Object dataCenterId = getView().getFormShowParameter().getCustomParams().get("dcId");
                // The form counts as new when it was opened without a "dcId" parameter, even if
                // the save has since assigned a center id.
                boolean isNew = Objects.isNull(dataCenterId);
                Map<String, Object> para = new HashMap<String, Object>(2);
                para.put(PARAM_IS_NEW, isNew);
                para.put(PARAM_DATA_CENTER_OBJECT, dataCenter);
                getView().returnDataToParent(para);
                IFormView tenantView = this.getView().getParentView();
                if (Objects.nonNull(tenantView)) {
                    String op;
                    if (isNew) {
                        op = "创建";
                    } else {
                        op = "修改";
                    }
                    String message = String.format("%s数据中心成功，请重新发布集群。", op);
                    tenantView.showSuccessNotification(message, 2000);
                    getView().sendFormAction(tenantView);
                }
                getView().close();
                break;
            }
            // A null return means the form closed without data, and the stored JSON stays as it
            // was.
            case BUTTON_ES_ARCHIVE:
                if (Objects.isNull(e.getReturnData())) {
                    return;
                }
                getModel().setValue(BUTTON_ES_ARCHIVE, JSONObject.toJSONString(e.getReturnData()));
                break;
            case BUTTON_ADD_ARCHIVE_DB: {
                if (Objects.isNull(e.getReturnData())) {
                    getView().showTipNotification("未获取到返回数据，请重新选择目标路由。");
                    return;
                }
                // Only the first picked key is used.
                ListSelectedRowCollection dbKey = (ListSelectedRowCollection)e.getReturnData();
                EntryGrid list = this.getControl(MAIN_LIST);
                // Uses the first selected main-list row again, so the selection made before
                // opening the key picker must still be there.
                int row = list.getSelectRows()[0];
                // The key id is the picked row's primary key. The archive row is added for the
                // first selected main-list row, which is read again here.
                addArchiveDb(DbKeyService.getById((Long)dbKey.get(0).getPrimaryKeyValue()), row);
                break;
            }
            // Non-null primary keys are parsed as longs and rows without one are skipped.
            // setDbRuleValue then replaces the main list.
            case "dbrule": {
                Object data = e.getReturnData();
                if (Objects.isNull(data)) {
                    return;
                }
                List<Long> dbRuleIds = new ArrayList<>();
                ListSelectedRowCollection dbRules = (ListSelectedRowCollection)data;
                for (ListSelectedRow row : dbRules) {
                    Object id = row.getPrimaryKeyValue();
                    if (Objects.isNull(id)) {
                        continue;
                    }
                    dbRuleIds.add(Long.parseLong(id.toString()));
                }
                setDbRuleValue(dbRuleIds);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Validates YZJ input for the register and share choices and reports the first missing field.
     * Any other choice, including a new workgroup, returns true here; saveData checks that case
     * itself.
     */
    private boolean checkShareAndRegisterData(String choiceValue) {
        boolean isReturn = true;
        // 从公有云注册
        if (RADIO_REGISTER.equals(choiceValue)) {
            Object companyName = getModel().getValue("companyname");
            if (companyName == null || StringUtils.isEmpty(trimString(companyName))) {
                getView().showTipNotification("工作圈名称不能为空");
                isReturn = false;
            }
            if (isReturn) {
                Object eid = getModel().getValue("eid");
                if (eid == null) {
                    getView().showTipNotification("工作圈id不能为空");
                    isReturn = false;
                }
            }
            if (isReturn) {
                Object keyfile = getModel().getValue("keyfile");
                if (keyfile == null || StringUtils.isEmpty(trimString(keyfile))) {
                    getView().showTipNotification("key文件内容不能为空");
                    isReturn = false;
                }
            }
        }
        // The share choice needs only its own workgroup name field.
        if (RADIO_SHARE.equals(choiceValue)) {
            Object companyName = getModel().getValue("companynameb");
            if (companyName == null || StringUtils.isEmpty(trimString(companyName))) {
                getView().showTipNotification("工作圈名称不能为空");
                isReturn = false;
            }
        }
        return isReturn;
    }

    /**
     * Returns the trimmed text for a String and "" for anything else, null included, so callers
     * treat non-text values as blank.
     */
    private String trimString(Object companyName) {
        String str = "";
        if (companyName instanceof String) {
            str = ((String)companyName).trim();
        }
        return str;
    }

    /**
     * The confirmed build sends every configured database, not only the missing ones. An unsaved
     * data center gets a random 15-digit center id for this run.
     */
    private DataCenter getCreateDbDataCenter() throws Exception {
        // Builds the DataCenter for a build run from the form only, without reading the stored
        // record.
        DataCenter dataCenter = new DataCenter();
        dataCenter.setDcName((String)getModel().getValue("dbcentername"));
        Long centerId = (Long)getModel().getValue("centerid");
        if (centerId != null) {
            dataCenter.setCenterId(centerId);
        } else {
            // The random 15-digit string is parsed into a Long center id.
            dataCenter.setCenterId(Long.valueOf(StringUtils.randomNumber(15)));
        }
        dataCenter.setDataBaseList(getAllDatabases());
        return dataCenter;
    }

    /**
     * The click path, which still asks before saving when some database is not yet created.
     */
    private void saveData() {
        saveData(true);
    }

    /**
     * Validates the form, assembles the DataCenter and saves it. Passing false for
     * needCheckDBISCreated skips only the uncreated-database prompt. Each failed check shows one
     * message and returns before anything is written.
     */
    private void saveData(boolean needCheckDBISCreated) {
        String number = (String)this.getModel().getValue(DATACENER_CODE);
        String name = (String)this.getModel().getValue("dbcentername");
        String strAdminPhone = (String)this.getModel().getValue("adminphone");
        // The phone may still be the masked text from beforeBindData; here it only has to be
        // non-empty.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name) || StringUtils.isEmpty(strAdminPhone)) {
            getView().showTipNotification("必填项不能为空，请填写后再保存");
            return;
        }
        // centerid is null for a new data center.
        Long centerId = (Long)this.getModel().getValue("centerid");
        // The stored record is loaded so its enabled flag and stored admin phone can be checked.
        // The form values are then written onto the same object.
        DataCenter dataCenter = getDataCenter(centerId);
        // getDataCenter returns an empty DataCenter for a missing id, so a new data center always
        // passes this check.
        if (dataCenter.isEnable()) {
            getView().showErrorNotification("当前数据中心是启用状态，不能修改，请先更改为未启用状态!");
            return;
        }
        // 数据中心编码不能重复
        if (DataCenterService.isExistNumber(number, centerId)) {
            this.getView().showTipNotification("数据中心编码不能重复");
            return;
        }

        // 校验是否多个元数据库
        if (hasMultiMeta()) {
            getView().showTipNotification("分库中存在多个元数据库，请检查分库信息");
            return;
        }
        // 云之家公有云
        if (isYUNZHIJPublic()) {
            String choiceValue = getChoiceValue();
            if (!checkShareAndRegisterData(choiceValue)) {
                return;
            }
            // 新建工作圈
            if (RADIO_NEW.equals(choiceValue)) {
                Object companyName = getModel().getValue("companynamec");
                if (companyName == null || StringUtils.isEmpty(trimString(companyName))) {
                    getView().showTipNotification("工作圈名称不能为空");
                    return;
                }
                Object yzjaccount = getModel().getValue("yzjaccount");
                if (yzjaccount == null || StringUtils.isEmpty(trimString(yzjaccount))) {
                    getView().showTipNotification("云之家账号不能为空");
                    return;
                }
                String workGroup = trimString(companyName);
                String userAccount = trimString(yzjaccount);
                Map<String, Object> data = new HashMap<>();
                data.put("account", userAccount);
                data.put("name", workGroup);
                data.put("companyname", workGroup);
                // The "yzj.url" property is both the endpoint used to create the workgroup and the
                // URL stored with the new company.
                String yzjUrl = MCProperties.get("yzj.url");
                try {
                    // Only a company with a non-empty eid changes the form. A null result leaves
                    // the new-workgroup fields as they are.
                    YzjCompany company = YZJApiUtil.createYzjCompany(yzjUrl, data);
                    if (company != null && StringUtils.isNotEmpty(company.getEid())) {
                        // Once the workgroup is created, the choice switches to "register from
                        // public cloud" and the new eid and key file are stored. getYZJCompany
                        // then reads the register fields. A failure here only notifies, and the
                        // save goes on.
                        this.getModel().setValue(CHOICE_GROUP, RADIO_REGISTER);
                        this.getModel().setValue("eid", company.getEid());
                        this.getModel().setValue("keyfile", company.getKeyFile());
                        this.getModel().setValue("yzjurl", yzjUrl);
                        this.getModel().setValue("companyname", workGroup);
                    }
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    getView().showTipNotification(String.format("工作圈失败：%s", e.getMessage()));
                }
            }
        }
        // 云之家私有云
        if (isYUNZHIJPrivate()) {
            String choiceValue = getChoiceValue();
            if (!checkShareAndRegisterData(choiceValue)) {
                return;
            }
        }
        dataCenter.setCode(number);
        dataCenter.setDcName(name);
        // Becomes true only for an existing data center whose admin phone really changed. After a
        // committed save it triggers the re-sync question instead of closing the form.
        boolean sync4AdminPhone = false;
        Object adminPhone = this.getModel().getValue("adminphone");
        if (adminPhone != null) {
            String newPhone = trimString(adminPhone);
            // oriPhone comes from the stored record and is null for a new data center.
            String oriPhone = dataCenter.getAdminPhone();
            // A re-sync is only offered for a data center that already has an id and whose phone
            // differs from the stored one. New data centers never set this flag.
            if (Objects.nonNull(dataCenter.getCenterId()) && !newPhone.equals(oriPhone)) {
                sync4AdminPhone = true;
            }
            // beforeBindData puts a masked phone into the model. A value still holding "****"
            // means the user left it unchanged, so the stored phone is kept and no re-sync is
            // requested.
            if (newPhone.contains("****")) {
                newPhone = oriPhone;
                sync4AdminPhone = false;
            }
            // Removes the first "+86", and a "-" right after it, wherever it occurs. For example
            // "+86-12345678901" becomes "12345678901".
            dataCenter.setAdminPhone(newPhone.replaceFirst("\\+86([-]?)", ""));
        }
        // Email, user phone, system flag, version, login type and SSO plugin are copied, trimmed,
        // only when present. A null field keeps the value the stored record had.
        Object adminEmail = this.getModel().getValue("adminemail");
        if (adminEmail != null) {
            dataCenter.setAdminEmail(trimString(adminEmail));
        }
        Object userPhone = this.getModel().getValue("userphone");
        if (userPhone != null) {
            dataCenter.setUserPhone(trimString(userPhone));
        }
        Object outSystemFlag = this.getModel().getValue("outsystemflag");
        if (outSystemFlag != null) {
            dataCenter.setOutSystemFlag(trimString(outSystemFlag));
        }
        Object version = this.getModel().getValue("version");
        if (version != null) {
            dataCenter.setVersion(trimString(version));
        }
        Object loginType = this.getModel().getValue("logintype");
        if (loginType != null) {
            dataCenter.setLoginType(trimString(loginType));
        }
        Object ssoPlugin = this.getModel().getValue("ssoplugin");
        if (ssoPlugin != null) {
            dataCenter.setSsoPlugin(trimString(ssoPlugin));
        }
        // "isdefault", "dbreadonly", "issynchorized" and "isdtsenable" are checkbox values cast
        // straight to Boolean.
        Object isDefault = this.getModel().getValue("isdefault");
        if (isDefault != null) {
            Boolean defaultValue = (Boolean)isDefault;
            dataCenter.setDefault(defaultValue.booleanValue());
        }
        Object dbReadOnly = this.getModel().getValue(ENABLE_DB_READ);
        if (dbReadOnly != null) {
            Boolean dbReadOnlyValue = (Boolean)dbReadOnly;
            dataCenter.setDbReadOnly(dbReadOnlyValue.booleanValue());
        }
        Object isSynchorized = this.getModel().getValue("issynchorized");
        if (isSynchorized != null) {
            dataCenter.setSynchronize((boolean)isSynchorized);
        }

        Object isDtsEnable = this.getModel().getValue("isdtsenable");
        if (isDtsEnable != null) {
            dataCenter.setDtsEnable((boolean)isDtsEnable);
        }

        Object dcDomain = this.getModel().getValue(DATA_CENTER_DOMAIN);
        if (dcDomain != null) {
            dataCenter.setDcDomain(dcDomain.toString().trim());
        }

        // Built after the new-workgroup step, so a workgroup created there is stored through the
        // register fields it wrote.
        YzjCompany company = getYZJCompany();

        dataCenter.setYzjCompany(company);

        // The YZJ group value "1", "2" or "3" is stored as is, and defaults to "1" when unset.
        String yzjValue = getYzjGroupValue();
        dataCenter.setUseYzj(yzjValue);

        // Sets the version again from the same field after the YZJ values are applied.
        Object versionObj = this.getModel().getValue("version");
        if (versionObj != null) {
            dataCenter.setVersion(trimString(versionObj));
        }

        // 未同步的数据中心需校验实例名
        if (!dataCenter.isHasSynchronize() && !isInvalidDbInstance()) {
            return;
        }

        // 获得数据库列表
        try {
            // The order of these calls matters. checkMustConfig sees only the main list.
            // checkMetaConfig sees the main list plus list A, and only when editing a data center
            // that has not been synchronized. List B and the archive rows are added after both
            // checks.
            List<DataBase> dbList = getSaveDBList(StringUtils.getEmpty());
            // 校验必须配置的分库
            DbSourceService.checkMustConfig(dbList);

            dbList.addAll(getSaveDBList("a"));
            // 编辑未同步的数据中心时才校验元数据库配置
            Object id = this.getModel().getValue("centerid");
            if (Objects.nonNull(id) && !DataCenterService.hasSynchronized((Long)id)) {
                DbSourceService.checkMetaConfig(dbList);
            }

            dbList.addAll(getSaveDBList("b"));
            // 校验归档配置有效性
            dbList.addAll(getArchiveDbList());
            dataCenter.setDataBaseList(dbList);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        // Linked ES logs arrive as a multi-select collection, and each element's "fbasedataid_id"
        // is the log id.
        DynamicObjectCollection eslogs = (DynamicObjectCollection)this.getModel().getValue(ES_BASEDATA_LIST);
        // At most 12 ES logs may be linked; 13 or more is rejected.
        if (eslogs.size() >= 13) {
            this.getView().showTipNotification("已超出最大可关联ES日志数量，最多可关联12个ES日志");
            return;
        } else {
            StringBuilder eslogids = new StringBuilder();

            if (!eslogs.isEmpty()) {
                for (DynamicObject eslogid : eslogs) {
                    eslogids.append(eslogid.get("fbasedataid_id")).append(',');
                }

                // Stores the linked ids as a comma list with the trailing comma removed. For
                // example, ids 5 and 7 give "5,7".
                dataCenter.setEsLogIds(org.apache.commons.lang3.StringUtils.removeEnd(eslogids.toString(), ","));
            } else {
                dataCenter.setEsLogIds("");
            }

            // The ES toggle value is stored for any link count below 13, including none.
            boolean isEslogEnable = (boolean)this.getModel().getValue(ENABLE_ESLOG);
            dataCenter.setEsLogEnable(isEslogEnable);
        }

        // OLAP 配置
        DynamicObject olap = (DynamicObject)this.getModel().getValue(OLAP_LIST);
        if (Objects.nonNull(olap)) {
            dataCenter.setOlapIds(String.valueOf(olap.getLong("id")));
        }
        DynamicObject olapBudget = (DynamicObject)this.getModel().getValue(OLAP_BUDGET);
        if (Objects.nonNull(olapBudget)) {
            dataCenter.setOlapBudget(olapBudget.getLong("id"));
        } else {
            // 0 stands for "no budget OLAP". setDataCenterValue only fills the field back when the
            // stored value is not 0. ES cluster below uses the same convention.
            dataCenter.setOlapBudget(0L);
        }

        // The ES archive JSON is passed through unchanged and may be null.
        dataCenter.setEsLogArchiveInfo((String)getModel().getValue(BUTTON_ES_ARCHIVE));
        DynamicObject esCluster = (DynamicObject)this.getModel().getValue(ES_CLUSTER);
        if (Objects.nonNull(esCluster)) {
            dataCenter.setEsCluster(esCluster.getLong("id"));
        } else {
            dataCenter.setEsCluster(0L);
        }
        // This check sits after all validation and before the transaction. Choosing OK re-enters
        // through the "create_database" callback as saveData(false), so every earlier check runs
        // again before anything is written.
        if (needCheckDBISCreated && hasNoCreated(MAIN_LIST, META_A_LIST)) {
            getView().showConfirm("数据库还未完全创建完毕，确认不创建？", MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("create_database", this));
            return;
        }

        // The tenant id is parsed to a long inside the transaction, so a missing or non-numeric
        // value ends in the failure path below.
        String tenantId = (String)this.getModel().getValue(TENANT_ID);

        // Runs the save in its own transaction. Any exception marks it for rollback, reports the
        // error and returns before afterSave. The two early returns inside (sync form, admin phone
        // confirm) also skip afterSave, returnDataToParent and close. For EXE_SYNCHRONIZATION and
        // EXE_ONLY_ADMIN_PHONE, closedCallBack does the returning and closing later.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DataCenterService.saveDataCenter(dataCenter, Long.parseLong(tenantId));
                // The center id read back after saving goes into the model, where closedCallBack
                // and the OLAP sync read it.
                this.getModel().setValue("centerid", dataCenter.getCenterId());
                Tools.addLog("mc_datacenter_entity", "保存", "保存数据中心[" + dataCenter.getDcName() + "]成功");
                // Archive key rows are saved after the data center because they need its id.
                saveArchiveData(dataCenter.getCenterId());

                // 未同步的数据中心需弹出数据中心更新框
                if (!dataCenter.isHasSynchronize()) {
                    // A data center that is not yet synchronized is handed to the updater form.
                    // closedCallBack later returns the data to the parent and closes this form.
                    getView()
                        .showForm(SyncDataCenterUpdater.getShowParameter(EXE_SYNCHRONIZATION, dataCenter, this));
                    return;
                }
                // Asked inside this block after both writes. Yes opens the updater; any other
                // answer leaves the form open.
                if (sync4AdminPhone) {
                    getView().showConfirm("管理员电话已修改，是否需要重新同步？", MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(EXE_ONLY_ADMIN_PHONE, this));
                    return;
                }
            } catch (Exception e1) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
                // Marks the transaction for rollback so that the data center and archive rows
                // written so far are not kept.
                h.markRollback();
                this.getView().showErrMessage("保存数据中心错误： ", e1.getMessage());
                Tools.addLog("mc_datacenter_entity", "保存", "保存数据中心[" + dataCenter.getDcName() + "]失败");
                return;
            }
        }
        // Reached only when the transaction block ends without returning, so OLAP syncing and
        // closing follow a committed save.
        afterSave();
        Map<String, Object> para = new HashMap<>();
        // The form counts as new when it was opened without "dcId", the same rule closedCallBack
        // uses.
        Object dataCenterId = getView().getFormShowParameter().getCustomParams().get("dcId");
        boolean isNew = Objects.isNull(dataCenterId);
        para.put(PARAM_IS_NEW, isNew);
        para.put(PARAM_DATA_CENTER_OBJECT, dataCenter);
        getView().returnDataToParent(para);
        IFormView tenantView = this.getView().getParentView();
        if (Objects.nonNull(tenantView)) {
            String op;
            if (isNew) {
                op = "创建";
            } else {
                op = "修改";
            }
            String message = String.format("%s数据中心成功，请重新发布集群。", op);
            tenantView.showSuccessNotification(message, 2000);
            getView().sendFormAction(tenantView);
        }
        getView().close();
    }

    /**
     * Runs only after a committed save that neither opened the sync form nor asked about
     * re-syncing the admin phone.
     */
    private void afterSave() {
        syncOlapData();
        syncOlapBudgetData();
    }

    /**
     * The archive key numbers, labels and descriptions are saved inside the same transaction as
     * the data center, after its id is known.
     */
    private void saveArchiveData(long dcId) {
        // 保存归档库信息
        int rowCount = getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        for (int i = 0; i < rowCount; i++) {
            String archiveLabel = (String)getModel().getValue(ARCHIVE_DB_NAME, i);
            String archiveKeyNumber = (String)getModel().getValue(ARCHIVE_DB_KEY_NUMBER, i);
            String archiveDesc = (String)getModel().getValue(ARCHIVE_DB_DESC, i);
            DynamicObject dbKey = (DynamicObject)getModel().getValue(ARCHIVE_DB_ROUTE_KEY, i);
            // One archive key record is saved per row, tied to its route key and the data center
            // id.
            ArchiveKeyService.save(archiveKeyNumber, archiveLabel, archiveDesc, dbKey, dcId);
        }
    }

    // 保存数据中心时同步 olap 配置
    private void syncOlapData() {
        // Pushes the "olap" selection to the remote service with type "cm".
        DynamicObject olap = (DynamicObject)this.getModel().getValue(OLAP_LIST);
        _syncOlapData(olap, "cm");
    }

    /**
     * "cm" and "budget" pick the remote OLAP endpoint. The stored password is decoded before
     * sending. Failures are only logged, since the data center is already saved. A null OLAP does
     * nothing.
     */
    private void _syncOlapData(DynamicObject olap, String type) {
        if (Objects.nonNull(olap)) {
            Map<String, Object> data = new HashMap<>();
            data.put("serveraddress", olap.getString("ip"));
            data.put("port", olap.getString("port"));
            data.put("username", olap.getString("username"));
            // 需要使用 encrypters 解密原始密码
            data.put("password", Encrypters.decode(olap.getString("password")));
            // The current user's id is sent as a long.
            data.put("userId", Long.parseLong(RequestContext.get().getUserId()));
            Long centerId = (Long)this.getModel().getValue("centerid");
            // The tenant alias and service URL are derived from the center id in the model, which
            // saveData sets before afterSave runs.
            String tenantAlias = DataCenterService.getTenantNumByDCId(centerId);
            String mserviceUrl = UpgradeUtil.getMserviceUrl(DataCenterService.getCluster(centerId));
            try {
                // A fresh access token is fetched for each sync call.
                String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, String.valueOf(centerId), false);
                String resp = "";
                // A type other than "budget" or "cm" sends nothing and logs an empty response.
                if ("budget".equals(type)) {
                    resp = MserviceApiUtil.updateOlapBudget(mserviceUrl, tenantAlias, accessToken, JSON.toJSONString(data));
                } else if ("cm".equals(type)) {
                    resp = MserviceApiUtil.updateOlap(mserviceUrl, tenantAlias, accessToken, JSON.toJSONString(data));
                }
                LOGGER.info(String.format("sync olap resp: %s", resp));
            } catch (Exception e) {
                LOGGER.error(String.format("sync olap data error: %s ", ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * Pushes the budget OLAP selection with type "budget"; a null selection does nothing.
     */
    private void syncOlapBudgetData() {
        DynamicObject olap = (DynamicObject)this.getModel().getValue(OLAP_BUDGET);
        _syncOlapData(olap, "budget");
    }

    /**
     * Archive databases are included only when the "mc.archive.config" system flag is on. Main, A
     * and B lists are always included, in that order.
     */
    private List<DataBase> getAllDatabases() throws Exception {
        // 获得第一部分数据库列表
        List<DataBase> dataBaseList = getSaveDBList(StringUtils.getEmpty());

        // 获得第二部分数据库列表
        dataBaseList.addAll(getSaveDBList("a"));

        // 获得第三部分数据库列表
        dataBaseList.addAll(getSaveDBList("b"));

        // The same flag also controls whether archive rows count in hasNoCreated and whether the
        // archive panel is visible.
        if (CommonUtils.getSystemBoolean("mc.archive.config")) {
            dataBaseList.addAll(getArchiveDbList());
        }
        return dataBaseList;
    }

    /**
     * Builds DataBase objects for one entry. An empty suffix means the main list, which must have
     * at least one row. Suffixes "a" and "b" are the metadata lists and may be empty. Error
     * messages use 1-based row numbers.
     */
    private List<DataBase> getSaveDBList(String metaSuffix) throws Exception {
        // Row count of the main list, or of list A or B, chosen by the suffix.
        int currentRow = this.getModel().getEntryRowCount(MAIN_LIST + metaSuffix);
        List<DataBase> dbList = new ArrayList<>(currentRow);

        if (currentRow < 1) {
            // 允许元数据库为空
            if (StringUtils.isNotEmpty(metaSuffix)) {
                return dbList;
            }
            throw new Exception("数据中心没有配置数据库，请先配置数据库");
        }
        // Label used in messages: the split list, or "元数据库" followed by the uppercase suffix.
        String entryName = "分库信息";
        if (StringUtils.isNotEmpty(metaSuffix)) {
            entryName = "元数据库" + metaSuffix.toUpperCase();
        }
        // readonlyKeys and whiteKeys collect key numbers across the whole entry, not per row, for
        // the check after the loop.
        Set<String> readonlyKeys = new HashSet<>(16);
        Set<String> whiteKeys = new HashSet<>(16);
        for (int i = 0; i < currentRow; i++) {
            int seq = i + 1;
            DataBase dataBase = new DataBase();
            // Each row is checked in this order: source, keys, name, instance. The first failure
            // throws with the list label and the 1-based row number.
            Object dbSouceObject = this.getModel().getValue(DB_SOURCE + metaSuffix, i);
            if (Objects.isNull(dbSouceObject)) {
                throw new Exception(String.format("%s第%s行，所属数据库不能为空", entryName, seq));
            }
            DynamicObject dObject = (DynamicObject)dbSouceObject;
            dataBase.setDbId(dObject.getLong("id"));
            Object dbSplits = this.getModel().getValue(DB_SPLIT + metaSuffix, i);
            if (Objects.isNull(dbSplits)) {
                throw new Exception(String.format("%s第%s行，分库标识不能为空", entryName, seq));
            }
            DynamicObjectCollection dbKeys = (DynamicObjectCollection)dbSplits;
            if (dbKeys.isEmpty()) {
                throw new Exception(String.format("%s第%s行，分库标识不能为空", entryName, seq));
            }
            List<String> dbIdList = new ArrayList<>(dbKeys.size());
            List<Long> dbSplitList = new ArrayList<>(dbKeys.size());
            // Element 1 of each multi-select row is the key object; rows without one are skipped.
            // Keys are de-duplicated by number, and dbSplitList stays index-aligned with dbIdList.
            for (DynamicObject f7 : dbKeys) {
                if (Objects.isNull(f7.get(1))) {
                    continue;
                }
                DynamicObject dbKey = (DynamicObject)f7.get(1);
                String dbKeyNumber = dbKey.getString("number");
                if (!dbIdList.contains(dbKeyNumber)) {
                    dbIdList.add(dbKeyNumber);
                    dbSplitList.add((Long)f7.get("fbasedataid_id"));
                }
            }
            dataBase.setIds(dbIdList);
            dataBase.setSplitList(dbSplitList);

            String dbName = (String)this.getModel().getValue(DB_NAME + metaSuffix, i);

            if (StringUtils.isEmpty(dbName)) {
                throw new Exception(String.format("%s第%s行，数据库名不能为空", entryName, seq));
            }
            // The name and instance are stored trimmed, while the emptiness checks run on the
            // untrimmed text.
            dataBase.setDbName(dbName.trim());

            String dbInstance = (String)this.getModel().getValue(DB_INSTANCE + metaSuffix, i);

            if (StringUtils.isEmpty(dbInstance)) {
                throw new Exception(String.format("%s第%s行，实例名不能为空", entryName, seq));
            }
            // A "?" anywhere in the instance is rejected; isInvalidDbInstance applies its stricter
            // pattern separately.
            if (dbInstance.contains("?")) {
                throw new Exception(String.format("%s第%s行，实例名不允许输入问号", entryName, seq));
            }
            dataBase.setDbinstance(dbInstance.trim());

            Boolean readOnly = (Boolean)this.getModel().getValue(DB_READONLY + metaSuffix, i);
            dataBase.setReadOnly(readOnly);
            if (readOnly) {
                readonlyKeys.addAll(dbIdList);
            } else {
                whiteKeys.addAll(dbIdList);
            }

            // The load factor is stored as its text form.
            Integer loadFactor = (Integer)this.getModel().getValue(DB_LOADFACTOR + metaSuffix, i);
            dataBase.setLoadfactor(String.valueOf(loadFactor));

            // Only rows from metadata list B are flagged as blue-green.
            dataBase.setBlueGreen(metaSuffix.equals("b"));
            // The list key is kept so that later code can strip "entryentity" and recover the
            // suffix.
            dataBase.setCurrentEntry(MAIN_LIST + metaSuffix);
            String dbState = (String)getModel().getValue(DB_STATE + metaSuffix, i);
            // Status "2" means the database was found, so only rows whose status is exactly "2"
            // count as existing. Empty status counts as not existing here.
            dataBase.setExist(NEED_NO.equals(dbState));
            dbList.add(dataBase);
        }
        // Every key served by a read-only row in this entry must also be served by a write row in
        // the same entry. Otherwise the offending keys are listed and saving stops.
        if (!readonlyKeys.isEmpty()) {
            // Collects keys found only on read-only rows. For example, a read-only row with "x.a"
            // and no write row holding "x.a" gives the message with "[x.a]".
            List<String> rs = new ArrayList<>(readonlyKeys.size());
            for (String key : readonlyKeys) {
                if (!whiteKeys.contains(key)) {
                    rs.add(key);
                }
            }
            if (!rs.isEmpty()) {
                throw new Exception(String.format("只读库中，存在未包含写库的分库标识[%s]，请检查", String.join(",", rs)));
            }
        }
        return dbList;
    }

    /**
     * Copies only the fields of the active choice into a new YzjCompany; when YZJ is unused the
     * company stays empty.
     */
    private YzjCompany getYZJCompany() {
        YzjCompany company = new YzjCompany();

        if (isYUNZHIJPublic() || isYUNZHIJPrivate()) {
            String choiceValue = getChoiceValue();
            // 从公有云注册
            if (RADIO_REGISTER.equals(choiceValue)) {
                Object companyName = getModel().getValue("companyname");
                if (companyName != null) {
                    company.setCompanyName(trimString(companyName));
                }
                Object eid = getModel().getValue("eid");
                if (eid != null) {
                    company.setEid(trimString(eid));
                }
                Object keyFile = getModel().getValue("keyfile");
                if (keyFile != null) {
                    company.setKeyFile(trimString(keyFile));
                }
                Object yzjUrl = getModel().getValue("yzjurl");
                if (yzjUrl != null) {
                    company.setYzjurl(trimString(yzjUrl));
                }
            }
            if (RADIO_SHARE.equals(choiceValue)) {
                Object companyName = getModel().getValue("companynameb");
                if (companyName != null) {
                    company.setCompanyName(trimString(companyName));
                }
            }
            if (RADIO_NEW.equals(choiceValue)) {
                Object companyName = getModel().getValue("companynamec");
                if (companyName != null) {
                    company.setCompanyName(trimString(companyName));
                }
                Object yzjaccount = getModel().getValue("yzjaccount");
                if (yzjaccount != null) {
                    company.setYzjAccount(trimString(yzjaccount));
                }
            }
        }
        return company;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the visibility changes below apply to bound controls.
        super.afterBindData(e);

        // 游客无法操作
        if (UserUtils.isGuestUser()) {
            // Guests still see the form, but the listed buttons and choices that change data are
            // hidden.
            getView().setVisible(Boolean.FALSE, BUTTON_OK, BUTTON_CREATEDB, BUTTON_NEWENTITY, BUTTON_DELENTITY,
                DB_IS_DEFAULT, "isdtsenable", YUNZHIJIA_GOURP, CHOICE_GROUP, BUTTON_DB_RULE, BUTTON_UPLOAD,
                "issynchorized", DATA_CENTER_LOGIN_TYPE, BUTTON_ADD_READDB, BUTTON_ADD_READDB_META,
                BUTTON_ADD_ARCHIVE_DB);
        }
        // The archive panel and its add button follow the "mc.archive.config" system flag, the
        // same flag that getAllDatabases and hasNoCreated check.
        getView().setVisible(CommonUtils.getSystemBoolean("mc.archive.config"), "flexpanelap81",
            BUTTON_ADD_ARCHIVE_DB);
        // 租户ID为空时不再处理
        String tenantId = (String)getModel().getValue(TENANT_ID);
        if (StringUtils.isEmpty(tenantId)) {
            return;
        }
        // Under blue-green deploy, list A can only be edited while the center id is 0.
        long clusterId = BGUtils.getClusterId(Long.parseLong(tenantId));
        if (BGUtils.isBGDeploy(clusterId)) {
            // 蓝绿部署时仅新建的数据中心可编辑元数据库A
            Long dcId = (Long)getModel().getValue("centerid");
            // A missing or 0 center id means the data center has not been saved yet.
            this.getView().setEnable(dcId == null || dcId == 0L, META_A_LIST);
        } else {
            // Without blue-green deploy, list B is hidden and list A is enabled and shown.
            getView().setVisible(Boolean.FALSE, TAB_META_B);
            getView().setEnable(Boolean.TRUE, new String[] {META_A_LIST});
            ((Tab)this.getView().getControl(TAB_META)).activeTab(TAB_META_A);
        }
    }

    /**
     * Initial load for both new and existing data centers. It reads "tenantId" and the optional
     * "dcId" from the form parameters, fills the form and sets edit rights.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object tenantId = fsp.getCustomParams().get("tenantId");
        // Without a tenant id nothing is loaded, and none of the view setup below runs.
        if (Objects.isNull(tenantId)) {
            getView().showTipNotification("没租户信息，非法操作。");
            return;
        }
        getModel().setValue(TENANT_ID, tenantId);
        boolean dcEnable = false;
        // Without "dcId", or when no record is found, the form opens empty as a new data center.
        Object dcId = fsp.getCustomParams().get("dcId");
        if (Objects.nonNull(dcId)) {
            DataCenter dc = DataCenterService.getDataCenterById(Long.parseLong(dcId.toString()));
            if (Objects.nonNull(dc)) {
                dcEnable = dc.isEnable();
                setDataCenterValue(dc);
                // The stored databases are probed once on load, so each row shows "1" or "2" from
                // the start.
                updateDbStatus(getDataBasesFromEntries(MAIN_LIST, META_A_LIST, META_B_LIST));
            }
        }
        // Buttons are usable only with tenant modify permission and while the data center is not
        // enabled. An enabled data center opens read-only.
        boolean editable = PermissionServiceHelper.tenantModify() && !dcEnable;
        getView().setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        getView().setEnable(editable, BUTTONS);
        // The read-only add buttons follow the stored "dbreadonly" flag, and propertyChanged
        // toggles them when the flag changes.
        Boolean readonly = (Boolean)getModel().getValue(ENABLE_DB_READ);
        getView().setVisible(readonly, new String[] {BUTTON_ADD_READDB, BUTTON_ADD_READDB_META});

        // The YZJ panels are set first, writing the group value that displayLoginTypeCombo then
        // reads.
        displayYZJInfo();

        displayLoginTypeCombo();

    }

    /**
     * Copies a stored DataCenter into the form fields and entry lists; a null DataCenter does
     * nothing.
     */
    private void setDataCenterValue(DataCenter dataCenter) {
        if (dataCenter == null) {
            return;
        }
        // Login types are stored as a comma list, and the YZJ group radio is derived from it
        // rather than stored separately.
        String loginTypeString = dataCenter.getLoginType();
        if (StringUtils.isNotEmpty(loginTypeString)) {
            getModel().setValue(DATA_CENTER_LOGIN_TYPE, loginTypeString);
            // When both are stored, the public YZJ type wins over the private one.
            List<String> loginTypeList = CommonUtils.getSplitArray(loginTypeString);
            if (loginTypeList.contains(LOGIN_TYPE_PUBLIC)) {
                getModel().setValue(YUNZHIJIA_GOURP, RADIO_PUBLIC);
            } else if (loginTypeList.contains(LOGIN_TYPE_PRIVATE)) {
                getModel().setValue(YUNZHIJIA_GOURP, RADIO_PRIVATE);
            } else {
                getModel().setValue(YUNZHIJIA_GOURP, RADIO_NOUSE);
            }
        }
        // Center id, code, name and admin phone are written even when null; the optional fields
        // below only when present.
        getModel().setValue("centerid", dataCenter.getCenterId());
        getModel().setValue(DATACENER_CODE, dataCenter.getCode());
        getModel().setValue("dbcentername", dataCenter.getDcName());
        getModel().setValue("adminphone", dataCenter.getAdminPhone());
        if (dataCenter.getAdminEmail() != null) {
            getModel().setValue("adminemail", dataCenter.getAdminEmail());
        }
        if (dataCenter.getUserPhone() != null) {
            getModel().setValue("userphone", dataCenter.getUserPhone());
        }
        if (dataCenter.getOutSystemFlag() != null) {
            getModel().setValue("outsystemflag", dataCenter.getOutSystemFlag());
        }
        if (dataCenter.getVersion() != null) {
            getModel().setValue("version", dataCenter.getVersion());
        }
        if (StringUtils.isNotEmpty(dataCenter.getSsoPlugin())) {
            getModel().setValue(DATA_CENTER_SSO_PLUGIN, dataCenter.getSsoPlugin());
        }
        getModel().setValue(DB_IS_DEFAULT, dataCenter.isDefault());
        getModel().setValue(ENABLE_DB_READ, dataCenter.isDbReadOnly());
        getModel().setValue("isdtsenable", dataCenter.isDtsEnable());
        getModel().setValue("issynchorized", dataCenter.isSynchronize());
        getModel().setValue(DATA_CENTER_DOMAIN, dataCenter.getDcDomain());
        // 给es日志管理描述字段赋值
        if (StringUtils.isNotEmpty(dataCenter.getEsLogIds())) {
            // The stored comma list of ES log ids is split and set as the multi-select value.
            getModel().setValue(ES_BASEDATA_LIST, dataCenter.getEsLogIds().split(","));
        }
        getModel().setValue(ES_CLUSTER, dataCenter.getEsCluster());
        getModel().setValue(ENABLE_ESLOG, dataCenter.isEsLogEnable());
        // OLAP COMBOBOX 赋值
        if (StringUtils.isNotEmpty(dataCenter.getOlapIds())) {
            // Only the first of the comma-separated OLAP ids is used.
            String olapIds = dataCenter.getOlapIds();
            String[] split = olapIds.split(",");
            // Only one OLAP id is kept, and saveData writes a single id.
            getModel().setValue(OLAP_LIST, Long.parseLong(split[0]));
        }
        // 0 means no budget OLAP was saved, so the field stays empty.
        if (dataCenter.getOlapBudget() != 0L) {
            getModel().setValue(OLAP_BUDGET, dataCenter.getOlapBudget());
        }
        getModel().setValue(BUTTON_ES_ARCHIVE, dataCenter.getEsLogArchiveInfo());
        YzjCompany company = dataCenter.getYzjCompany();
        if (company != null) {
            setYzjCompanyValue(company);
        }
        // BGUtils splits the stored databases into the main, A and B lists, keyed by list name.
        Map<String, List<DataBase>> dataBaseList = BGUtils.getDataBaseList(dataCenter, MAIN_LIST);
        // 主库
        setDataBaseValue(dataBaseList.get(MAIN_LIST), StringUtils.getEmpty());
        // 元数据库A
        setDataBaseValue(dataBaseList.get(META_A_LIST), "a");
        // 元数据库B
        setDataBaseValue(dataBaseList.get(META_B_LIST), "b");
        // 归档库配置
        setArchiveDb(dataCenter.getDataBaseList());
    }

    /**
     * Clears the archive entry first, so a reload never duplicates rows. Archive databases whose
     * archive key record is missing are not shown.
     */
    private void setArchiveDb(List<DataBase> dataBaseList) {
        getModel().deleteEntryData(ARCHIVE_DB_LIST);
        for (DataBase db : dataBaseList) {
            if (!db.isArchiveDb()) {
                continue;
            }
            // The first id is the archive key number, which is how getArchiveDbList stores it.
            String archiveKey = db.getIds().get(0);
            DynamicObject archive = ArchiveKeyService.get(archiveKey, db.getDcId());
            if (Objects.isNull(archive)) {
                continue;
            }
            int row = getModel().createNewEntryRow(ARCHIVE_DB_LIST);
            getModel().setValue(ARCHIVE_DB_NAME, archive.get("name"), row);
            getModel().setValue(ARCHIVE_DB_KEY_NUMBER, archive.get("number"), row);
            getModel().setValue(ARCHIVE_DB_DESC, archive.get("description"), row);
            getModel().setValue(ARCHIVE_DB_ROUTE_KEY, archive.get("routekey"), row);
            getModel().setValue(ARCHIVE_DB_INSTANCE, db.getDbinstance(), row);
            getModel().setValue(ARCHIVE_DB_SOURCE, db.getDbId(), row);
            // Each row's status is probed on load from its source and instance.
            boolean exist = DbExecHelper.dbExistsIgnoredFailed(db.getDbId(), db.getDbinstance());

            getModel().setValue(ARCHIVE_DB_STATUS, exist ? NEED_NO : NEED_YES, row);
        }
    }

    /**
     * Row i is filled right after it is created. This lines up only because the target entry
     * starts empty on load.
     */
    private void setDataBaseValue(List<DataBase> dataBaseList, String entitySuffix) {
        if (Objects.isNull(dataBaseList) || dataBaseList.isEmpty()) {
            return;
        }
        for (int i = 0; i < dataBaseList.size(); i++) {
            DataBase db = dataBaseList.get(i);
            this.getModel().createNewEntryRow(MAIN_LIST + entitySuffix);
            setDataBaseValue(db, i, entitySuffix);
        }
    }

    /**
     * Writes one DataBase into row i of the suffixed list. The ids go into DB_ID as joined text
     * and the key ids into DB_SPLIT.
     */
    private void setDataBaseValue(DataBase db, int i, String entitySuffix) {
        this.getModel().setValue(DB_SOURCE + entitySuffix, db.getDbId(), i);
        this.getModel().setValue(DB_ID + entitySuffix, CommonUtils.getStringFormIDList(db.getIds()), i);
        this.getModel().setValue(DB_NAME + entitySuffix, db.getDbName(), i);
        // The key ids are set as an array, the same form that setDbRuleValue and creatReadDB use.
        this.getModel().setValue(DB_SPLIT + entitySuffix, db.getSplitList().toArray(), i);
        this.getModel().setValue(DB_READONLY + entitySuffix, db.isReadOnly(), i);
        this.getModel().setValue(DB_LOADFACTOR + entitySuffix, db.getLoadfactor(), i);
        this.getModel().setValue(DB_INSTANCE + entitySuffix, db.getDbinstance(), i);
    }

    /**
     * The stored company decides the choice. A key file means register, an account means new
     * workgroup, anything else means share.
     */
    private void setYzjCompanyValue(YzjCompany company) {
        if (StringUtils.isNotEmpty(company.getKeyFile())) {
            this.getModel().setValue(CHOICE_GROUP, RADIO_REGISTER);
            this.getModel().setValue("companyname", company.getCompanyName());
            if (company.getEid() != null) {
                this.getModel().setValue("eid", company.getEid());
            }
            this.getModel().setValue("keyfile", company.getKeyFile());
            this.getModel().setValue("yzjurl", company.getYzjurl());
        } else if (StringUtils.isNotEmpty(company.getYzjAccount())) {
            this.getModel().setValue(CHOICE_GROUP, RADIO_NEW);
            this.getModel().setValue("yzjaccount", company.getYzjAccount());
            this.getModel().setValue("companynamec", company.getCompanyName());
        } else {
            this.getModel().setValue(CHOICE_GROUP, RADIO_SHARE);
            this.getModel().setValue("companynameb", company.getCompanyName());
        }
    }

    /**
     * 登录方式设置
     */
    private void displayLoginTypeCombo() {
        // Self-built accounts are always offered and always selected. Third-party SSO is offered
        // but not forced. The public or private YZJ type is offered and selected only when the YZJ
        // group matches, and is removed from the selection otherwise.
        List<String> typeValueList = getTypeValueList();
        List<ComboItem> typeList = new ArrayList<ComboItem>();
        String yzjValue = getYzjGroupValue();
        if (RADIO_PUBLIC.equals(yzjValue)) {
            ComboItem ci = new ComboItem();
            ci.setValue(LOGIN_TYPE_PUBLIC);
            ci.setItemVisible(true);
            ci.setCaption(new LocaleString(LOGIN_TYPE_PUBLIC_NAME));
            typeList.add(ci);
            addLoginTypeValue(typeValueList, LOGIN_TYPE_PUBLIC);
        } else {
            typeValueList.remove(LOGIN_TYPE_PUBLIC);
        }
        if (RADIO_PRIVATE.equals(yzjValue)) {
            ComboItem ci = new ComboItem();
            ci.setValue(LOGIN_TYPE_PRIVATE);
            ci.setItemVisible(true);
            ci.setCaption(new LocaleString(LOGIN_TYPE_PRIVATE_NAME));
            typeList.add(ci);
            addLoginTypeValue(typeValueList, LOGIN_TYPE_PRIVATE);
        } else {
            typeValueList.remove(LOGIN_TYPE_PRIVATE);
        }

        ComboItem ci = new ComboItem();
        ci.setValue(LOGIN_TYPE_SELF);
        ci.setItemVisible(true);
        ci.setCaption(new LocaleString(LOGIN_TYPE_SELF_NAME));
        typeList.add(ci);
        addLoginTypeValue(typeValueList, LOGIN_TYPE_SELF);
        // This may add "2" a second time. getTypeValueByList collapses duplicates through its
        // TreeSet.
        typeValueList.add(LOGIN_TYPE_SELF);
        ComboItem newCI = new ComboItem();
        newCI.setValue(LOGIN_TYPE_SSO);
        newCI.setItemVisible(true);
        newCI.setCaption(new LocaleString(LOGIN_TYPE_SSO_NAME));
        typeList.add(newCI);

        // The combo items are replaced only when the login type control exists in the view.
        Control control = this.getView().getControl(DATA_CENTER_LOGIN_TYPE);
        if (control != null) {
            ComboEdit eControl = (ComboEdit)control;
            eControl.setComboItems(typeList);
        }
        dispalySSOPlugin(typeValueList);

        // The selection is written back in the sorted, comma-wrapped form.
        getModel().setValue(DATA_CENTER_LOGIN_TYPE, getTypeValueByList(typeValueList));
    }

    /**
     * Shows the SSO plugin field only while "3" is among the selected types; a null list leaves
     * visibility unchanged.
     */
    private void dispalySSOPlugin(List<String> typeValueList) {
        if (typeValueList != null) {
            if (needSSO(typeValueList)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {DATA_CENTER_SSO_PLUGIN});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {DATA_CENTER_SSO_PLUGIN});
            }
        }
    }

    /**
     * Parses the stored comma list back into values, dropping blanks and duplicates. For example
     * ",0,2," gives ["0","2"].
     */
    private List<String> getTypeValueList() {
        // Returns an empty list when the field is unset.
        List<String> typeValueList = new ArrayList<String>();
        Object loginType = getModel().getValue(DATA_CENTER_LOGIN_TYPE);
        if (loginType != null) {
            String loginTypeValue = trimString(loginType);
            String[] typeArray = loginTypeValue.split(",");
            for (String s : typeArray) {
                if (StringUtils.isNotEmpty(s.trim()) && !typeValueList.contains(s.trim())) {
                    typeValueList.add(s.trim());
                }
            }
        }
        return typeValueList;
    }

    /**
     * True when "3", third-party SSO, is selected.
     */
    private boolean needSSO(List<String> typeValueList) {
        boolean needSSO = false;
        if (typeValueList != null) {
            for (String typeValue : typeValueList) {
                if (LOGIN_TYPE_SSO.equals(typeValue)) {
                    needSSO = true;
                    break;
                }
            }
        }
        return needSSO;
    }

    /**
     * Produces a sorted, de-duplicated list wrapped in commas. For example ["3","2","2"] gives
     * ",2,3,", an empty list gives ",", and null gives "".
     */
    private Object getTypeValueByList(List<String> typeValueList) {
        TreeSet<String> valueSet = null;
        if (typeValueList != null) {
            valueSet = new TreeSet<String>(typeValueList);
        }
        StringBuilder sb = new StringBuilder();
        if (valueSet != null) {
            for (String value : valueSet) {
                sb.append(',');
                sb.append(value);
            }
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * Adds a value only once, so this method never adds a duplicate.
     */
    private void addLoginTypeValue(List<String> typeValueList, String value) {
        if (!typeValueList.contains(value)) {
            typeValueList.add(value);
        }
    }

    /**
     * Reacts to field changes by name, then passes each change to dbPropertyChanged unless a case
     * returned early.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            // A change to either YZJ radio group reshapes both the panels and the login type
            // choices.
            case YUNZHIJIA_GOURP:
            case CHOICE_GROUP:
                displayYZJInfo();
                displayLoginTypeCombo();
                break;
            case DATA_CENTER_LOGIN_TYPE:
                // The SSO field is updated from the user's selection before the forced types are
                // added back.
                List<String> typeValueList = getTypeValueList();
                dispalySSOPlugin(typeValueList);
                // The three forced login types are put back whenever the user deselects them.
                // beginInit/endInit wrap each write so it does not come back through this handler
                // as a new change.
                if (!isIncludeMode(LOGIN_TYPE_SELF, typeValueList)) {
                    getModel().beginInit();
                    addLoginTypeValue(typeValueList, LOGIN_TYPE_SELF);
                    getModel().setValue(DATA_CENTER_LOGIN_TYPE, getTypeValueByList(typeValueList));
                    getModel().endInit();
                }
                if (isYUNZHIJPublic() && !isIncludeMode(LOGIN_TYPE_PUBLIC, typeValueList)) {
                    getModel().beginInit();
                    addLoginTypeValue(typeValueList, LOGIN_TYPE_PUBLIC);
                    getModel().setValue(DATA_CENTER_LOGIN_TYPE, getTypeValueByList(typeValueList));
                    getModel().endInit();
                }
                if (isYUNZHIJPrivate() && !isIncludeMode(LOGIN_TYPE_PRIVATE, typeValueList)) {
                    getModel().beginInit();
                    addLoginTypeValue(typeValueList, LOGIN_TYPE_PRIVATE);
                    getModel().setValue(DATA_CENTER_LOGIN_TYPE, getTypeValueByList(typeValueList));
                    getModel().endInit();
                }
                break;
            case DB_IS_DEFAULT:
                // The new checkbox value; only turning the default on asks anything.
                Boolean newValue = (boolean)e.getChangeSet()[0].getNewValue();
                if (newValue) {
                    // Asks only when the tenant already has a default data center. Declining
                    // clears the flag again in confirmCallBack.
                    String tenantId = (String)getModel().getValue(TENANT_ID);
                    DynamicObject dc = DataCenterService.getDefaultDataCenter(tenantId);
                    if (Objects.isNull(dc)) {
                        return;
                    }
                    String tips = String.format("当前租户默认数据中心：%s(%s)，是否切换？", dc.get("name"), dc.get("number"));
                    getView().showConfirm(tips, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("changeDefaultDataCenter", this));
                }
                break;
            case DATACENER_CODE:
                String code = (String)e.getChangeSet()[0].getNewValue();
                // 更新实例名称
                List<DataBase> dbs = getDataBasesFromEntries(MAIN_LIST, META_A_LIST, META_B_LIST);
                // Only blank instances are filled; names already typed are kept.
                for (DataBase db : dbs) {
                    if (StringUtils.isNotEmpty(db.getDbinstance())) {
                        continue;
                    }
                    // The suffix is recovered from the list key stored in the probe object.
                    String metaSuffix = db.getCurrentEntry().replace(MAIN_LIST, StringUtils.getEmpty());
                    // DbSourceService derives the instance name from the row's key numbers and the
                    // new code.
                    String instance = DbSourceService.getInstanceByDcCode(db.getIds(), code);
                    getModel().setValue(DB_INSTANCE + metaSuffix, instance, db.getRowInEntry());
                }
                break;
            // Shows or hides both read-only add buttons together with the flag.
            case ENABLE_DB_READ:
                boolean enable = (boolean)getModel().getValue(ENABLE_DB_READ);
                getView().setVisible(enable, BUTTON_ADD_READDB, BUTTON_ADD_READDB_META);
                break;
            case ENABLE_ESLOG:
                Boolean enableEs = (Boolean)e.getChangeSet()[0].getNewValue();
                // The ES cluster is read at change time, because enabling needs one.
                DynamicObject esObject = (DynamicObject)getModel().getValue(ES_CLUSTER);
                // isSetValue is set before the plugin itself writes ENABLE_ESLOG, so that write
                // does not ask for confirmation again. Enabling without an ES cluster is undone
                // right away.
                if (!isSetValue) {
                    if (enableEs && Objects.isNull(esObject)) {
                        getView().showTipNotification("启用ES存储日志未生效，请填写ES集群");
                        isSetValue = true;
                        getModel().setValue(ENABLE_ESLOG, false);
                        isSetValue = false;
                        return;
                    }

                    getView().showConfirm("请谨慎启用/禁用ES存储日志！", "切换日志存储方式后，将导致新日志在新数据库中重新建表存储，历史日志无法自动完成迁移与合并。",
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(ENABLE_ESLOG, this));
                }
                break;
            default:
                break;
        }
        dbPropertyChanged(e);
    }

    /**
     * Runs after every property change that reaches the end of propertyChanged. The early returns
     * in the DB_IS_DEFAULT and ENABLE_ESLOG cases skip it. Only the first change in the change set
     * is looked at, and a null new value ends the method.
     */
    private void dbPropertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used.
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        if (Objects.isNull(newValue)) {
            return;
        }
        // 当前行
        int idx = data.getRowIndex();
        // The property key may carry suffix "a" or "b". The entity name of the changed row is the
        // list key for entry fields.
        String name = e.getProperty().getName();
        String entry = data.getDataEntity().getDataEntityType().getName();
        // 归档库配置 修改数据源后更新状态
        if (entry.equals(ARCHIVE_DB_LIST)) {
            updateArchiveDbStatus(getDataBasesFromArchiveEntity(idx));
            return;
        }
        // 根据实例名称 更新数据库状态
        String suffix = entry.replace(MAIN_LIST, StringUtils.getEmpty());
        // contains also matches the suffixed keys, so rows in all three lists are probed.
        if (name.contains(DB_SOURCE) || name.contains(DB_INSTANCE) || name.contains(DB_SPLIT)) {
            String instance = (String)getModel().getValue(DB_INSTANCE + suffix, idx);
            if (StringUtils.isNotEmpty(instance)) {
                Object dbSource = getModel().getValue(DB_SOURCE + suffix, idx);
                if (Objects.nonNull(dbSource)) {
                    long dbId = ((DynamicObject)dbSource).getLong("id");
                    // Rows without key numbers are not probed.
                    String idStr = (String)getModel().getValue(DB_ID + suffix, idx);
                    if (StringUtils.isNotEmpty(idStr)) {
                        boolean exist =
                            DbExecHelper.dbExistsIgnoredFailed(dbId, instance, Arrays.asList(idStr.split(",")));
                        setDbStatus(exist, dbId, suffix, idx);
                    }
                }
            }
        }
        // 配置一个分库，所有分库需要配置数据库源
        if (name.startsWith(DB_SOURCE)) {
            // Copies the chosen source into the first row of the same list that has none. Each
            // such write comes back through propertyChanged, so the source moves on to the next
            // empty row one write at a time.
            int rowCount = getModel().getEntryRowCount(entry);
            for (int i = 0; i < rowCount; i++) {
                if (Objects.isNull(getModel().getValue(name, i))) {
                    getModel().setValue(name, newValue, i);
                    break;
                }
            }
        } else if (name.startsWith(DB_READONLY) && !(boolean)newValue) {
            // Unchecking read-only clears the row's keys and id text, because beforeF7Select
            // offers a write row a different key set than a read-only row.
            String metaSuffix = name.replace(DB_READONLY, StringUtils.getEmpty());
            getModel().setValue(DB_SPLIT + metaSuffix, null, idx);
            getModel().setValue(DB_ID + metaSuffix, null, idx);
        } else if (name.startsWith(DB_SPLIT)) {
            // Clearing the keys leaves the id text and name unchanged.
            if (!(newValue instanceof DynamicObjectCollection)) {
                return;
            }
            DynamicObjectCollection dbKeys = (DynamicObjectCollection)newValue;
            if (dbKeys.isEmpty()) {
                return;
            }
            // Stores the chosen keys as comma-joined numbers. For example, keys numbered "x.a" and
            // "x.b" give "x.a,x.b". This string is what getDataBasesFromEntries later splits back
            // into ids.
            String dbIds = (String)dbKeys.stream().map(k -> ((DynamicObject)k.get(1)).getString("number"))
                .collect(Collectors.joining(","));
            getModel().setValue(DB_ID + suffix, dbIds, idx);
            // 分库名为空时，默认取第一个分库标识的名称
            String dbName = (String)getModel().getValue(DB_NAME + suffix, idx);
            // Only an empty name is filled; a name the user typed stays.
            if (StringUtils.isEmpty(dbName)) {
                Object dbKey = ((DynamicObject)dbKeys.get(0)).get(1);
                if (!(dbKey instanceof DynamicObject)) {
                    return;
                }
                dbName = ((DynamicObject)dbKey).getString("name");
                getModel().setValue(DB_NAME + suffix, dbName, idx);
            }
        }
    }

    // 设置数据库分库规则
    private void setDbRuleValue(List<Long> dbRuleIds) {
        // null does nothing, while an empty id list goes on to the template lookup.
        if (Objects.isNull(dbRuleIds)) {
            return;
        }
        // Each template row becomes one main-list row. A key number already taken by an earlier
        // row, from any template, is recorded as repeated and dropped from the later row. Rows
        // left with no keys are skipped.
        DynamicObject[] templateList = DbCenterTemplateService.getTemplatesByNumbers(dbRuleIds);
        // When no templates are found, the list stays untouched and no message is shown.
        if (templateList.length == 0) {
            return;
        }
        // 已经存在的 dbKey number
        Set<String> allNumbers = new HashSet<>();
        // 新增模板时重复的dbkey
        Set<String> repeatedNumbers = new HashSet<>();

        // The data center code prefixes every generated instance name.
        Object code = getModel().getValue(DATACENER_CODE);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> pkObjectList = new ArrayList<>();
        for (DynamicObject tpl : templateList) {
            if (Objects.isNull(tpl.get("entryentity"))) {
                continue;
            }
            DynamicObjectCollection dbSources = (DynamicObjectCollection)tpl.get("entryentity");
            for (DynamicObject db : dbSources) {
                List<String> idList = new ArrayList<>();
                Object keyObject = db.get("dbkey");
                if (Objects.isNull(keyObject)) {
                    continue;
                }
                DynamicObjectCollection dbKeys = (DynamicObjectCollection)keyObject;
                // pkObjectList is reused for each template row and cleared before that row's key
                // ids are collected.
                pkObjectList.clear();
                // 按分库标识ID排序
                dbKeys.sort(Comparator.comparingLong(dk -> dk.getLong(0)));
                // 收集分库标识编码
                for (DynamicObject dbKey : dbKeys) {
                    // Keys without a record or without a number are skipped.
                    DynamicObject childCloud = (DynamicObject)dbKey.get(1);
                    if (Objects.isNull(childCloud) || Objects.isNull(childCloud.get("number"))) {
                        continue;
                    }
                    // Numbers are compared after trimming.
                    String cName = childCloud.getString("number").trim();
                    // 记录重复的分库标识
                    if (allNumbers.contains(cName)) {
                        repeatedNumbers.add(cName);
                        continue;
                    }
                    if (!idList.contains(cName)) {
                        idList.add(cName);
                        pkObjectList.add(childCloud.getPkValue());
                    }
                    // A number is recorded as taken once a row claims it, so any later row that
                    // lists it drops it and reports it.
                    allNumbers.add(cName);
                }
                if (idList.isEmpty()) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>();
                // The instance is the data center code plus the part of the first key's number
                // after its last dot. For example, code "dc01" and key "sys.meta" give
                // "dc01_meta". A number without a dot is used whole, because lastIndexOf returns
                // -1.
                String number = ((DynamicObject)((DynamicObject)dbKeys.get(0)).get(1)).getString("number");
                // Uses the first key after sorting, so the key with the lowest id decides the
                // instance suffix.
                int idx = number.lastIndexOf('.');
                number = number.substring(idx + 1);
                row.put(DB_INSTANCE, String.format("%s_%s", code, number));
                row.put(DB_ID, String.join(",", idList));
                row.put("dbname", db.get("dbname"));
                // toArray copies the list, so clearing pkObjectList for the next row does not
                // affect rows already built.
                row.put("db_split", pkObjectList.toArray());
                rows.add(row);
            }
        }
        // An empty result keeps the current rows and only shows the hint.
        if (rows.isEmpty()) {
            getView().showTipNotification("所选模板分库规则为空，请重新选择");
        } else {
            // 清空当前分录
            int count = getModel().getEntryRowCount(MAIN_LIST);
            // Removes row 0 count times, which empties the list while the remaining indexes shift
            // down.
            for (int i = 0; i < count; i++) {
                getModel().deleteEntryRow(MAIN_LIST, 0);
            }
            for (Map<String, Object> row : rows) {
                // New rows get instance, ids, name and keys; the source stays empty for the user
                // to fill.
                getModel().createNewEntryRow(MAIN_LIST);
                int index = getModel().getEntryRowCount(MAIN_LIST) - 1;
                getModel().setValue(DB_INSTANCE, row.get(DB_INSTANCE), index);
                getModel().setValue(DB_ID, row.get(DB_ID), index);
                getModel().setValue(DB_NAME, row.get(DB_NAME), index);
                getModel().setValue(DB_SPLIT, row.get(DB_SPLIT), index);
            }
        }
        // Repeated numbers are reported after the rows are written.
        if (repeatedNumbers.isEmpty()) {
            return;
        }
        getView().showTipNotification(
            String.format("多个模板存在重复的分库标识[%s]，已自动合并", String.join(",", repeatedNumbers)));
    }

    /**
     * True only when the YZJ group value is "2".
     */
    private boolean isYUNZHIJPublic() {
        boolean isYZJ = false;
        String yzjValue = getYzjGroupValue();
        if (RADIO_PUBLIC.equals(yzjValue)) {
            isYZJ = true;
        }
        return isYZJ;
    }

    private boolean isYUNZHIJPrivate() {
        boolean isYZJ = false;
        String yzjValue = getYzjGroupValue();
        if (RADIO_PRIVATE.equals(yzjValue)) {
            isYZJ = true;
        }
        return isYZJ;
    }

    /**
     * True when the mode string appears in the list; a null list gives false.
     */
    private boolean isIncludeMode(String mode, List<String> typeValueList) {
        boolean isInclude = false;
        if (typeValueList != null) {
            for (String typeValue : typeValueList) {
                if (typeValue.equals(mode)) {
                    isInclude = true;
                    break;
                }

            }
        }
        return isInclude;
    }

    /**
     * Returns true if any row in the given lists, or in the archive list when the archive flag is
     * on, has status "1". Rows with an empty status do not count as uncreated.
     */
    private boolean hasNoCreated(String... entryEntities) {
        boolean rs = false;
        for (String entry : entryEntities) {
            // The suffix is derived from each list key, so the same code serves the main and
            // metadata lists.
            String suffix = entry.replace(MAIN_LIST, StringUtils.getEmpty());
            int currentRow = this.getModel().getEntryRowCount(MAIN_LIST + suffix);
            for (int i = 0; i < currentRow; i++) {
                String dbState = (String)getModel().getValue(DB_STATE + suffix, i);
                if (NEED_YES.equals(dbState)) {
                    rs = true;
                    break;
                }
            }
        }
        // Archive rows count only when the archive flag is on.
        if (!CommonUtils.getSystemBoolean("mc.archive.config")) {
            return rs;
        }

        int currentRow = this.getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        for (int i = 0; i < currentRow; i++) {
            String dbState = (String)getModel().getValue(ARCHIVE_DB_STATUS, i);
            if (NEED_YES.equals(dbState)) {
                rs = true;
                break;
            }
        }
        return rs;
    }

    /**
     * A server that threw once is remembered, and its later rows are marked not existing without
     * asking it again. So an unreachable server is contacted at most once per refresh.
     */
    private void updateDbStatus(List<DataBase> dbs) {
        // An empty list does nothing.
        if (dbs.isEmpty()) {
            return;
        }
        // Source ids that failed during this refresh. The set lives only for this one call.
        Set<Long> failedServerList = new HashSet<>(dbs.size());
        for (DataBase db : dbs) {
            long dbId = db.getDbId();
            boolean exist = getDbExist(failedServerList, db);
            // Each probe object remembers its list and row, so the status lands in the row it came
            // from.
            String suffix = db.getCurrentEntry().replace(MAIN_LIST, StringUtils.getEmpty());
            setDbStatus(exist, dbId, suffix, db.getRowInEntry());
        }
    }

    /**
     * Status "1" means the database is missing and "2" means it exists. An error report is only
     * fetched for missing databases, and only when a SQL helper exists for the source.
     */
    private void setDbStatus(boolean exist, long dbId, String suffix, int row) {
        // 1: 分库不存在  2：分库存在
        getModel().setValue(DB_STATE + suffix, exist ? NEED_NO : NEED_YES, row);
        // 分库存在
        if (exist) {
            return;
        }
        // The instance is read from the row so the SQL helper can return its error text, which
        // cellClick later shows.
        String instance = (String)getModel().getValue(DB_INSTANCE + suffix, row);
        SqlHelper sqlHelper = DbExecHelper.getSqlHelper(dbId);
        if (Objects.isNull(sqlHelper)) {
            return;
        }
        String errorMessage = sqlHelper.getErrorMessage(instance);
        getModel().setValue(DB_REPORT + suffix, errorMessage, row);
    }

    /**
     * Returns false without a call for a source already in failedServerList. On an exception the
     * source is added, so later rows on it skip the call.
     */
    private boolean getDbExist(Set<Long> failedServerList, DataBase db) {
        long dbId = db.getDbId();
        if (failedServerList.contains(dbId)) {
            return false;
        }
        try {
            return DbExecHelper.dbExists(dbId, db.getDbinstance(), db.getIds());
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
            failedServerList.add(dbId);
            return false;
        }
    }

    /**
     * Unlike updateDbStatus, rows on a failed server keep their previous status instead of being
     * set to "1".
     */
    private void updateArchiveDbStatus(List<DataBase> dbs) {
        if (dbs.isEmpty()) {
            return;
        }
        Set<Long> failedServerList = new HashSet<>();
        for (DataBase db : dbs) {
            long dbId = db.getDbId();
            // A source that failed earlier in this loop is skipped, and its rows are left
            // untouched.
            if (failedServerList.contains(dbId)) {
                continue;
            }
            try {
                boolean exist = DbExecHelper.dbExists(dbId, db.getDbinstance(), db.getIds());
                getModel().setValue(ARCHIVE_DB_STATUS, exist ? NEED_NO : NEED_YES, db.getRowInEntry());
            } catch (Exception e) {
                LOGGER.warn(e.getMessage());
                failedServerList.add(dbId);
            }
        }
    }

    /**
     * Builds lightweight DataBase objects that only carry the entry, row, ids, instance and source
     * id, for status probing. Rows without a source keep the default db id, and rows without ids
     * keep null ids.
     */
    private List<DataBase> getDataBasesFromEntries(String... entryEntities) {
        // Used for probing only; the save-time validation is in getSaveDBList.
        List<DataBase> dbs = new ArrayList<>(32);
        if (entryEntities.length == 0) {
            return dbs;
        }
        for (String entryEntity : entryEntities) {
            String metaSuffix = entryEntity.replace(MAIN_LIST, StringUtils.getEmpty());
            int rowCount = getModel().getEntryRowCount(entryEntity);
            if (rowCount == 0) {
                continue;
            }
            for (int i = 0; i < rowCount; i++) {
                DataBase db = new DataBase();
                db.setCurrentEntry(entryEntity);
                db.setRowInEntry(i);
                // The comma-joined key numbers are split back into a list.
                String ids = (String)getModel().getValue(DB_ID + metaSuffix, i);
                if (StringUtils.isNotEmpty(ids)) {
                    db.setIds(Arrays.asList(ids.split(",")));
                }
                String instance = (String)getModel().getValue(DB_INSTANCE + metaSuffix, i);
                db.setDbinstance(instance);
                Object dbSource = getModel().getValue(DB_SOURCE + metaSuffix, i);
                if (Objects.nonNull(dbSource)) {
                    db.setDbId(((DynamicObject)dbSource).getLong("id"));
                }
                dbs.add(db);
            }
        }
        return dbs;
    }

    /**
     * Passing -1 collects every archive row. Any other index collects only that row.
     */
    private List<DataBase> getDataBasesFromArchiveEntity(int index) {
        List<DataBase> dbs = new ArrayList<>(8);
        int rowCount = getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        if (rowCount == 0) {
            return dbs;
        }
        for (int i = 0; i < rowCount; i++) {
            // -1 查询所有库状态
            if (index != -1 && index != i) {
                continue;
            }
            DataBase db = new DataBase();
            db.setCurrentEntry(ARCHIVE_DB_LIST);
            db.setRowInEntry(i);
            // The archive key number serves as the ids, as in getArchiveDbList.
            String ids = (String)getModel().getValue(ARCHIVE_DB_KEY_NUMBER, i);
            if (StringUtils.isNotEmpty(ids)) {
                db.setIds(Arrays.asList(ids.split(",")));
            }
            String instance = (String)getModel().getValue(ARCHIVE_DB_INSTANCE, i);
            db.setDbinstance(instance);
            Object dbSource = getModel().getValue(ARCHIVE_DB_SOURCE, i);
            if (Objects.nonNull(dbSource)) {
                db.setDbId(((DynamicObject)dbSource).getLong("id"));
            }
            dbs.add(db);
        }
        return dbs;
    }

    /**
     * 判断是否存在冲突的服务实例
     * 1. 存在多个含系统库的元数据库
     */
    private boolean hasMultiMeta() {
        // Compares only the main list and one metadata list.
        String tenantId = (String)getModel().getValue(TENANT_ID);
        if (StringUtils.isEmpty(tenantId)) {
            // 当前租户不存在
            return false;
        }
        boolean bgDeploy = BGUtils.isBGDeploy(BGUtils.getClusterId(Long.parseLong(tenantId)));
        // Under blue-green deploy, list B is checked alongside the main list; otherwise list A is.
        String metaEntry = bgDeploy ? META_B_LIST : META_A_LIST;
        List<DataBase> dbs = getDataBasesFromEntries(MAIN_LIST, metaEntry);
        if (dbs.isEmpty()) {
            return false;
        }
        List<DataBase> metaDbs = new ArrayList<>(dbs.size());
        for (DataBase db : dbs) {
            List<String> ids = db.getIds();
            if (Objects.isNull(ids)) {
                continue;
            }
            if (ids.contains("sys.meta")) {
                metaDbs.add(db);
            }
        }
        // One row or none with "sys.meta" passes; two or more count as a conflict.
        return metaDbs.size() > 1;
    }

    /**
     * 云之家相关功能显示设置
     */
    private void displayYZJInfo() {
        // Reads both radio values with their defaults.
        String yzjValue = getYzjGroupValue();
        String choiceValue = getChoiceValue();
        displayFexPanelByYzjSetting(yzjValue, choiceValue);
    }

    /**
     * Shows the panels that match the YZJ group and choice, then writes both values back so that a
     * defaulted choice becomes a real model value.
     */
    private void displayFexPanelByYzjSetting(String yzjValue, String choiceValue) {
        // "1" hides every YZJ panel and the sync flag.
        if (RADIO_NOUSE.equals(yzjValue)) {
            getView().setVisible(Boolean.FALSE, new String[] {PANEL_NEW});
            getView().setVisible(Boolean.FALSE, new String[] {PANEL_REGISTER});
            getView().setVisible(Boolean.FALSE, new String[] {PANEL_SHARE});
            getView().setVisible(Boolean.FALSE, new String[] {PANEL_YZJ_CHOICE});
            getView().setVisible(Boolean.FALSE, new String[] {"radionew"});
            getView().setVisible(Boolean.FALSE, new String[] {"issynchorized"});
        } else if (RADIO_PUBLIC.equals(yzjValue)) {
            if (RADIO_REGISTER.equals(choiceValue)) {
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_NEW});
                getView().setVisible(Boolean.TRUE, new String[] {PANEL_REGISTER});
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_SHARE});
            }
            if (RADIO_SHARE.equals(choiceValue)) {
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_NEW});
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_REGISTER});
                getView().setVisible(Boolean.TRUE, new String[] {PANEL_SHARE});
            }
            if (RADIO_NEW.equals(choiceValue)) {
                getView().setVisible(Boolean.TRUE, new String[] {PANEL_NEW});
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_REGISTER});
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_SHARE});
            }
            // For public YZJ, the choice panel, the new-workgroup radio and the sync flag are
            // visible whatever the choice.
            getView().setVisible(Boolean.TRUE, new String[] {PANEL_YZJ_CHOICE});
            getView().setVisible(Boolean.TRUE, new String[] {RADIO_BUTTON_NEW});
            // 设置默认选择项目
            this.getModel().setValue(CHOICE_GROUP, choiceValue);
            getView().setVisible(Boolean.TRUE, new String[] {"issynchorized"});
        } else if (RADIO_PRIVATE.equals(yzjValue)) {
            // Private cloud has no "new workgroup" option, so that choice is shown and stored as
            // share.
            Object cObject = getModel().getValue(CHOICE_GROUP);
            if (cObject != null) {
                String cValue = trimString(cObject);
                if (RADIO_NEW.equals(cValue)) {
                    choiceValue = RADIO_SHARE;
                }
            }
            // For private YZJ, the new-workgroup panel and radio are hidden whatever the choice.
            if (RADIO_REGISTER.equals(choiceValue)) {
                getView().setVisible(Boolean.TRUE, new String[] {PANEL_REGISTER});
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_SHARE});
            }
            if (RADIO_SHARE.equals(choiceValue)) {
                getView().setVisible(Boolean.FALSE, new String[] {PANEL_REGISTER});
                getView().setVisible(Boolean.TRUE, new String[] {PANEL_SHARE});
            }
            getView().setVisible(Boolean.TRUE, new String[] {PANEL_YZJ_CHOICE});
            getView().setVisible(Boolean.FALSE, new String[] {PANEL_NEW});
            getView().setVisible(Boolean.FALSE, new String[] {RADIO_BUTTON_NEW});
            // 设置默认选择项目
            this.getModel().setValue(CHOICE_GROUP, choiceValue);
            getView().setVisible(Boolean.TRUE, new String[] {"issynchorized"});
        }
        // 设置默认云之家单选按钮选择
        this.getModel().setValue(YUNZHIJIA_GOURP, yzjValue);
    }

    /**
     * With no choice set, "register" is the default. getYzjGroupValue below defaults to "no YZJ"
     * the same way.
     */
    private String getChoiceValue() {
        // "2" is used when the choice is unset.
        String returnValue = RADIO_REGISTER;
        Object value = this.getModel().getValue(CHOICE_GROUP);
        if (value != null) {
            returnValue = trimString(value);
        }
        return returnValue;
    }

    /**
     * "1" is used when the group is unset.
     */
    private String getYzjGroupValue() {
        String returnValue = RADIO_NOUSE;
        Object value = this.getModel().getValue(YUNZHIJIA_GOURP);
        if (value != null) {
            returnValue = trimString(value);
        }
        return returnValue;
    }

    /**
     * Any tab other than A counts as metadata B.
     */
    private String getCurrentMetaSuffix() {
        // Key of the active tab in the metadata container.
        String currentTab = ((Tab)this.getView().getControl(TAB_META)).getCurrentTab();
        return TAB_META_A.equals(currentTab) ? "a" : "b";
    }

    /**
     * Adds a read-only copy row to the main list or, with isMeta, to the active metadata list.
     * Field keys get the suffix only in the meta case, so the initial "a" matters only then.
     */
    private void creatReadDB(boolean isMeta) {
        String metaEntryEntity = MAIN_LIST;
        String dbNameStr = DB_NAME;
        String dbReadonlyStr = DB_READONLY;
        String dbLoadfactorStr = DB_LOADFACTOR;
        String dbIdStr = DB_ID;
        String dbSplitStr = DB_SPLIT;
        String metaSuffix = "a";
        if (isMeta) {
            metaSuffix = getCurrentMetaSuffix();
            metaEntryEntity = metaEntryEntity + metaSuffix;
            dbNameStr = dbNameStr + metaSuffix;
            dbReadonlyStr = dbReadonlyStr + metaSuffix;
            dbLoadfactorStr = dbLoadfactorStr + metaSuffix;
            dbIdStr = dbIdStr + metaSuffix;
            dbSplitStr = dbSplitStr + metaSuffix;
        }
        // The target grid, whose focus row decides between appending and inserting.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(metaEntryEntity);
        // The focus row is -1 when no row is focused, so index 0 means appending at the end.
        // Otherwise the read-only row is inserted just below the focused row and copies its keys.
        int index = entryGrid.getEntryState().getFocusRow() + 1;
        if (index == 0) {
            this.getModel().createNewEntryRow(metaEntryEntity);
            int currentRow = this.getModel().getEntryRowCount(metaEntryEntity);

            this.getModel().setValue(dbNameStr, "(只读)", currentRow - 1);
            // The read-only flag is written as the text "true".
            this.getModel().setValue(dbReadonlyStr, "true", currentRow - 1);
            // New read-only rows get load factor 100. Metadata read-only rows get their keys from
            // BGUtils rather than from the focused row.
            this.getModel().setValue(dbLoadfactorStr, 100, currentRow - 1);
            if (isMeta) {
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                this.getModel().setValue(dbIdStr, CommonUtils.getStringFormIDList(meta.getIds()), currentRow - 1);
                this.getModel().setValue(dbSplitStr, meta.getSplitList().toArray(), currentRow - 1);
                this.getModel().setValue(dbNameStr, "元数据库(只读)", currentRow - 1);
            }
        } else {
            // The name read here gets "(只读)" appended unless it already contains it.
            String dbName = (String)getView().getControl(metaEntryEntity).getModel().getValue(dbNameStr);
            String reg = "(只读)";
            if (!dbName.contains(reg)) {
                dbName = dbName + reg;
            }
            // Inserts the new row at index, directly below the focused row.
            this.getModel().createNewEntryRow(metaEntryEntity, index, null);

            if (isMeta) {
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                this.getModel().setValue(dbIdStr, CommonUtils.getStringFormIDList(meta.getIds()), index);
                this.getModel().setValue(dbSplitStr, meta.getSplitList().toArray(), index);
            } else {
                // For the main list, the id text and key ids are copied from the current row.
                String dbid = (String)getView().getControl(metaEntryEntity).getModel().getValue(DB_ID);
                Object splitObj = getView().getControl(metaEntryEntity).getModel().getValue(DB_SPLIT);
                List<Long> pkObjectList = new ArrayList<>();
                if (splitObj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection splitCollection = (DynamicObjectCollection)splitObj;
                    for (DynamicObject splitObject : splitCollection) {
                        // Key ids are collected from the "fbasedataid_id" of each element.
                        pkObjectList.add((Long)splitObject.get("fbasedataid_id"));
                    }
                }
                this.getModel().setValue(dbIdStr, dbid, index);
                this.getModel().setValue(dbSplitStr, pkObjectList.toArray(), index);
            }

            this.getModel().setValue(dbReadonlyStr, "true", index);
            this.getModel().setValue(dbNameStr, dbName, index);
            this.getModel().setValue(dbLoadfactorStr, 100, index);
        }
    }

    /**
     * Never returns null. A missing or null id yields an empty DataCenter, which is neither
     * enabled nor synchronized.
     */
    private DataCenter getDataCenter(Long centerId) {
        DataCenter dataCenter = DataCenterService.getDataCenterById(centerId);
        if (Objects.isNull(dataCenter)) {
            dataCenter = new DataCenter();
        }
        return dataCenter;
    }
}
