package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cluster list (mc_environment_entity) through the form host.
 */
class EnvironmentListTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
        RequestContext.get().setUserId("1");
    }

    @AfterEach
    void reset() {
        RequestContext.get().setUserId("1");
        System.clearProperty("mc.bgdeploy.enable");
    }

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static DynamicObject env(String number) {
        return save("mc_environment_entity", "number", number, "name", number, "enable", "1");
    }

    @Test
    void listClustersForNormalUser() {
        DynamicObject a = env("a");
        DynamicObject b = env("b");
        save("mc_environment_entity", "number", "g", "enable", "1", "isgreencluster", true);
        DynamicObject t1 = save("mc_tenants", "cluster", a.getLong("id"));
        save("mc_tenants", "cluster", a.getLong("id"));
        save("mc_tenants", "cluster", b.getLong("id"));
        save("mc_upgrade_status", "envid", a.getLong("id"), "statuslog", "{\"stat\":\"updating\"}");
        save("mc_user", "userid", 7L, "usertype", "normal");
        save("mc_user_perm", "userid", 7L, "permtype", "cluster", "dataid", a.getLong("id"), "permcode", "cluster_delete");
        save("mc_user_perm", "userid", 7L, "permtype", "tenant", "dataid", t1.getLong("id"), "permcode", "tenant_modify");
        RequestContext.get().setUserId("7");

        HostView list = FormHost.openList("mc_environment_entity");
        assertEquals(1, list.rows().size(), "only the permitted, non-green cluster");
        DynamicObject row = list.rows().get(0);
        assertEquals("a", row.getString("number"));
        assertEquals(1, row.getInt("tenantcount"), "only the tenants the user may see");
        assertEquals("2", row.getString("enable"), "upgrading");
        assertTrue(list.isVisible("tbldel"));
        assertFalse(list.isVisible("deploy2zk"));
    }

    @Test
    void deleteClusterLogically() {
        DynamicObject a = env("a");
        DynamicObject b = env("b");
        save("mc_tenants", "cluster", b.getLong("id"));
        HostView list = FormHost.openList("mc_environment_entity");

        list.select(a.getPkValue());
        list.itemClick("tbldel");
        assertTrue(list.shown().contains("confirm: 确定要删除该集群吗？"), list.shown().toString());
        list.confirm(MessageBoxResult.Yes);
        assertTrue(list.shown().contains("success: 删除集群成功。"), list.shown().toString());
        DynamicObject deleted = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "mc_environment_entity");
        assertEquals("0", deleted.getString("enable"));
        assertTrue(deleted.getString("number").startsWith("a") && deleted.getString("number").length() > 1);
        assertEquals(1, list.rows().size(), "a deleted cluster leaves the list");

        list.select(b.getPkValue());
        list.itemClick("tbldel");
        list.confirm(MessageBoxResult.Yes);
        assertTrue(list.shown().contains("error: 删除集群失败：当前集群下存在可使用租户，请删除租户后再删除集群。"),
                list.shown().toString());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(b.getPkValue(), "mc_environment_entity").getString("enable"));

        DynamicObject c = env("c");
        save("mc_upgrade_status", "envid", c.getLong("id"), "statuslog", "{\"stat\":\"updating\"}");
        ((BillList) list.getControl("billlistap")).refresh();
        list.select(c.getPkValue());
        list.itemClick("tbldel");
        list.confirm(MessageBoxResult.Yes);
        assertTrue(list.shown().contains("error: 删除集群失败：当前集群正在升级中，无法删除。"), list.shown().toString());
    }

    @Test
    void copyClusterAsGreen() {
        DynamicObject a = env("a");
        HostView list = FormHost.openList("mc_environment_entity");
        list.select(a.getPkValue());
        list.invokeOperation("copy");
        assertTrue(list.shown().contains("error: 集群未启用蓝绿集群，不可进行此操作。"), list.shown().toString());

        System.setProperty("mc.bgdeploy.enable", "true");
        a.set("bgcluster", true);
        SaveServiceHelper.save(new DynamicObject[]{a});
        list.invokeOperation("copy");
        HostView copy = list.openChild();
        assertTrue((Boolean) copy.getModel().getValue("isgreencluster"));
        assertFalse((Boolean) copy.getModel().getValue("bgcluster"));

        // with a green cluster already there, copy opens it instead
        DynamicObject green = env("a-green");
        a.set("greencluster", green);
        SaveServiceHelper.save(new DynamicObject[]{a});
        list.invokeOperation("copy");
        FormShowParameter shown = list.shownForms().get(list.shownForms().size() - 1);
        assertEquals(green.getPkValue(), ((BaseShowParameter) shown).getPkId());

        // the green-cluster picker offers only green clusters no blue cluster has chosen
        green.set("isgreencluster", true);
        SaveServiceHelper.save(new DynamicObject[]{green});
        save("mc_environment_entity", "number", "free", "enable", "1", "isgreencluster", true);
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId("mc_environment_entity");
        picker.setCustomParam("chooseGreenCluster", "true");
        HostView f7 = FormHost.open(picker, null);
        assertEquals(1, f7.rows().size());
        assertEquals("free", f7.rows().get(0).getString("number"));
    }

    @Test
    void navigation() {
        DynamicObject green = env("a-green");
        DynamicObject a = save("mc_environment_entity", "number", "a", "enable", "1", "greencluster", green);
        DynamicObject tenant = save("mc_tenants", "cluster", a.getLong("id"));
        DynamicObject dc = save("mc_datacenter_entity", "name", "dc1", "tenantid", tenant.getLong("id"));
        HostView list = FormHost.openList("mc_environment_entity");
        list.select(a.getPkValue());

        list.itemClick("upgradelog");
        ListShowParameter log = (ListShowParameter) list.shownForms().get(0);
        assertEquals("mc_upgrade_status", log.getBillFormId());
        assertEquals(a.getPkValue() + "," + green.getPkValue(), log.getCustomParam("envIds"));

        list.itemClick("versionhistory");
        Map<?, ?> idNameMap = (Map<?, ?>) list.shownForms().get(1).getCustomParam("idNameMap");
        assertEquals("dc1", idNameMap.get(dc.getPkValue()));

        list.hyperLinkClick("tenantcount", a.getPkValue());
        ListShowParameter tenants = (ListShowParameter) list.shownForms().get(2);
        assertEquals("mc_tenants", tenants.getBillFormId());
        assertEquals(String.valueOf(a.getPkValue()), tenants.getCustomParam("envId"));

        // a double-clicked row opens the upgrade detail while its cluster upgrades
        list.listRowDoubleClick(a.getPkValue());
        assertEquals(3, list.shownForms().size());
        DynamicObject status = save("mc_upgrade_status", "envid", a.getLong("id"), "statuslog", "{\"stat\":\"updating\"}");
        list.listRowDoubleClick(a.getPkValue());
        assertEquals("mc_upgradedetail", list.shownForms().get(3).getFormId());
        assertEquals(status.getPkValue(), list.shownForms().get(3).getCustomParam("updateId"));
    }
}
