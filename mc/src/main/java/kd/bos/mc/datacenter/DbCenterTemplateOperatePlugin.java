/*
 * Form plugin for a dialog that edits either a database-split template (number and name) or one
 * database-source row inside a template (database name and key collection), with the mode chosen
 * by the "type" custom parameter and defaulting to template editing. The custom parameters "id",
 * "type", "dbKeyId" and "parent" are the shared state: beforeBindData reads them to hide the other
 * mode's fields and load values, and afterBindData makes standard templates read-only. A click on
 * the save toolbar item validates the fields, saves through SaveServiceHelper and writes a log
 * entry. On success it notifies and refreshes the parent view, then closes the dialog.
 */
package kd.bos.mc.datacenter;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.entity.DbCenterTemplateEntity;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DbCenterTemplateOperatePlugin extends AbstractFormPlugin {

    /**
     * Type value that selects template editing; it is also the default whenever the "type"
     * parameter is empty.
     */
    private static final String TYPE_TEMPLATE = "dbTemplate";
    private static final String ROOT_ID = "0";
    /**
     * Key of the template's row collection; each row is one database source carrying the DB_NAME
     * and DB_KEY fields.
     */
    private static final String MAIN_LIST = "entryentity";
    private static final String FIELD_NUMBER = DbCenterTemplateEntity.NUMBER;
    private static final String FIELD_NAME = DbCenterTemplateEntity.NAME;
    private static final String FIELD_DB_NAME = DbCenterTemplateEntity.DB_NAME;
    private static final String FIELD_DB_KEY = DbCenterTemplateEntity.DB_KEY;
    private static final String BUTTON_SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        // Routes clicks on the "toolbarap" toolbar to itemClick, which acts only on the "save"
        // item.
        addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        String type = (String)fsp.getCustomParam("type");
        // A missing "id" becomes 0, which every method below treats as "no existing template".
        long id = getLong(fsp.getCustomParam("id"));
        if (StringUtils.isEmpty(type)) {
            type = "dbTemplate";
        }
        if ("dbTemplate".equals(type)) {
            // Template mode shows only number and name; the else branch hides those and shows only
            // the source fields.
            getView().setVisible(Boolean.FALSE, new String[] {"dbname", "dbkey"});
            showDbTemplate(id);
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"number", "name"});
            showDbSource(id, getLong(fsp.getCustomParam("dbKeyId")));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        long id = getLong(fsp.getCustomParam("id"));
        // Status is switched after data binding, so the loaded values of a standard template stay
        // visible but cannot be edited.
        if (DbCenterTemplateService.isStandard(id)) {
            getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!"save".equals(evt.getItemKey())) {
            return;
        }
        FormShowParameter fsp = getView().getFormShowParameter();
        String type = (String)fsp.getCustomParam("type");
        if (StringUtils.isEmpty(type)) {
            type = TYPE_TEMPLATE;
        }
        long id = getLong(fsp.getCustomParam("id"));
        try {
            if ("dbTemplate".equals(type)) {
                saveDbTemplate(id);
            } else {
                saveDbSource(id, getLong(fsp.getCustomParam("dbKeyId")));
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        IFormView parentView = getView().getParentView();
        if (Objects.nonNull(parentView)) {
            // The success message names either a template or a database split, following the same
            // type test used for saving.
            String msg = String.format("保存%s成功", "dbTemplate".equals(type) ? "模板" : "分库");
            parentView.showSuccessNotification(msg);
            parentView.updateView();
            // The dialog is closed whether or not a parent view exists; the notification and
            // refresh happen only when there is one.
            getView().sendFormAction(parentView);
        }
        getView().close();
    }

    private void showDbTemplate(long id) {
        // A new template (id 0) starts with empty fields.
        if (id == 0L) {
            return;
        }
        DynamicObject template = DbCenterTemplateService.getTemplate(id);
        if (Objects.isNull(template)) {
            getView().showErrorNotification(String.format("分库模板[%s]不存在", id));
            return;
        }
        getModel().setValue(FIELD_NUMBER, template.get(FIELD_NUMBER));
        getModel().setValue(FIELD_NAME, template.get(FIELD_NAME));
    }

    private void showDbSource(long id, long dbKeyId) {
        DynamicObject template = getCurrentTemplate(id);
        if (template == null) {
            return;
        }
        // With a template but no dbKeyId, the form opens empty for adding a new source row.
        if (dbKeyId == 0L) {
            return;
        }
        DynamicObjectCollection dbSources = template.getDynamicObjectCollection(MAIN_LIST);
        for (DynamicObject dbSource : dbSources) {
            if (dbKeyId == ((Long)dbSource.getPkValue()).longValue()) {
                getModel().setValue(FIELD_DB_NAME, dbSource.get(FIELD_DB_NAME));
                DynamicObjectCollection dbKeys = dbSource.getDynamicObjectCollection(FIELD_DB_KEY);
                // Rows whose "fbasedataid" is null are dropped before the collection is copied to
                // the form, so only filled key rows are shown.
                dbKeys.removeIf(k -> Objects.isNull(k.get("fbasedataid")));
                getModel().setValue(FIELD_DB_KEY, dbKeys);
                return;
            }
        }
    }

    private void saveDbTemplate(long id) throws Exception {
        DynamicObject data;
        String number = (String)getModel().getValue(FIELD_NUMBER);
        if (StringUtils.isEmpty(number)) {
            throw new Exception("请填写模板编码");
        }
        String name = (String)getModel().getValue(FIELD_NAME);
        if (StringUtils.isEmpty(name)) {
            throw new Exception("请填写模板名称");
        }
        // id 0 creates a new rule object; otherwise the stored template is loaded for modification
        // and a missing one aborts the save.
        if (id == 0L) {
            data = BusinessDataServiceHelper.newDynamicObject(DbCenterTemplateEntity.DB_RULE_ENTITY_NAME);
        } else {
            data = DbCenterTemplateService.getTemplate4Modify(id);
            if (Objects.isNull(data)) {
                throw new Exception(String.format("分库模板[%s]不存在", id));
            }
        }
        // A duplicate number is checked when a template is created or its number is changed.
        if ((id == 0L || !number.equals(data.getString(DbCenterTemplateEntity.NUMBER)))
                && DbCenterTemplateService.exists(number)) {
            throw new Exception(String.format("模板编码[%s]已存在", number));
        }
        data.set(DbCenterTemplateEntity.NUMBER, number);
        data.set(DbCenterTemplateEntity.NAME, name);
        // Modify time, enable "1" and status "C" are written on every save, so editing an existing
        // template also sets it enabled again.
        data.set(DbCenterTemplateEntity.MODIFY_TIME, new Date());
        data.set(DbCenterTemplateEntity.ENABLE, "1");
        if (id == 0L) {
            data.set(DbCenterTemplateEntity.CREATE_TIME, new Date());
        }
        String parent = (String)getView().getFormShowParameter().getCustomParam("parent");
        // A numeric parent other than "0" makes the template a leaf at level 1 under that parent;
        // for example parent "1234" gives isLeaf true, level 1, parent "1234", while "0" gives a
        // root at level 0 with no parent set.
        boolean isLeaf = (StringUtils.isNumeric(parent) && !"0".equals(parent));
        data.set(DbCenterTemplateEntity.IS_LEAF, isLeaf);
        data.set(DbCenterTemplateEntity.LEVEL, isLeaf ? 1 : 0);
        data.set(DbCenterTemplateEntity.STATUS, "C");
        if (isLeaf) {
            data.set(DbCenterTemplateEntity.PARENT, parent);
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        Tools.addLog(DbCenterTemplateEntity.ENTITY_NAME, "保存", String.format("保存模板[%s]成功", number));
    }

    private void saveDbSource(long id, long dbKeyId) throws Exception {
        String name = (String)getModel().getValue(FIELD_DB_NAME);
        if (StringUtils.isEmpty(name)) {
            throw new Exception("请填写数据库名称");
        }
        Object key = getModel().getValue(FIELD_DB_KEY);
        // The key field must hold a non-empty collection; a null or empty selection stops the save
        // before the template is loaded.
        if (Objects.isNull(key) || ((DynamicObjectCollection)key).isEmpty()) {
            throw new Exception("请选择分库标识");
        }
        DynamicObject template = getCurrentTemplate(id);
        if (template == null) {
            throw new Exception(String.format("分库模板[%s]不存在", id));
        }
        DynamicObjectCollection dbSources = template.getDynamicObjectCollection(MAIN_LIST);
        DynamicObject data = null;
        // Only a positive dbKeyId is matched against row primary keys; when it is 0 or no row
        // matches, a new row is appended instead.
        if (dbKeyId > 0L) {
            for (DynamicObject dbSource : dbSources) {
                if (dbKeyId == ((Long)dbSource.getPkValue()).longValue()) {
                    data = dbSource;
                    break;
                }
            }
        }
        if (data == null)
          data = dbSources.addNew(); 
        data.set(FIELD_DB_NAME, getModel().getValue(FIELD_DB_NAME));
        data.set(FIELD_DB_KEY, getModel().getValue(FIELD_DB_KEY));
        // The whole template is saved, so the new or changed row is persisted together with its
        // parent record.
        SaveServiceHelper.save(new DynamicObject[] {template});
        Tools.addLog(DbCenterTemplateEntity.ENTITY_NAME, "保存", String.format("保存分库[%s]成功", name));
    }

    /**
     * Shared by loading and saving source rows: it shows an error notification and returns null
     * when the id is 0 or no template is found.
     */
    private DynamicObject getCurrentTemplate(long id) {
        if (id == 0L) {
            getView().showErrorNotification("分库模板ID不存在");
            return null;
        }
        DynamicObject template = DbCenterTemplateService.getTemplate(id);
        if (Objects.isNull(template)) {
            getView().showErrorNotification(String.format("分库模板[%s]不存在", id));
            return null;
        }
        return template;
    }

    private long getLong(Object value) {
        if (Objects.isNull(value)) {
            return 0L;
        }
        if (value instanceof Integer) {
            // Integer values are widened as unsigned, so -1 becomes 4294967295; any other non-null
            // value must be a Long or the cast fails.
            return Integer.toUnsignedLong(((Integer)value).intValue());
        }
        return ((Long)value).longValue();
    }
}
