/*
 * Tests the common configuration tree form (common_conf_entity) opened under a given parent. node
 * saves a node with its parent id, using "root_id" at the top, and a path made of its ancestors'
 * numbers. open passes the parent id as the form's parentId parameter. The tests cover a duplicate
 * number under one parent, the path and parent filled in from the parent, saving at top level, and
 * the depth limit.
 */
package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A node of the common configuration tree (common_conf_entity) through the form host.
 */
class ConfCommonFormTest {

    @BeforeEach
    void clean() {
        // Clearing the store keeps nodes from another test out of the duplicate-number and depth
        // checks.
        EntityStore.clear();
    }

    /**
     * parent null stores "root_id" as the parent. The caller supplies path as the parent's path
     * plus "/" plus the parent's number, e.g. prop under cosmic gets "/root/cosmic".
     */
    static DynamicObject node(String number, Object parent, String path, boolean leaf) {
        DynamicObject n = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
        n.set("number", number);
        n.set("name", number);
        n.set("parent", parent == null ? "root_id" : ((DynamicObject) parent).getString("id"));
        n.set("path", path);
        n.set("isleaf", leaf);
        SaveServiceHelper.save(new DynamicObject[]{n});
        return n;
    }

    static HostView open(DynamicObject parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("common_conf_entity");
        p.setCustomParam("parentId", parent.getString("id"));
        return FormHost.open(p, null);
    }

    @Test
    void saveNodeUnderParent() {
        DynamicObject cosmic = node("cosmic", null, "/root", false);
        DynamicObject prop = node("prop", cosmic, "/root/cosmic", false);
        // The existing "redis" under prop makes the first save below a duplicate.
        node("redis", prop, "/root/cosmic/prop", false);

        HostView form = open(prop);
        assertFalse(form.isEnable("parent"), "the parent is locked");
        form.setValue("number", "redis");
        form.invokeOperation("save");
        assertTrue(form.shown().contains("tip: 编码[redis]在父节点[/root/cosmic/prop]下已存在，请检查"), form.shown().toString());

        form.setValue("number", "zk");
        form.invokeOperation("save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("common_conf_entity", null,
                new QFilter[]{new QFilter("number", "=", "zk")});
        // The saved node's path and parent come from the parentId parameter, not from anything
        // typed.
        assertEquals("/root/cosmic/prop", saved.getString("path"));
        assertEquals(prop.getString("id"), saved.getString("parent"));
        // A successful save also leaves a "return: " entry, meaning the form hands data back to
        // its caller.
        assertTrue(form.shown().stream().anyMatch(s -> s.startsWith("return: ")), form.shown().toString());

        // a new top-level node (parent "root_id") saves instead of failing on the parent id
        FormShowParameter p = new FormShowParameter();
        p.setFormId("common_conf_entity");
        p.setCustomParam("parentId", "root_id");
        HostView top = FormHost.open(p, null);
        top.setValue("number", "other");
        top.invokeOperation("save");
        assertTrue(top.shown().contains("success: 保存成功"), top.shown().toString());
    }

    @Test
    void nodeLevelLimit() {
        DynamicObject parent = node("n1", null, "/root", false);
        // Builds a chain n1 to n9, each under the previous one; n9's path is "/root/n1/n2/.../n8".
        // A node under n9 would be the tenth level, which the save refuses.
        for (int i = 2; i <= 9; i++) {
            parent = node("n" + i, parent, parent.getString("path") + "/" + parent.getString("number"), false);
        }
        HostView form = open(parent);
        form.setValue("number", "n10");
        form.invokeOperation("save");
        assertTrue(form.shown().contains("error: 已达到创建节点层数上限，不可再创建新节点。"), form.shown().toString());
    }
}
