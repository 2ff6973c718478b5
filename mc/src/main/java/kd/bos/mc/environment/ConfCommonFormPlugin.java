/*
 * Backs the edit form for a node in a tree of configuration entries, where each node has a parent,
 * a number and a stored path. When new data is created, the parent comes from the opening view's
 * custom parameter. During binding, the parent's full path is shown as the only choice in a locked
 * parent combo and saved in the page cache. On save, the depth limit and number uniqueness under
 * the parent are checked, and the cached path is written into the node's own path field. After the
 * save, the saved entity is passed back to the calling view.
 */
package kd.bos.mc.environment;

import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.CommonConfService;
import kd.bos.util.StringUtils;

public class ConfCommonFormPlugin extends AbstractFormPlugin {

    /**
     * Page cache key for the parent path built in beforeBindData; beforeDoOperation reads it back
     * when saving.
     */
    private static final String CACHE_PATH = "path";


    @Override
    public void afterCreateNewData(EventObject e) {
        // The opening view supplies the parent as a string custom parameter; when it is missing or
        // empty, the parent field is left unset.
        String parentId = (String) getView().getFormShowParameter().getCustomParam("parentId");
        if (StringUtils.isNotEmpty(parentId)) {
            this.getModel().setValue("parent", parentId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();

        if (!(source instanceof Save)) {
            return;
        }

        String parentId = (String) this.getModel().getValue("parent");

        int level = CommonConfService.getLevel(parentId);
        // A depth of 9 or more cancels the save, so a node whose parent sits at level 9 can never
        // be created.
        if (level >= 9) {
            this.getView().showErrorNotification("已达到创建节点层数上限，不可再创建新节点。");
            args.setCancel(true);
            return;
        }

        Long id = (Long) this.getModel().getValue("id");

        String number = (String) this.getModel().getValue("number");
        // Looks for another node with the same number under the same parent, excluding the current
        // id, so re-saving an existing node does not match itself.
        DynamicObject otherSame = CommonConfService.getOtherSame(number, false, id, parentId);

        if (Objects.nonNull(otherSame)) {
            String otherPath = otherSame.getString("path");
            this.getView().showTipNotification(String.format("编码[%s]在父节点[%s]下已存在，请检查", number, otherPath));
            args.setCancel(true);
        }

        // The path is whatever beforeBindData cached; if binding returned early for a non-numeric
        // parent, nothing was put under this key.
        this.getModel().setValue("path", this.getPageCache().get(CACHE_PATH));
    }

    @Override
    public void beforeBindData(EventObject e) {

        ComboEdit comboEdit = this.getControl("parent");

        DynamicObject current = this.getModel().getDataEntity();

        String parentId = current.getString("parent");

        // An empty or non-numeric parent leaves the combo as is, and it also keeps Long.parseLong
        // below from failing.
        if (!StringUtils.isNumeric(parentId)) {
            return;
        }

        DynamicObject parent = CommonConfService.getNode(Long.parseLong(parentId));

        // A parent with path "/a" and number "b" gives "/a/b", which is both the combo label and
        // the path later stored on the child.
        String parentPath = parent.getString("path") + "/" + parent.getString("number");

        ComboItem item = new ComboItem(new LocaleString(parentPath), parentId);

        comboEdit.setComboItems(Collections.singletonList(item));

        this.getPageCache().put(CACHE_PATH, parentPath);

        // The parent is fixed once bound, so the cached path always matches the chosen parent.
        this.getView().setEnable(false, comboEdit.getKey());

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (e.getOperateKey().equals("save")) {
            this.getView().returnDataToParent(this.getModel().getDataEntity());
        }
    }
}
