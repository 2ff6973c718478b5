/*
 * Backs a tenant edit page. It loads the tenant's data-center rows, language rows, license cards
 * and license lists into the model, answers toolbar operations, clicks, row clicks and file
 * uploads, and saves tenant and data-center data inside one new transaction. Actions mostly run in
 * two steps: afterDoOperation or click opens a confirm box or dialog, and confirmCallBack or
 * closedCallBack finishes the work, keyed by callback IDs that reuse the button constants. The
 * license card entry and the license bill list share the page-cache keys LICENSE_ID and
 * LICENSE_ROW. A row click records the chosen license there, and LicenseListDataProvider reads
 * them to decide whether to rebuild the cards and whose details to page.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSONArray;
import com.kd.tenant.license.License;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.field.events.ListExpandListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.license.LicenseUpdater;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicenseGroupService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CacheMCData;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.LanguagePusher;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.upload.UploadOption;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * 组织管理界面构建
 * 
 */
public class MCTenantFormPlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener {

    // 基础组件
    private static final String MAIN_LIST = "entryentity";
    private static final String BUTTON_COPY = "buttoncopy";
    private static final String BUTTON_DEL = "buttondel1";
    private static final String BUTTON_LABEL_ADD = "label_add";
    private static final String BUTTON_IMAGE_ADD = "image_add";
    private static final String BUTTON_PANEL_ADD = "panel_add";
    private static final String BUTTON_BAR_SAVE = "bar_save";
    private static final String BUTTON_SYNC = "sync";
    private static final String DC_ENTRY = "cardentryrowap";
    private static final String TB_MAIN = "tbmain";
    /**
     * Invisible upload target: openImportLicense binds the upload dialog to this key,
     * upload(UploadEvent) only reacts to it, and it is reused as the confirm-callback ID for
     * importing over unexpired licenses.
     */
    private static final String BUTTON_HIDDEN = "buttonhidden";

    private static final String BUTTON_LICENCE_IMPORT = "licenceimport";
    private static final String BUTTON_LICENCE_ONLINE = "licenceupload";
    private static final String BUTTON_BAR_DELLIC = "dellic";
    private static final String BUTTON_BAR_DEL_TMP_LIC = "deltmplic";
    private static final String BUTTON_BAR_ADDLIC = "addlic";
    private static final String BUTTON_BAR_HISLIC = "hislic";
    private static final String BUTTON_ENTRY_ADD = "addlicentry";
    /**
     * Besides naming the bill list control, this key is what LicenseCreateListDataProvider
     * compares against to hand out the main license provider instead of the temporary one.
     */
    private static final String LICENSE_BILL_LIST = "billlistap";
    /**
     * Also serves as the close-callback ID of the temporary-license form, so closing that form
     * refreshes this list.
     */
    private static final String LICENSE_TEMP_BILL_LIST = "templic";
    private static final String LICENSE_ENTRY = "licenseentry";
    private static final String LICENSE_PROD_NAME = "licprodname";
    private static final String LICENSE_PROD_SN = "licprodsn";
    private static final String LICENSE_PROD_TIME = "licprodtime";
    /**
     * Used twice: as the license-ID field of each card row and as the page-cache key holding the
     * currently selected license ID.
     */
    private static final String LICENSE_ID = "licid";
    /**
     * Page-cache key only, holding the selected card's row index as a string; the list provider
     * falls back to row 0 when it is missing or out of range.
     */
    private static final String LICENSE_ROW = "licrow";

    /**
     * These keys are part of BUTTONS for visibility and enablement; BUTTON_ADD_LANG additionally
     * tags the language picker's close callback.
     */
    private static final String BUTTON_ADD_LANG = "addLanguage";
    private static final String BUTTON_DEL_LANG = "delLanguage";
    private static final String BUTTON_SET_LANG_DEF = "setDefault";
    private static final String BUTTON_SYNC_LANG = "syncToDataCenter";

    private static final String BUTTON_ADD_TENANT_CONF = "addTenantConf";
    private static final String BUTTON_DEL_TENANT_CONF = "deleteTenantConf";
    /**
     * Tenant configuration entry; saveAllData reads it by the same literal, and saveTenantData
     * copies its rows into the stored tenant.
     */
    private static final String ENTRY_TENANT_CONF = "entryentity1";
    private static final String CONF_KEY = "key";
    private static final String CONF_VALUE = "value";
    /**
     * Editing this field triggers propertyChanged, which copies the new value into CONF_VALUE on
     * the same row; on save the tag keeps the raw text while key and value are trimmed.
     */
    private static final String CONF_VALUE_TAG = "value_tag";

    /**
     * Guests never see these controls, and users without tenant-modify permission get them
     * disabled in afterBindData.
     */
    private static final String[] BUTTONS = {BUTTON_BAR_SAVE, BUTTON_DEL, BUTTON_COPY, BUTTON_SYNC, BUTTON_LICENCE_ONLINE,
            BUTTON_LICENCE_IMPORT, BUTTON_BAR_DELLIC, BUTTON_BAR_HISLIC, BUTTON_BAR_ADDLIC, BUTTON_BAR_DEL_TMP_LIC,
            BUTTON_ADD_LANG, BUTTON_DEL_LANG, BUTTON_SET_LANG_DEF, BUTTON_SYNC_LANG, BUTTON_ADD_TENANT_CONF, BUTTON_DEL_TENANT_CONF };
    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCTenantFormPlugin.class);

    /**
     * Maps a permission code to buttons that a normal user holding that code gets shown again;
     * with the single entry here, only the save button is restored, and only for TENANT_MODIFY.
     */
    private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<String, String[]>() {{
        put(PermType.TENANT_MODIFY.getCode(), new String[] {BUTTON_BAR_SAVE});
    }};

    /**
     * Replaces the list data providers before the lists load; the temporary-license list gets its
     * custom provider and expand listener only when the user has the DevOps right, otherwise it
     * keeps the default provider.
     */
    @Override
    public void initialize() {
        BillList list = this.getControl(LICENSE_BILL_LIST);
        list.addCreateListDataProviderListener(new LicenseCreateListDataProvider(list.getKey()));
        list.addListExpandListener(new LicenseListExpandListener());

        if (TmpLicenseUtils.hasDevOpsRight()) {
            BillList tempList = this.getControl(LICENSE_TEMP_BILL_LIST);
            tempList.addCreateListDataProviderListener(new LicenseCreateListDataProvider(tempList.getKey()));
            tempList.addListExpandListener(new LicenseListExpandListener());
        }



    }



    /**
     * Toolbar items go to itemClick, plain controls to click, the hidden button's uploads to
     * upload(UploadEvent), and row clicks on both entries to entryRowClick and
     * entryRowDoubleClick.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TB_MAIN);
        this.addClickListeners(DC_ENTRY, BUTTON_COPY, BUTTON_DEL, BUTTON_ENTRY_ADD, BUTTON_IMAGE_ADD, BUTTON_LABEL_ADD,
                BUTTON_PANEL_ADD);
        ((Button) this.getControl(BUTTON_HIDDEN)).addUploadListener(this);
        ((EntryGrid) this.getControl(MAIN_LIST)).addRowClickListener(this);
        // The license card entry may be absent from the layout, so it is registered only when the
        // control exists.
        EntryGrid licEntry = this.getControl(LICENSE_ENTRY);
        if (Objects.nonNull(licEntry))
            licEntry.addRowClickListener(this);
    }

    /**
     * A primary key of 0 marks a record that has not been saved yet, so the signature and product
     * instance code are blanked; saveTenantData later regenerates the signature.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 新增时候 产品实例编码设置为空
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        if (id == 0) {
            this.getModel().setValue("signature", null);
            this.getModel().setValue("prodinstcode", null);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // 标题设置
        String title = (String) this.getModel().getValue("billno");
        if (StringUtils.isNotEmpty(title))
            MainPageUtils.setFormTitle(this.getView(), title);

        // Data-center rows are not bound from the tenant entity but rebuilt from DataCenterService
        // on every bind.
        this.loadDataCenterData();

        boolean guestUser = UserUtils.isGuestUser();
        // 隐藏时区、集群字段
        this.getView().setVisible(!guestUser, "timezone", "cluster");
        // 设置游客不能操作的按钮
        this.getView().setVisible(!guestUser, BUTTONS);

        // 隐藏 hidden 控件
        this.getView().setVisible(Boolean.FALSE, BUTTON_HIDDEN);
        //通过DevOps内部授权页面的标识隐藏指定按钮
        this.getView().setVisible(TmpLicenseUtils.hasDevOpsRight(), "tabpageap4", BUTTON_BAR_ADDLIC);
        // The license source field stays visible only when the tenant.type system property starts
        // with the PUBLIC tenant type value.
        String tenantType = System.getProperty("tenant.type", StringUtils.getEmpty());
        if (!tenantType.startsWith(TenantType.PUBLIC.getValue())) {
            this.getView().setVisible(Boolean.FALSE, "licensesource");
        }
        //设置权限
        this.getView().setEnable(PermissionServiceHelper.tenantModify(), BUTTONS);
        if (UserUtils.isNormalUser()) {
            this.getView().setVisible(Boolean.FALSE, BUTTON_BAR_SAVE);
            List<String> permDetail = PermissionServiceHelper.getTenantPermDetail();
            // Keeps each PERM_KEY_MAP entry whose permission code appears in the user's tenant
            // permission detail and collects its button arrays to make visible.
            final List<String[]> collect = PERM_KEY_MAP.entrySet().stream()
                .filter(es -> permDetail.contains(es.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
            collect.forEach(s -> this.getView().setVisible(Boolean.TRUE, s));
        }
    }

    /**
     * New tenants have the tab area hidden until the first successful save in saveAllData makes it
     * visible again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "tabap");
        DynamicObject language = (DynamicObject) this.getModel().getValue("language");
        if (Objects.isNull(language))
            return;
        // Seeds the language entry with the chosen default language as its only row, marked
        // default with seq 1; when no language is set the entry stays empty.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("languageentry");
        DynamicObject data = entry.addNew();
        data.set("langnumber", language.get("number"));
        data.set("langname", language.get("name"));
        data.set("langid", language.get("id"));
        data.set("isdefault", "1");
        data.set("seq", 1L);
    }

    /**
     * Runs after the platform finishes an operation; each branch either acts directly or opens a
     * confirm box whose callback ID is the same key, finished in confirmCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String key = args.getOperateKey();
        switch (key) {
            case BUTTON_SYNC:
                try {
                    // getCurrentDcInfo throws unless exactly one data-center row is selected; its
                    // message is shown as a tip and no confirm is opened.
                    String dcName = (String) this.getCurrentDcInfo("dcname");
                    this.getView().showConfirm(String.format("将向数据中心[%s]同步组织数据，请确认", dcName), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
                } catch (Exception ex) {
                    this.getView().showTipNotification(ex.getMessage());
                }
                break;
            case BUTTON_LICENCE_IMPORT:
                this.openImportLicense();
                break;
            case BUTTON_LICENCE_ONLINE:
                this.updateLicense();
                break;
            case BUTTON_BAR_ADDLIC:
                // The DevOps right is checked again here because the operation can still arrive
                // even though afterBindData hides the button.
                if (TmpLicenseUtils.hasDevOpsRight()) {
                    this.showTempLicLoginForm();
                }
                break;
            case BUTTON_BAR_HISLIC:
                this.showHistoryLicForm();
                break;
            case BUTTON_BAR_DELLIC:
                this.getView().showConfirm("确认清除当前使用的许可？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(key, this));
                break;
            case BUTTON_BAR_DEL_TMP_LIC:
                this.getView().showConfirm("确认清除临时许可？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(key, this));
                break;
            case "addlanguage":
                this.showLanguageForm();
                break;
            case "dellanguage":
                // A negative index means no language row is focused.
                int row = this.getModel().getEntryCurrentRowIndex("languageentry");
                if (row < 0) {
                    this.getView().showTipNotification("请选择要删除的语种");
                    return;
                }
                Boolean isDefault = (Boolean) this.getModel().getValue("isdefault", row);
                // The default language row cannot be removed; a non-default row is deleted at
                // once, with no confirmation.
                if (isDefault) {
                    this.getView().showTipNotification("默认语种不能删除。");
                    return;
                }
                this.getModel().deleteEntryRow("languageentry", row);
                break;
            case "setdefault":
                int currentRow = this.getModel().getEntryCurrentRowIndex("languageentry");
                if (currentRow < 0) {
                    this.getView().showTipNotification("请选择一个语种。", 3000);
                    return;
                }
                // Rewrites every row so only the focused row stays default; with three rows and
                // the focus on row 1, rows become false, true, false.
                int rowCount = this.getModel().getEntryRowCount("languageentry");
                for (int i = 0; i < rowCount; i++) {
                    this.getModel().setValue("isdefault", currentRow == i, i);
                }
                break;
            case "synctodatacenter":
                this.syncLanguage();
                break;
            default:
                break;

        }
    }

    /**
     * Reacts only to clicks on the license card entry; clicking the card whose license is already
     * cached does nothing, which avoids reloading the same detail list.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (!LICENSE_ENTRY.equals(source.getKey()))
            return;
        int row = evt.getRow();
        long licId = (Long) this.getModel().getValue(LICENSE_ID, row);
        String licIdStr = String.valueOf(licId);
        if (licIdStr.equals(this.getPageCache().get(LICENSE_ID)))
            return;
        // Caches the license ID and row for LicenseListDataProvider, then refreshes without force
        // so the provider keeps the existing cards and just pages the clicked license's details.
        this.getPageCache().put(LICENSE_ID, licIdStr);
        this.getPageCache().put(LICENSE_ROW, String.valueOf(row));
        this.loadLicenseData(false);
    }

    /**
     * 加载语言(工作台)
     */
    private void loadLanguageData() {
        int count = this.getModel().getEntryRowCount("languageentry");
        if (count > 0)
            return;
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "mc_tenants");
        DynamicObjectCollection languages = tenant.getDynamicObjectCollection("languageentry");
        for (DynamicObject lan : languages) {
            int row = this.getModel().createNewEntryRow("languageentry");
            this.getModel().setValue("langnumber", lan.get("langnumber"), row);
            this.getModel().setValue("langname", lan.get("langname"), row);
            this.getModel().setValue("langid", lan.get("langid"), row);
        }
    }

    /**
     * With force the cached license ID is dropped and card state cleared, so the next getData
     * rebuilds the cards from LicenseService; without force the cached selection is reused.
     * LICENSE_ROW is kept in both cases.
     */
    private void loadLicenseData(boolean force) {
        if (force) {
            this.getPageCache().remove(LICENSE_ID);
            CardEntry licEntry = this.getControl(LICENSE_ENTRY);
            licEntry.clearEntryState();
        }
        BillList list = this.getControl(LICENSE_BILL_LIST);
        list.refreshData();
        list.clearSelection();
    }

    /**
     * Only refreshes; TempLicenseListDataProvider queries fresh rows by tenant ID each time.
     */
    private void loadTempLicenseData() {
        BillList tempList = this.getControl(LICENSE_TEMP_BILL_LIST);
        tempList.refreshData();
        tempList.clearSelection();
    }

    /**
     * Without a signature the card entry is left as it is; otherwise it is cleared and rebuilt
     * with one card per license returned for that signature.
     */
    private void loadLicenseEntryData() {
        String signature = (String) this.getModel().getValue("signature");
        if (StringUtils.isEmpty(signature))
            return;
        DynamicObjectCollection licenses = LicenseService.getMcLicenses4Entry(signature);
        this.getModel().deleteEntryData(LICENSE_ENTRY);
        int row;
        for (DynamicObject lic : licenses) {
            row = this.getModel().createNewEntryRow(LICENSE_ENTRY);
            this.loadLicenseEntryData(lic, row);
        }
        // Clears the dirty flag so the rebuilt cards are not treated as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Fills one card: product name resolved through the software name for the current tenant,
     * serial number, and a validity range shown only when both active and expiry dates are
     * present.
     */
    private void loadLicenseEntryData(DynamicObject lic, int row) {
        // 获取当前租户ID
        long tenantId = (Long) this.getModel().getValue("id");
        this.getModel().setValue(LICENSE_ID, lic.getLong("id"), row);
        String softwareName = LicenseService.getSoftwareName(lic, tenantId);
        this.getModel().setValue(LICENSE_PROD_NAME, LicenseService.getProductName(softwareName), row);
        this.getModel().setValue(LICENSE_PROD_SN, lic.getString("productno"), row);
        Object activeDate = lic.get("activedate");
        Object expDate = lic.get("expdate");
        if (Objects.nonNull(activeDate) && Objects.nonNull(expDate)) {
            String exp = DateUtils.getDate(((Timestamp) expDate).getTime(), "yyyy-MM-dd");
            // An expiry in year 2099 is displayed as "不限"; any other expiry year shows the
            // formatted date after "至".
            if ("2099".equals(exp.split("-")[0]))
                exp = "不限";
            String validTime =
                String.format("%s 至 %s", DateUtils.getDate(((Timestamp) activeDate).getTime(), "yyyy-MM-dd"), exp);
            this.getModel().setValue(LICENSE_PROD_TIME, validTime, row);
        }
    }

    /**
     * 加载组织数据
     */
    private void loadDataCenterData() {
        // 先删除所有数据
        int rowCount = this.getModel().getEntryRowCount(MAIN_LIST);
        // Always deletes row 0, since indices shift after each delete; deleting row i instead
        // would skip every other row.
        for (int i = 0; i < rowCount; i++) {
            this.getModel().deleteEntryRow(MAIN_LIST, 0);
        }
        // Unsaved tenants (null or 0 ID) keep an empty data-center list.
        Object id = this.getModel().getValue("id");
        if (Objects.isNull(id) || ((Long) id) == 0)
            return;
        // 读取组织数据
        DynamicObject[] dcs = DataCenterService.getDataCenters4Tenant(Long.parseLong(id.toString()));
        if (dcs.length == 0)
            return;
        // Each data center becomes one row; dcdomain carries the data center's ID, which
        // getCurrentDcId and saveDataCenterData read back.
        for (DynamicObject dc : dcs) {
            int row = this.getModel().createNewEntryRow(MAIN_LIST);
            this.getModel().setValue("dcname", dc.get("name"), row);
            this.getModel().setValue("isenable", dc.get("enable"), row);
            this.getModel().setValue("dcdomain", dc.get("id"), row);
        }
        // Clears the dirty flag so loading rows does not count as an edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * Double-clicking a data-center row opens the dialog in edit mode for that row's data center;
     * other entries are ignored.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (!MAIN_LIST.equals(key))
            return;
        Object dcId = this.getModel().getValue("dcdomain", evt.getRow());
        if (Objects.isNull(dcId)) {
            this.getView().showErrorNotification("数据中心ID不存在，无法进行编辑。");
            return;
        }

        showDataCenterForm(Long.valueOf(dcId.toString()));
    }

    /**
     * Controls whose keys start with the add-label or add-image prefix are served as fresh Button
     * instances wired to this plugin, so their clicks reach click().
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith(BUTTON_LABEL_ADD) || key.startsWith(BUTTON_IMAGE_ADD)) {
            // 解决动态Button添加事件问题
            Button button = new Button();
            button.setKey(key);
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    /**
     * Guest and permission checks run before any branch, so none of the click actions below can
     * run without tenant-modify permission.
     */
    @Override
    public void click(EventObject evt) {
        if (UserUtils.isGuestUser()) {
            this.getView().showTipNotification("游客身份不能进行操作。", 3000);
            return;
        }

        if (!PermissionServiceHelper.tenantModify()) {
            this.getView().showTipNotification("当前账号无该租户操作权限");
            return;
        }

        Control source = (Control) evt.getSource();
        String itemKey = source.getKey();
        switch (itemKey) {
            case BUTTON_LABEL_ADD:
            case BUTTON_PANEL_ADD:
            case BUTTON_IMAGE_ADD:
                showDataCenterForm(null);
                break;
            case BUTTON_DEL:
                // 先找到当前行的数据中心信息
                long dcId = this.getCurrentDcId();
                if (dcId == 0)
                    return;
                DynamicObject dcQuery = DataCenterService.getDataCenter(dcId);
                // Enabled data centers are refused here; the actual delete happens in
                // confirmCallBack after the user answers Yes.
                if (dcQuery.getBoolean("enable")) {
                    this.getView().showTipNotification("当前数据中心已经启用，无法删除。");
                    break;
                }
                // 确认是否删除数据中心
                this.getView().showConfirm("确定要删除数据中心吗？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(BUTTON_DEL, this));
                break;
            case BUTTON_COPY:
                // 先找到当前行的数据中心信息
                dcId = this.getCurrentDcId();
                if (dcId == 0)
                    return;
                DataCenter dc = DataCenterService.getDataCenterById(dcId);
                if (Objects.isNull(dc)) {
                    this.getView().showTipNotification("数据中心不存在。", 3000);
                    return;
                }
                // 生成一个编码
                String copyCode = dc.getCode() + "_copy";
                if (DataCenterService.isExistNumber(copyCode, dc.getTenantId())) {
                    this.getView().showTipNotification("当前数据中心已被复制，请勿重复操作。");
                    return;
                }
                // Codes over 60 characters are rejected; a 56-character code yields 61 characters
                // and is refused, so the copy is never created.
                if (copyCode.length() > 60) {
                    this.getView().showTipNotification("复制生成的编码超出长度限制，请先修改当前数据中心编码。");
                    return;
                }
                // 复制一个数据中心
                BGUtils.copyDataCenter(dc);
                this.loadDataCenterData();
                this.getView().showSuccessNotification("数据中心复制成功。");
                Tools.addLog("mc_tenants", "数据中心复制", "数据中心[" + dc.getDcName() + "]复制成功。");
                break;
            case BUTTON_ENTRY_ADD:
                showUpdateLicenseForm();
                break;
            default:
                break;
        }

    }

    /**
     * Only a Yes answer continues; No or closing the box leaves everything unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (MessageBoxResult.Yes != evt.getResult())
            return;
        switch (evt.getCallBackId()) {
            case BUTTON_SYNC:
                // The sync form uses the focused row, while the confirm message in
                // afterDoOperation was built from the single selected row.
                DataCenter dc = DataCenterService.getDataCenterById(this.getCurrentDcId());
                FormShowParameter fsp = SyncDataCenterUpdater.getShowParameter("exeSynchronization", dc, this);
                // 显示同步机构数据界面
                this.getView().showForm(fsp);
                break;
            case BUTTON_HIDDEN:// 上传许可文件
                // Contents were cached as JSON by upload(UploadEvent) before asking; an empty
                // value means the page cache no longer has them, so the import is not retried.
                String currentContents = this.getPageCache().get("currentContents");
                if (StringUtils.isEmpty(currentContents)) {
                    this.getView().showTipNotification("页面缓存失效，请重新导入许可");
                    return;
                }
                this.upload(LicenseService.getContentsByCaches(currentContents));
                break;
            case BUTTON_DEL:
                long dcId = this.getCurrentDcId();
                if (dcId == 0)
                    return;

                // The upgrade check is repeated at confirm time so a data center that started
                // upgrading after the first click still cannot be deleted.
                Object cluster = this.getModel().getValue("cluster");
                if (Objects.nonNull(cluster) && UpgradeUtil.isUpdating((long)((DynamicObject)cluster).getPkValue(), dcId)) {
                    this.getView().showErrorNotification("当前数据中心正在升级，无法删除。");
                    return;
                }

                this.deleteDBDataCenter(dcId);
                this.loadDataCenterData();
                break;
            case BUTTON_BAR_DELLIC:
                // Disables every license bound to the tenant's signature, then forces a card and
                // list reload.
                String signature = (String) this.getModel().getValue("signature");
                LicenseService.disableAll(signature);
                this.getView().showSuccessNotification("清空许可成功。");
                String number = (String) this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", "清空许可", String.format("租户[%s]清空许可成功", number));
                this.loadLicenseData(true);
                break;
            case BUTTON_BAR_DEL_TMP_LIC:
                // Temporary licenses are removed by tenant ID, and only the temporary list is
                // refreshed.
                long id = (long) this.getModel().getValue("id");
                TmpLicenseUtils.delete4Display(id);
                this.getView().showSuccessNotification("清空临时许可成功。");
                number = (String) this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", "清空许可", String.format("租户[%s]清空临时许可成功", number));
                this.loadTempLicenseData();
                break;
            default:
                break;
        }
    }

    /**
     * 导入许可
     */
    private void openImportLicense() {
        UploadOption uploadOption = new UploadOption();
        uploadOption.setMultiple(false);
        uploadOption.setTitle("上传许可文件");
        uploadOption.setSuffix(".dat, .data, .lic");
        uploadOption.setTempStorage(true);
        uploadOption.setUrl("attachment/upload.do?tempstorage=true");
        this.getView().showUpload(uploadOption, BUTTON_HIDDEN);
    }

    /**
     * 新增/修改数据中心
     */
    private void showDataCenterForm(Long dcId) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("mc_datacenter_dialog");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("tenantId", this.getModel().getDataEntity().getPkValue());
        if (Objects.nonNull(dcId)) {
            lsp.setCustomParam("dcId", dcId);
        }
        lsp.setCaption(StringUtils.getEmpty());
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_LABEL_ADD));
        this.getView().showForm(lsp);
    }

    /**
     * Opens a multi-select language picker; its selection comes back in closedCallBack under
     * BUTTON_ADD_LANG.
     */
    private void showLanguageForm() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("inte_language", true, 2);
        // 增加过滤条件
        DynamicObjectCollection langEntry = this.getModel().getEntryEntity("languageentry");
        // Collects the language IDs already in the entry so the picker filters them out, together
        // with disabled and unsupported languages.
        Object[] ids = langEntry.stream().map(l -> l.getLong("langid")).toArray();
        ListFilterParameter filters = lsp.getListFilterParameter();
        filters.getQFilters().add(new QFilter("id", "not in", ids));
        filters.getQFilters().add(new QFilter("enable", "=", Boolean.TRUE));
        filters.getQFilters().add(new QFilter("number", "in", LanguageService.SUPPORTED_LANGUAGES));
        lsp.setListFilterParameter(filters);
        lsp.setFormId("bos_listf7");
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ADD_LANG));
        this.getView().showForm(lsp);
    }

    /**
     * 新增/修改许可
     */
    private void showUpdateLicenseForm() {
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mc_license_update");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Object tenantId = this.getModel().getValue("id");
        fsp.setCustomParam("tenantId", tenantId);
        fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ENTRY_ADD));
        this.getView().showForm(fsp);
    }

    /**
     * Lists stored license files of this tenant except those currently in use for its signature;
     * one row can be picked and is restored through recover.
     */
    private void showHistoryLicForm() {
        Object id = this.getModel().getValue("id");
        String softwareCode = (String) this.getModel().getValue("signature");
        ListShowParameter lsp = ShowFormHelper.createShowListForm("t_mc_license_file_entity", true);
        lsp.setCaption("历史许可列表");
        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tenantid", "=", id));
        filters.add(new QFilter("id", "not in", LicenseService.getFileIds(softwareCode))); // 排除掉当前列表中用的
        lfp.setQFilters(filters);
        lsp.setListFilterParameter(lfp);
        lsp.setMultiSelect(false);
        // This close callback is registered by plugin class name instead of the instance used by
        // the other dialogs.
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BUTTON_BAR_HISLIC));
        this.getView().showForm(lsp);
    }

    /**
     * 新云登录界面弹出层
     */
    private void showTempLicLoginForm() {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("mc_temp_login_dialog");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        String number = (String) this.getModel().getValue("billno");
        lsp.setCustomParam("temp_login_tenant", number);
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_BAR_ADDLIC));
        this.getView().showForm(lsp);
    }

    /**
     * 申领临时许可界面弹出层
     */
    private void showTempLicForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mc_temporary_newlic");
        parameter.setCustomParam("tenantId", this.getModel().getValue("id"));
        parameter.setCloseCallBack(new CloseCallBack(this, LICENSE_TEMP_BILL_LIST));
        this.getView().showForm(parameter);
    }

    /**
     * Only uploads from the hidden button are handled. Files are read into content maps, and when
     * any product still has an unexpired license the contents are cached and a confirm is shown;
     * otherwise they are imported at once.
     */
    @Override
    public void upload(UploadEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (!BUTTON_HIDDEN.equals(key))
            return;
        // 获取当前租户数据
        Tenant tenant = this.getCurrentTenant();
        String number = tenant.getBillNo();
        try {
            this.getView().showLoading(new LocaleString("正在导入..."));
            List<Map<String, Object>> contents = LicenseService.getContentsByFiles(evt.getUrls());
            List<String> validProducts = LicenseService.getValidProducts(tenant.getSignature(), contents);
            if (!validProducts.isEmpty()) {
                // The confirm callback runs in a later request, so the contents are stored in the
                // page cache as JSON for confirmCallBack to read back.
                this.getPageCache().put("currentContents", JSONArray.toJSONString(contents));
                // 给出提示信息
                String msg = String.format("以下产品[%s]许可未到期，确定导入许可？", String.join("，", validProducts));
                this.getView().showConfirm("存在产品未到期，确定导入许可？", msg, MessageBoxOptions.YesNo, null,
                    new ConfirmCallBackListener(key, this));
                return;
            }
            this.upload(contents);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_tenants", "导入许可", String.format("租户[%s]导入许可失败：%s", number, e.getMessage()));
            this.getView().showErrorNotification("导入失败：" + e.getMessage());
        } finally {
            // The loading mask is hidden in every case, including after a confirm is shown or the
            // import fails.
            this.getView().hideLoading();
        }
    }

    /**
     * Shared import path for file uploads and confirmed imports: updates licenses for the tenant,
     * forces a card reload and logs; any exception is logged and shown as an import failure.
     */
    private void upload(List<Map<String, Object>> contents) {
        Tenant tenant = this.getCurrentTenant();
        String number = tenant.getBillNo();
        try {
            this.getView().showLoading(new LocaleString("正在导入..."));
            LicenseService.updateLicense(contents, tenant);
            this.loadLicenseData(true);
            this.getView().showSuccessNotification("导入许可成功");
            Tools.addLog("mc_tenants", "导入许可", String.format("租户[%s]导入许可成功", number));
            //上报许可激活数据
            if (tenant.isJoinImprovement()){
                ArrayList<String> events = new ArrayList<>();
                events.add("license_active");
                List<Long> tenantId = new ArrayList<>();
                tenantId.add(tenant.getId());
                List<License> licenses = LicenseService.getLicenseByContents(contents);
                DataReportPoster dataReportPoster = new DataReportPoster(events, (long) tenant.getCluster().getLong("id"), null, tenantId, null, null, licenses);
                if (dataReportPoster.isAvailable()){
                    ThreadPools.executeOnceIncludeRequestContext("DataReport", dataReportPoster);
                }
            }

        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_tenants", "导入许可", String.format("租户[%s]导入许可失败：%s", number, e.getMessage()));
            this.getView().showErrorNotification("导入失败：" + e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Restores a stored license file by turning its number and content into the same single-map
     * content list that updateLicense takes, then forces a card reload.
     */
    private void recover(String licenseFileId) {
        Tenant tenant = this.getCurrentTenant();
        String number = tenant.getBillNo();
        DynamicObject file = LicenseFileService.get4Recover(licenseFileId);
        Map<String, Object> content = new HashMap<>();
        content.put("sn", file.getString("number"));
        content.put("content", file.getString("content"));
        List<Map<String, Object>> contents = Collections.singletonList(content);
        try {
            this.getView().showLoading(new LocaleString("正在恢复..."));
            LicenseService.updateLicense(contents, tenant);
            this.loadLicenseData(true);
            this.getView().showSuccessNotification("恢复历史许可成功");
            Tools.addLog("mc_tenants", "历史许可", String.format("租户[%s]恢复历史许可成功", number));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_tenants", "历史许可", String.format("租户[%s]恢复历史许可失败：%s", number, e.getMessage()));
            this.getView().showErrorNotification("恢复历史许可失败：" + e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Reloads the tenant from TenantService by the model's ID, so it reflects stored data, not
     * unsaved edits on the form.
     */
    private Tenant getCurrentTenant() {
        Long tenantId = (Long) this.getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        return tenant;
    }

    /**
     * Uses the focused row, not the selection, and returns 0 as the "no data center" marker after
     * showing a tip; callers stop when they get 0.
     */
    private long getCurrentDcId() {
        EntryGrid eg = this.getView().getControl(MAIN_LIST);
        int row = eg.getEntryState().getFocusRow();
        // 获取数据中心ID
        Object dcId = this.getModel().getValue("dcdomain", row);
        if (Objects.isNull(dcId)) {
            this.getView().showTipNotification("数据中心ID不存在。");
            return 0;
        } else {
            // Parsing through toString accepts the value whether the model holds it as a string or
            // a number.
            return Long.parseLong(dcId.toString());
        }
    }

    /**
     * Requires exactly one selected row and throws with a user-facing message for zero or several,
     * which afterDoOperation shows as a tip.
     */
    private Object getCurrentDcInfo(String fieldName) throws Exception {
        EntryGrid eg = this.getView().getControl(MAIN_LIST);
        int[] selectedRows = eg.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            throw new Exception("请先选中一个数据中心");
        } else if (selectedRows.length > 1) {
            throw new Exception("无法同时操作多个数据中心");
        }
        int row = selectedRows[0];
        return this.getModel().getValue(fieldName, row);
    }

    /**
     * 删除数据中心
     * 
     */
    private void deleteDBDataCenter(Long centerId) {
        String msg = DataCenterService.deleteDBDataCenterById(centerId);
        if (StringUtils.isEmpty(msg)) {
            this.getView().showSuccessNotification(String.format("删除数据中心[%s]成功。", centerId));
        } else {
            this.getView().showErrMessage(String.format("删除数据中心[%s]失败：%s。", centerId, msg), "");
        }
    }

    /**
     * Only the save toolbar item is handled here, and it still checks tenant-modify permission
     * before saving.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BUTTON_BAR_SAVE.equals(evt.getItemKey())) {
            boolean hasModifyPerm = PermissionServiceHelper.tenantModify();
            if (!hasModifyPerm) {
                this.getView().showErrorNotification("当前用户无该租户的修改权限。");
                return;
            }
            this.saveAllData();
        }
    }

    /**
     * 在线更新许可
     */
    private void updateLicense() {
        Tenant tenant = this.getCurrentTenant();

        this.getView().showLoading(new LocaleString("正在更新..."));
        try {
            LicenseSource licenseSource = tenant.getLicenseSource();
            if (licenseSource.isFromPublic() || licenseSource.isFromIsv()) {
                List<Map<String, Object>> contents = LicenseService.getContentsByPublic(tenant);
                LicenseService.updateLicense(contents, tenant);
                this.loadLicenseData(true);
                this.getView().showSuccessNotification("更新许可成功");
                Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可成功。", tenant.getBillNo()));
                return;
            }

            String licenseId = this.getPageCache().get(LICENSE_ID);
            if (StringUtils.isEmpty(licenseId)) {
                showUpdateLicenseForm();
                return;
            }
            // For the selected card, the serial number, key and product instance code stored with
            // it are sent to the license API, and LicenseUpdater then runs once in the background
            // for the tenant.
            DynamicObject lic = LicenseService.get4Update(Long.parseLong(licenseId));
            String sn = lic.getString("productno");
            String cdKey = lic.getString("cdkey");
            String code = lic.getString("prodinstcode");
            List<Map<String, Object>> contents = LicenseService.getContentsByApi(tenant, sn, cdKey, code);
            LicenseService.updateLicense(contents, tenant);
            ThreadPools.executeOnceIncludeRequestContext("updateLicense4Cosmic",
                new LicenseUpdater(tenant.getId()));
            this.loadLicenseData(true);
            this.getView().showSuccessNotification("更新许可成功");
            Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可成功。", tenant.getBillNo()));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(String.format("更新许可失败：%s", e.getMessage()));
            Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可失败。", tenant.getBillNo()));
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 保存所有数据
     */
    private void saveAllData() {
        // 先判断最基本的信息，编号和名称
        String number = (String) this.getModel().getValue("billno");
        String name = (String) this.getModel().getValue("name");
        Object cluster = this.getModel().getValue("cluster");
        Object timezone = this.getModel().getValue("timezone");
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            this.getView().showTipNotification("租户编码或企业名称为空，请检查。");
            return;
        }
        if (Objects.isNull(cluster)) {
            this.getView().showTipNotification("集群编码为空，请检查。");
            return;
        }

        if (Objects.isNull(timezone)) {
            this.getView().showTipNotification("时区信息为空，请检查。");
            return;
        }

        Long id = (Long) this.getModel().getValue("id");
        if (TenantService.isExistNumber(number, id)) {
            this.getView().showTipNotification("租户编码已存在，请检查。");
            return;
        }
        // 检查重复配置项
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity1");
        String duplicateKey = checkDuplicateKey(entryEntity);
        if (StringUtils.isNotEmpty(duplicateKey)) {
            this.getView().showErrorNotification(String.format("配置项[%s]重复,请删除多余配置项。", duplicateKey));
            return;
        }

        // 校验是否有许可配置对应语种
        if (!this.checkLangLicense()) {
            return;
        }
        // Tenant and data-center writes share one new transaction; any exception marks it for
        // rollback, so both are undone together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 保存工作台数据
                DynamicObject tenantData = this.saveTenantData();
                Tools.addLog("mc_tenants", "保存", "保存租户[" + tenantData.getString("name") + "]信息成功。");
                // A new tenant gets its generated ID here; writing it to the model makes later
                // saves update the same record and gives saveDataCenterData the right tenant.
                id = tenantData.getLong("id");// 保存后id值要替换为新的
                this.getModel().setValue("id", id);
                // 保存组织管理数据
                if (this.saveDataCenterData(id)) {
                    this.getView().showSuccessNotification("保存成功。");
                    // Fills the language entry only if it is empty.
                    this.loadLanguageData();
                    this.getView().setVisible(Boolean.TRUE, "tabap");
                    this.getModel().setDataChanged(false);
                }
            } catch (Exception e) {
                try {
                    txHandle.markRollback();
                } catch (Exception exception) {
                    LOGGER.error(exception.getMessage());
                }
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                Tools.addLog("mc_tenants", "保存", "保存数据错误。");
                this.getView().showErrMessage(String.format("保存数据错误，错误：%s ", e.getMessage()), "");
            }
        }
    }

    /**
     * 保存数据中心数据列表
     * 
     */
    private boolean saveDataCenterData(long tenantId) {
        int rowCount = this.getModel().getEntryRowCount(MAIN_LIST);
        Map<Long, Map<String, Boolean>> statusMap = new HashMap<>(rowCount);
        Map<Long, String> dcIdNameMap = new HashMap<>(rowCount);
        List<String> needEnables = new ArrayList<>(rowCount);
        List<String> needDisables = new ArrayList<>(rowCount);
        List<String> dcNames = new ArrayList<>(rowCount);
        List<DynamicObject> dcs = new ArrayList<>(rowCount);
        String name;
        for (int i = 0; i < rowCount; i++) {
            // dcdomain is read back as a string because loadDataCenterData put the data-center ID
            // there.
            long dcId = Long.parseLong((String) this.getModel().getValue("dcdomain", i));
            Boolean currentEnable = (Boolean) this.getModel().getValue("isenable", i);
            DynamicObject dc = DataCenterService.getDataCenter(dcId);
            boolean originEnable = dc.getBoolean("enable");
            // Comparing Boolean with boolean unboxes, so this compares values; only real changes
            // are recorded for the status log.
            if (currentEnable != originEnable) {
                Map<String, Boolean> statusChangeInfo = new HashMap<>();
                statusChangeInfo.put("oldValue", originEnable);
                statusChangeInfo.put("newValue", currentEnable);
                statusMap.put(dcId, statusChangeInfo);
            }
            name = dc.getString("name");
            dcNames.add(name);
            dcIdNameMap.put(dcId, name);
            boolean hasSynchronized = dc.getBoolean("hasynchronized");
            // Example: a row switched on whose center has hasynchronized false goes into
            // needEnables, its switch is set back to off, and the method returns false.
            if (currentEnable && !hasSynchronized) {
                needEnables.add(name);
                this.getModel().setValue("isenable", Boolean.FALSE, i);
            }
            // Upgrade state is looked up with the tenant's environment ID and this data center's
            // ID.
            if (!currentEnable && UpgradeUtil.isUpdating(TenantService.getEnvironmentIdByTenantId(tenantId), dcId)) {
                needDisables.add(name);
                this.getModel().setValue("isenable", Boolean.TRUE, i);
            }
            dc.set("enable", CommonUtils.getBooleanValue(currentEnable));
            dcs.add(dc);
        }

        if (!needEnables.isEmpty()) {
            this.getView().showTipNotification(String.format("数据中心[%s]没有初始化完成，不能启用。", String.join(",", needEnables)));
            return false;
        }

        if (!needDisables.isEmpty()) {
            this.getView().showTipNotification(String.format("数据中心[%s]正在升级，不能禁用。", String.join(",", needDisables)));
            return false;
        }

        SaveServiceHelper.save(dcs.toArray(new DynamicObject[0]));
        Tools.addLog("mc_datacenter_entity", "保存", String.format("保存数据中心[%s]成功。", String.join(",", dcNames)));
        // 记录数据中心状态变更信息
        if (!statusMap.isEmpty()) {
            for (Map.Entry<Long, Map<String, Boolean>> entry : statusMap.entrySet()) {
                Long dcId = entry.getKey();
                Map<String, Boolean> info = entry.getValue();
                String dcName = dcIdNameMap.getOrDefault(dcId, dcId.toString());
                String msg =
                    String.format("数据中心[%s]状态从[%s]变更为[%s]", dcName, Constants.STATUS_DESC.get(info.get("oldValue")),
                        Constants.STATUS_DESC.get(info.get("newValue")));
                Tools.addLog("mc_datacenter_entity", "数据中心状态变更", msg);
            }
        }
        return true;
    }

    /**
     * 保存工作台数据
     */
    private DynamicObject saveTenantData() {
        String billno = (String) this.getModel().getValue("billno");
        Object createtime = this.getModel().getValue("createtime");
        String formSignature = (String) this.getModel().getValue("signature");
        Object idObject = this.getModel().getValue("id");
        // A null ID becomes 0, which the existence check never finds, so the tenant is treated as
        // new.
        long id = Objects.isNull(idObject) ? 0L : Long.parseLong(idObject.toString());

        // 先更新主数据
        boolean isNotNew = QueryServiceHelper.exists("mc_tenants", new QFilter[] {new QFilter("id", "=", id)});
        DynamicObject data;
        if (isNotNew) {
            data = BusinessDataServiceHelper.loadSingle(id, "mc_tenants");
        } else {
            data = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
            // For new tenants the creation time is truncated to seconds before being stored and
            // before it feeds the signature.
            createtime = DateUtils.getDateWithoutMs((Date) createtime);
            LOGGER.info(String.format("保存创建时间：%s", createtime));
            data.set("createtime", createtime);
        }
        // Captures the stored product instance code before it is overwritten, to tell whether it
        // changed.
        String currentProductCode = data.getString("prodinstcode");
        // 赋值
        data.set("billno", billno);
        data.set("name", this.getModel().getValue("name"));
        data.set("domainname", this.getModel().getValue("domainname"));
        data.set("timezone", this.getModel().getValue("timezone"));
        data.set("language", this.getModel().getValue("language"));
        data.set("newlicense", this.getModel().getValue("newlicense"));
        data.set("licensesource", this.getModel().getValue("licensesource"));
        data.set("joinimprovement", this.getModel().getValue("joinimprovement"));
        data.set("modifytime", System.currentTimeMillis());
        // 只有产品实例发生变化的时候 才会修改同步状态值
        String modelProductCode = (String) this.getModel().getValue("prodinstcode");
        // The sync flag is reset to "0" unless the form code is non-empty and equal to the stored
        // one; stored "A" and form "A" keep it, while an empty form code always resets it.
        boolean isSameCode =
            StringUtils.isNotEmpty(modelProductCode) && modelProductCode.equals(currentProductCode);
        if (!isSameCode) {
            data.set("synchronized", "0");
        }
        // 重新生成特征码
        LOGGER.info(String.format("正在生成特征码，billno：%s，createtime：%s", billno, createtime));
        // The signature is rebuilt on every save from number, creation time and the form's
        // signature, and copied back to the model so later license calls use it.
        String signature = LicenseUtil.generateSignature(billno, String.valueOf(createtime), formSignature);
        data.set("signature", signature);
        this.getModel().setValue("signature", signature);

        data.set("prodinstcode", this.getModel().getValue("prodinstcode"));
        data.set("cluster", this.getModel().getValue("cluster"));
        data.set("licensenum", 0);
        data.set("datacenternum", this.getModel().getEntryRowCount(MAIN_LIST));

        // 保存语言
        DynamicObjectCollection coll = data.getDynamicObjectCollection("languageentry");
        // The language entry is rebuilt from scratch in form order, numbering seq from 1, so
        // removed rows disappear from storage.
        coll.clear();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("languageentry");
        long seq = 1;
        for (DynamicObject obj : entryColl) {
            DynamicObject entryObj = new DynamicObject(coll.getDynamicObjectType());
            entryObj.set("langnumber", obj.get("langnumber"));
            entryObj.set("langname", obj.get("langname"));
            entryObj.set("langid", obj.get("langid"));
            entryObj.set("isdefault", obj.get("isdefault"));
            entryObj.set("seq", seq);
            coll.add(entryObj);
            seq++;
        }

        // 保存租户配置项
        DynamicObjectCollection entry = data.getDynamicObjectCollection(ENTRY_TENANT_CONF);
        entry.clear();
        DynamicObjectCollection entryConf = this.getModel().getEntryEntity(ENTRY_TENANT_CONF);
        long configSeq = 1L;
        // Rows with an empty key are removed from the form's own collection through the iterator,
        // so they are neither stored nor sent to the cluster.
        for (Iterator<DynamicObject> iterator = entryConf.iterator(); iterator.hasNext();) {
            DynamicObject o = iterator.next();
            if (StringUtils.isEmpty(o.getString(CONF_KEY))) {
                iterator.remove();
                continue;
            }

            DynamicObject configObj = new DynamicObject(entry.getDynamicObjectType());
            configObj.set(CONF_KEY, o.getString(CONF_KEY).trim());
            configObj.set(CONF_VALUE, o.getString(CONF_VALUE).trim());
            configObj.set(CONF_VALUE_TAG, o.getString(CONF_VALUE));
            configObj.set("seq", configSeq);
            entry.add(configObj);
            configSeq++;
        }

        // 已有租户的配置项下发到所在集群
        if (isNotNew && !entryConf.isEmpty()) {
            long envId = ((DynamicObject) this.getModel().getValue("cluster")).getLong("id");
            TenantConfigSender sender = new TenantConfigSender(envId, billno, entryConf);
            sender.sendConfig();
        }

        // 审核状态
        data.set("billstatus","1");
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    /**
     * Finishes dialog flows using the action IDs set when each dialog was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        switch (actionId) {
            case BUTTON_LABEL_ADD:
                this.loadDataCenterData();
                break;
            case BUTTON_ENTRY_ADD:
                Object hasUpdated = e.getReturnData();
                // parseBoolean on the string form means only a "true" return counts; null or any
                // other value makes the branch return without reloading.
                if (!Boolean.parseBoolean(String.valueOf(hasUpdated)))
                    return;
                this.loadLicenseData(true);
                String number = (String) this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可成功。", number));
                this.getView().showSuccessNotification("更新许可成功");
                break;
            case LICENSE_TEMP_BILL_LIST:
                this.loadTempLicenseData();
                break;
            case BUTTON_ADD_LANG:
                // Any chosen language lacking a valid license group right rejects the whole
                // selection; otherwise each picked language is appended as a non-default row.
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
                if (Objects.isNull(selectRows) || selectRows.isEmpty())
                    return;
                Object[] ids = selectRows.getPrimaryKeyValues();
                DynamicObjectCollection languages = LanguageService.getLanguages(ids);
                // Builds number-to-name pairs for the license check and for the error text,
                // formatted as name(number).
                Map<String, String> langNumbs = languages.stream()
                    .collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name")));
                long tenantId = Long.parseLong(this.getModel().getValue("id").toString());
                String signature = (String) this.getModel().getValue("signature");
                Map<String, String> noGroupRightList =
                    LanguageService.getNoGroupRightList(tenantId, signature, langNumbs);
                if (!noGroupRightList.isEmpty()) {
                    String msg = noGroupRightList.entrySet().stream()
                        .map(entry -> String.format("%s(%s)", entry.getValue(), entry.getKey()))
                        .collect(Collectors.joining("、"));
                    this.getView().showErrorNotification(
                        String.format("以下语种暂无相关许可（或许可已过期），请重新设置语言：%s。", msg));
                    return;
                }
                for (DynamicObject lan : languages) {
                    int row = this.getModel().createNewEntryRow("languageentry");
                    this.getModel().setValue("langnumber", lan.get("number"), row);
                    this.getModel().setValue("langname", lan.get("name"), row);
                    this.getModel().setValue("langid", lan.get("id"), row);
                }
                break;
            case BUTTON_BAR_ADDLIC:
                // Opens the temporary-license form only when the login dialog returned a map whose
                // YZJ_Login value is true.
                if (e.getReturnData() != null && e.getReturnData() instanceof Map) {
                    Map<String, Object> para = (HashMap<String, Object>) e.getReturnData();
                    if (para.get("YZJ_Login") != null && (boolean)para.get("YZJ_Login")) {
                        showTempLicForm();
                    }
                }
                break;
            case BUTTON_BAR_HISLIC:
                // Only the first selected history row is restored; an empty or null selection does
                // nothing.
                ListSelectedRowCollection data = (ListSelectedRowCollection) e.getReturnData();
                if (Objects.nonNull(data) && !data.isEmpty()) {
                    this.recover(String.valueOf(data.get(0).getPrimaryKeyValue()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors edits of the value tag into the value field of the same row, taking only the first
     * change in the set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (CONF_VALUE_TAG.equals(name)) {
            // 复制到当前行
            Object newValue = e.getChangeSet()[0].getNewValue();
            int row = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(CONF_VALUE, newValue, row);
        }
    }


    /**
     * Stops on missing language licenses or when the tenant cannot be loaded; otherwise pushes the
     * tenant's languages and reports success for all data centers.
     */
    private void syncLanguage() {
        // 校验是否有许可配置对应语种
        if (!this.checkLangLicense()) {
            return;
        }
        Tenant tenant = this.getCurrentTenant();
        if (Objects.isNull(tenant))
            return;
        LanguagePusher pusher = new LanguagePusher(tenant);
        pusher.push();
        this.getView().showSuccessNotification("所有数据中心同步语言成功。");
    }

    /**
     * 校验是否有许可配置对应语种
     */
    private boolean checkLangLicense() {

        DynamicObjectCollection languages = this.getModel().getEntryEntity("languageentry");
        // 如果langs为空，则不进行判断
        if (languages.isEmpty()) {
            return true;
        }
        // 获取语种对应许可标识
        Map<String, String> langLicMap = Constants.LANG_LIC_MAP;
        long tenantId = (long) this.getModel().getValue("id");
        String signature = (String) this.getModel().getValue("signature");
        List<String> msg4lang = new ArrayList<>(languages.size());
        for (DynamicObject language : languages) {
            String number = language.getString("langnumber");
            String name = language.getString("langname");
            // Example: if two languages map to groups and the tenant has a right for only one, the
            // other is shown as name(number) and the method returns false.
            String groupNumber = langLicMap.get(number);
            if (StringUtils.isEmpty(groupNumber)) {
                // 未找到相关编码,则当前语种无需判断许可
                continue;
            }
            long groupId = LicenseGroupService.getIdByNumber(groupNumber);
            if (groupId == 0) {
                continue;
            }
            boolean hasRight = LicenseService.hasGroupRight(tenantId, signature, groupId);
            if (!hasRight) {
                msg4lang.add(String.format("%s(%s)", name, number));
            }
        }
        if (msg4lang.isEmpty()) {
            return true;
        }
        this.getView()
            .showErrorNotification(String.format("以下语种暂无相关许可（或许可已过期），请重新设置语言：%s。", String.join("，", msg4lang)));
        return false;
    }

    /**
     * 校验重复参数
     * 如果没有重复数据返回null 如果存在，将重复的数据去重后返回
     */
    private String checkDuplicateKey(DynamicObjectCollection tenantConf) {
        List<String> keysList = tenantConf.stream()
            .map(o -> o.getString("key").trim()).collect(Collectors.toList());
        Set<Object> set = new HashSet<>(keysList);
        // Disjunction of the key list with its own set leaves one copy per extra occurrence; keys
        // " a", "a", "b" trim to a, a, b, giving [a], so "a" is returned.
        List disjunction = (List) CollectionUtils.disjunction(keysList, set);
        if (!disjunction.isEmpty()) {
            return String.join(",", new HashSet(disjunction));
        }

        return null;
    }

    /**
     * Chooses the data provider by the list control key it was built with, so one listener class
     * serves both license lists.
     */
    class LicenseCreateListDataProvider implements CreateListDataProviderListener {

        private String entity;

        LicenseCreateListDataProvider(String entity) {
            this.entity = entity;
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            ListDataProvider provider = LICENSE_BILL_LIST.equals(entity) ? new LicenseListDataProvider() : new TempLicenseListDataProvider();
            args.setListDataProvider(provider);
        }
    }

    /**
     * Pages the details of the license on the selected card. With no cached license ID the cards
     * are rebuilt first; the ID to query comes from the card at the cached row.
     */
    class LicenseListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String licId = MCTenantFormPlugin.this.getPageCache().get(LICENSE_ID);
            if (StringUtils.isEmpty(licId)) {
                // 加载许可条目
                MCTenantFormPlugin.this.loadLicenseEntryData();
            }
            int count = MCTenantFormPlugin.this.getModel().getEntryRowCount(LICENSE_ENTRY);
            if (count == 0) {
                return new DynamicObjectCollection(getEntityType(), null);
            }
            String currentRow = MCTenantFormPlugin.this.getPageCache().get(LICENSE_ROW);
            // The cached row is clamped back to 0 when it is no longer valid; a cached row 3 with
            // only two cards left selects card 0.
            int row = StringUtils.isEmpty(currentRow) ? 0 : Integer.parseInt(currentRow);
            if (row >= count) {
                row = 0;
            }
            // 获取当前选中记录的ID
            licId = String.valueOf(MCTenantFormPlugin.this.getModel().getValue(LICENSE_ID, row));
            CardEntry entry = MCTenantFormPlugin.this.getControl(LICENSE_ENTRY);
            // Re-selects the card so the highlighted card matches the license whose details are
            // listed.
            entry.selectCard(row);
            long id = Long.parseLong(licId);
            DynamicObjectCollection mcLicenses = LicenseService.getMcLicense4Display(id, start, limit);
            int totalCount = LicenseService.getMcLicenseCount4Display(id);
            for (DynamicObject lic : mcLicenses) {
                // Missing detail dates are filled from the license-level dates before the expiry
                // is formatted.
                if (Objects.isNull(lic.get("activedate"))) {
                    lic.set("activedate", lic.get("licactivedate"));
                }
                if (Objects.isNull(lic.get("expdate"))) {
                    lic.set("expdate", lic.get("licexpdate"));
                }
                Date expDate = lic.getDate("expdate");
                String formatDate = DateUtils.formatDate(expDate, "yyyy-MM-dd");
                // The billing-type column is reused to show the expiry: "不限" for year 2099,
                // otherwise the date as yyyy-MM-dd.
                if ("2099".equals(formatDate.split("-")[0])) {
                    lic.set("billingtype", "不限");
                } else {
                    lic.set("billingtype", formatDate);
                }

            }
            // Sets the total to the service's count, not the page size, so paging reflects all
            // detail rows.
            this.getQueryResult().setBillDataCount(totalCount);
            this.getQueryResult().setDataCount(totalCount);
            this.getQueryResult().setCollection(mcLicenses);
            return mcLicenses;
        }
    }

    /**
     * Pages temporary licenses by tenant ID; an unsaved tenant (ID 0) gets an empty collection.
     */
    class TempLicenseListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long tenantId = (long) MCTenantFormPlugin.this.getModel().getValue("id");
            if (tenantId == 0) {
                return new DynamicObjectCollection(getEntityType(), null);
            }
            DynamicObjectCollection mcLicenses = TmpLicenseUtils.get4Display(tenantId, start, limit);
            int totalCount = TmpLicenseUtils.getCount4Display(tenantId);
            // Every row gets the product name resolved from one fixed software string, whatever
            // each row held before.
            mcLicenses.forEach(lic -> lic.set("softwarename", LicenseService.getProductName("kingdee eas nextcloud V1.0")));
            this.getQueryResult().setBillDataCount(totalCount);
            this.getQueryResult().setDataCount(totalCount);
            this.getQueryResult().setCollection(mcLicenses);
            return mcLicenses;
        }
    }

    /**
     * On expanding a list row, stores that list's entry entity name and the row's primary key in
     * CacheMCData under "mc_license"; a null key does nothing.
     */
    static class LicenseListExpandListener implements ListExpandListener {

        @Override
        public void expandClick(ListExpandEvent listExpandEvent) {
            Object pkId = listExpandEvent.getPkId();
            if (Objects.isNull(pkId)) {
                return;
            }
            BillList list = (BillList) listExpandEvent.getSource();
            CacheMCData.setAttribute("mc_license", "currentEntityName", list.getEntryEntity());
            CacheMCData.setAttribute("mc_license", "currentDetailId", pkId.toString());
        }
    }
}
