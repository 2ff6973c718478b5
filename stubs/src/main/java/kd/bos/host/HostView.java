// Stand-in for the host platform's form view: one open form (or list) with its plug-ins, model and controls.
// It takes what a user does (setValue, click, itemClick, invokeOperation, confirm, closeChild, upload, select) and
// records what the view shows (shown(): "success: ...", "error: ...", "tip: ...", "message: ...", "confirm: ...",
// "form: ...", "closed", ...), so that an example or a test can read it.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.upload.UploadOption;

public class HostView implements IFormView {

    private static final String PKG = "kd.bos.form.";
    private static final Map<String, String> CONTROL_CLASSES = Map.ofEntries(
            Map.entry("Control", PKG + "control.Control"), Map.entry("BarItem", PKG + "control.Control"),
            Map.entry("Button", PKG + "control.Button"), Map.entry("Toolbar", PKG + "control.Toolbar"),
            Map.entry("EntryGrid", PKG + "control.EntryGrid"), Map.entry("TreeView", PKG + "control.TreeView"),
            Map.entry("CardEntry", PKG + "cardentry.CardEntry"), Map.entry("Tab", PKG + "container.Tab"),
            Map.entry("BillList", "kd.bos.list.BillList"), Map.entry("FieldEdit", PKG + "field.FieldEdit"),
            Map.entry("TextEdit", PKG + "field.TextEdit"), Map.entry("DecimalEdit", PKG + "field.DecimalEdit"),
            Map.entry("LargeTextEdit", PKG + "field.LargeTextEdit"), Map.entry("BasedataEdit", PKG + "field.BasedataEdit"),
            Map.entry("ComboEdit", PKG + "field.ComboEdit"), Map.entry("ProgressBar", PKG + "control.ProgressBar"));

    private final FormMeta meta;
    private final FormShowParameter param;
    private final HostView parent;
    private final boolean list;
    private final HostModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<FormShowParameter, DynamicObject> copies = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;

    HostView(FormShowParameter param, HostView parent) {
        this.param = param;
        this.parent = parent;
        this.list = param instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        this.meta = FormMeta.get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata: forms/" + formId + ".json");
        }
        this.status = param.getStatus();
        this.model = new HostModel(this, new DynamicObject(meta.type));
        List<String> classNames = new ArrayList<>(list ? meta.listPlugins : meta.plugins);
        classNames.addAll(param.getCustPlugins());
        for (String className : classNames) {
            IFormPlugin plugin = (IFormPlugin) newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    void open() {
        EventObject e = new EventObject(this);
        each(p -> p.initialize());
        each(p -> p.registerListener(e));
        if (list) {
            each(p -> p.beforeBindData(e));
            loadList();
            each(p -> p.afterBindData(e));
            return;
        }
        DynamicObject copy = parent == null ? null : parent.copies.remove(param);
        if (copy != null) {
            // a copied record: new data filled from the copy, then afterCopyData
            model.setData(copy);
            each(p -> p.afterCopyData(e));
            each(p -> p.beforeBindData(e));
            each(p -> p.afterBindData(e));
            return;
        }
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        List<DynamicObject> stored = pk == null ? List.of() : EntityStore.load(meta.entity, new QFilter[] {new QFilter("id", "=", pk)});
        if (stored.isEmpty()) {
            each(p -> p.afterCreateNewData(e));
            each(p -> p.beforeBindData(e));
            each(p -> p.afterBindData(e));
        } else {
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
            bindLoaded(stored.get(0));
        }
    }

    private void bindLoaded(DynamicObject data) {
        EventObject e = new EventObject(this);
        model.setData(data);
        each(p -> p.afterLoadData(e));
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        model.setDataChanged(false);
    }

    // ---- what a user does ----

    /** The user types a value into a field (of the head, or of an entry row). */
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), key, value, row, false);
        each(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            if (row < 0) {
                model.setValue(key, value);
            } else {
                model.setValue(key, value, row);
            }
        }
    }

    /** The user clicks a button (or any control with click listeners). */
    public void click(String key) {
        Control control = getControl(key);
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (l instanceof ClickListener) {
                BeforeClickEvent before = new BeforeClickEvent(control);
                ((ClickListener) l).beforeClick(before);
                if (!before.isCancel()) {
                    ((ClickListener) l).click(new EventObject(control));
                }
            }
        }
    }

    /** The user clicks a node of a tree view. */
    public void treeNodeClick(String key, Object nodeId) {
        Control control = getControl(key);
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (l instanceof kd.bos.form.control.events.TreeNodeClickListener) {
                ((kd.bos.form.control.events.TreeNodeClickListener) l).treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(control, nodeId));
            }
        }
    }

    /** The user clicks a toolbar item; a "BarItem:op" item then runs its operation. */
    public OperationResult itemClick(String itemKey) {
        String spec = meta.controls.getOrDefault(itemKey, "");
        String op = spec.startsWith("BarItem:") ? spec.substring("BarItem:".length()) : null;
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        for (Control c : new ArrayList<>(controls.values())) {
            c.getListeners().stream().filter(l -> l instanceof ItemClickListener).forEach(l -> listeners.add((ItemClickListener) l));
        }
        Control source = getControl(itemKey);
        for (ItemClickListener l : listeners) {
            // an item without an operation has an empty operation key
            BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, op == null ? "" : op);
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return null;
            }
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(source, itemKey, op == null ? "" : op)));
        return op == null ? null : invokeOperation(op);
    }

    /** The user answers the last confirm. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            each(p -> p.confirmCallBack(e));
        }
    }

    /** The form opened last (by showForm), opened through the host. */
    public HostView openChild() {
        return FormHost.open(shownForms.get(shownForms.size() - 1), this);
    }

    /** The form opened last is closed with the data it returns. */
    public void closeChild(Object data) {
        childClosed(shownForms.get(shownForms.size() - 1), data);
    }

    /** The user uploads a file to a control: the file goes into the temp-file cache, its URL into the event. */
    public void upload(String key, String fileName, byte[] content) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(content));
        Control control = getControl(key);
        // a plug-in listening for both items and uploads is one upload listener
        for (Object l : new LinkedHashSet<>(control.getListeners())) {
            if (l instanceof UploadListener) {
                BeforeUploadEvent before = new BeforeUploadEvent(control);
                ((UploadListener) l).beforeUpload(before);
                if (!before.isCancel()) {
                    ((UploadListener) l).upload(new UploadEvent(control, new Object[] {url}, key));
                }
            }
        }
    }

    /** The client polls a started progress bar once; returns the percent shown. */
    public int progress(String key) {
        kd.bos.form.control.ProgressBar bar = getControl(key);
        bar.poll();
        return bar.getPercent();
    }

    /** The user ticks list rows by primary key (the first is focused). */
    public void select(Object... pks) {
        BillList bill = getControl("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject data : bill.getPageData()) {
                if (String.valueOf(data.getPkValue()).equals(String.valueOf(pk))) {
                    row.setName(data.getString("name"));
                    row.setNumber(data.getString("number"));
                }
            }
            rows.add(row);
        }
        bill.setSelectedRows(rows);
    }

    /** The user clicks a cell of an entry grid. */
    public void cellClick(String entryKey, String fieldKey, int row) {
        for (Object l : new ArrayList<>(getControl(entryKey).getListeners())) {
            if (l instanceof kd.bos.form.control.events.CellClickListener) {
                ((kd.bos.form.control.events.CellClickListener) l).cellClick(
                        new kd.bos.form.control.events.CellClickEvent(getControl(entryKey), fieldKey, row));
            }
        }
    }

    /** The user clicks a hyperlink cell of a list row (the row gets the focus first). */
    public void hyperLinkClick(String fieldName, Object pk) {
        select(pk);
        int row = 0;
        while (row < rows().size() && !String.valueOf(rows().get(row).getPkValue()).equals(String.valueOf(pk))) {
            row++;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, row));
        eachList(p -> p.billListHyperLinkClick(args));
    }

    /** The user double-clicks a list row (the row gets the focus first). */
    public void listRowDoubleClick(Object pk) {
        select(pk);
        ListRowClickEvent e = new ListRowClickEvent(getControl("billlistap"), ((BillList) getControl("billlistap")).getSelectedRows().get(0));
        eachList(p -> p.listRowDoubleClick(e));
    }

    /** The user double-clicks a row of an entry grid (the row gets the focus first). */
    public void entryRowDoubleClick(String entryKey, int row) {
        selectEntryRows(entryKey, row);
        for (Object l : new ArrayList<>(getControl(entryKey).getListeners())) {
            if (l instanceof RowClickEventListener) {
                ((RowClickEventListener) l).entryRowDoubleClick(new RowClickEvent(getControl(entryKey), row));
            }
        }
    }

    /** The user selects rows of an entry grid. */
    public void selectEntryRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    // ---- what the view shows ----

    public List<String> shown() {
        return shown;
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    public boolean isClosed() {
        return closed;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /** The rows the list shows. */
    public DynamicObjectCollection rows() {
        return ((BillList) getControl("billlistap")).getPageData();
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String opKey) {
        String type = meta.operationTypes.getOrDefault(opKey, opKey);
        FormOperate op = "save".equals(type) ? new Save() : "delete".equals(type) ? new Delete()
                : "newentry".equals(type) ? new NewEntry() : new Donothing();
        op.setOperateKey(opKey);
        if (list) {
            op.setListSelectedData(((BillList) getControl("billlistap")).getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, false);
        each(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("save".equals(type)) {
            DynamicObject data = EntityStore.copy(model.getDataEntity());
            runOperation(opKey, List.of(data), result, () -> EntityStore.save(data));
            if (result.isSuccess()) {
                shown.add("success: 保存成功");
                status = OperationStatus.EDIT;
                bindLoaded(EntityStore.copy(data));
            }
        } else if ("delete".equals(type)) {
            List<DynamicObject> objs = list ? EntityStore.load(meta.entity, new QFilter[] {new QFilter("id", "in", op.getListSelectedData().getPrimaryKeyValues())})
                    : List.of(model.getDataEntity());
            QFilter gone = new QFilter("id", "in", objs.stream().map(DynamicObject::getPkValue).toArray());
            runOperation(opKey, objs, result, () -> EntityStore.delete(meta.entity, new QFilter[] {gone}));
            if (result.isSuccess()) {
                shown.add("success: 删除成功");
                if (list) {
                    loadList();
                }
            }
        } else if ("copy".equals(type) && list && op.getListFocusRow() != null) {
            // the list opens the entity's form with a copy of the focused record (new ids)
            DynamicObject data = EntityStore.copy(EntityStore.load(meta.entity,
                    new QFilter[] {new QFilter("id", "=", op.getListFocusRow().getPrimaryKeyValue())}).get(0));
            clearIds(data);
            BaseShowParameter p = new BaseShowParameter();
            p.setFormId(meta.entity);
            p.setStatus(OperationStatus.ADDNEW);
            copies.put(p, data);
            showForm(p);
        } else if ("newentry".equals(type)) {
            model.createNewEntryRow(meta.operationEntries.getOrDefault(opKey, "entryentity"));
        } else {
            runOperation(opKey, List.of(model.getDataEntity()), result, () -> { });
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    private static void clearIds(DynamicObject data) {
        data.set("id", 0L);
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(row -> row.set("id", 0L));
            }
        }
    }

    private void runOperation(String opKey, List<DynamicObject> objs, OperationResult result, Runnable storeWork) {
        List<AbstractOperationServicePlugIn> opPlugins = new ArrayList<>();
        for (String className : meta.operations.getOrDefault(opKey, List.of())) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(className);
            p.setOperationResult(result);
            opPlugins.add(p);
        }
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            entities.add(new ExtendedDataEntity(objs.get(i), i, i));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, entities);
        for (AbstractOperationServicePlugIn p : opPlugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            fail(result, before.getCancelMessage());
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                storeWork.run();
                objs.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
            } catch (RuntimeException e) {
                tx.markRollback();
                fail(result, e.getMessage());
                return;
            }
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, entities);
        for (AbstractOperationServicePlugIn p : opPlugins) {
            p.afterExecuteOperationTransaction(after);
        }
    }

    private void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        shown.add("error: " + message);
    }

    private void loadList() {
        ListShowParameter lsp = (ListShowParameter) param;
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        meta.listFilters.forEach(f -> filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2))));
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        eachList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getCustomQFilters());
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(this, null);
        eachList(p -> p.beforeCreateListDataProvider(create));
        ListDataProvider provider = create.getListDataProvider() != null ? create.getListDataProvider() : new ListDataProvider();
        provider.setQuery(meta.entity, filters.toArray(new QFilter[0]));
        DynamicObjectCollection page = provider.getData(0, 10000);
        BeforePackageDataEvent pack = new BeforePackageDataEvent(this, page);
        eachList(p -> p.beforePackageData(pack));
        BillList bill = getControl("billlistap");
        bill.setPageData(page);
        bill.setRefresher(this::loadList);
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    private void each(Consumer<AbstractFormPlugin> call) {
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractFormPlugin) {
                call.accept((AbstractFormPlugin) p);
            }
        }
    }

    private void eachList(Consumer<AbstractListPlugin> call) {
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) p);
            }
        }
    }

    private void childClosed(FormShowParameter child, Object data) {
        if (child.getCloseCallBack() == null) {
            return;
        }
        Object target = child.getCloseCallBack().getPlugin();
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, child.getCloseCallBack().getActionId(), data);
        each(p -> {
            if (p == target || p.getClass().getName().equals(target)) {
                p.closedCallBack(e);
            }
        });
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String spec = meta.controls.get(key);
            if (spec == null) {
                OnGetControlArgs e = new OnGetControlArgs(this, key, null);
                each(p -> p.onGetControl(e));
                control = e.getControl();
            }
            if (control == null) {
                String type = spec == null ? ("billlistap".equals(key) ? "BillList" : "Control") : spec.split(":")[0];
                control = (Control) newInstance(CONTROL_CLASSES.getOrDefault(type, type.endsWith("Edit") ? PKG + "field.FieldEdit" : PKG + "control.Control"));
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        if (clazz == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, p) -> shown.add("action: " + action + " " + p);
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * An empty body in this stub, while the platform's updateView pushes the model's values to the
     * client.
     */
    @Override
    public void updateView() {
    }

    /**
     * An empty body in this stub, while the platform refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * This stub only records the show parameter and a "form:" line, while the platform opens the
     * form on the client; a test opens it with openChild.
     */
    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        shownForms.add(p);
        shown.add("form: " + (p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId()));
    }

    @Override
    public void close() {
        closed = true;
        shown.add("closed");
        if (parent != null) {
            parent.childClosed(param, returnData);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        shown.add("return: " + data);
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /**
     * An empty body in this stub, while the platform sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * This stub only records the URL, while the platform has the client browser open it.
     */
    @Override
    public void openUrl(String url) {
        shown.add("url: " + url);
    }

    @Override
    public void showUpload(UploadOption option, String callbackKey) {
        shown.add("upload: " + callbackKey + " " + option);
    }

    @Override
    public void showErrorNotification(String msg) {
        shown.add("error: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        shown.add("tip: " + msg);
    }

    /**
     * The duration is ignored in this stub, while the platform uses it as the notification's
     * display time.
     */
    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        shown.add("success: " + msg);
    }

    /**
     * The duration is ignored in this stub, while the platform uses it as the notification's
     * display time.
     */
    @Override
    public void showSuccessNotification(String msg, int duration) {
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        shown.add("message: " + msg);
    }

    /**
     * The message type is ignored in this stub, while the platform uses it to choose how the
     * message box looks.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        shown.add("message: " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        shown.add("error: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    /**
     * The confirm type is ignored in this stub, and only the last listener is kept, to be answered
     * by confirm; the platform shows the box on the client and calls back when the user answers.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        shown.add("confirm: " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showLoading(LocaleString text) {
        shown.add("loading: " + text);
    }

    /**
     * The timeout is ignored in this stub.
     */
    @Override
    public void showLoading(LocaleString text, int timeout) {
        showLoading(text);
    }

    @Override
    public void showProgressLoading(LocaleString text, int percent) {
        shown.add("loading: " + text + " " + percent + "%");
    }

    /**
     * An empty body in this stub, while the platform hides the client's loading mask.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public String toString() {
        return meta.formId + (list ? " (list)" : "") + " " + model.getDataEntity();
    }
}
