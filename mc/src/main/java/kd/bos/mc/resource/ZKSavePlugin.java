/*
 * Save-operation service plugin for ZooKeeper resources. Before the transaction it checks each
 * valid entity against the same rules the edit form's connection test applies: required name and
 * url, root path format, host:port syntax, the cluster check, and a majority of reachable nodes.
 * The first failure cancels the save with a message. An entity that passes has its password stored
 * encrypted. After the transaction it logs the outcome and pushes the saved url, root path, user
 * name and password into the environment records whose zookeeper field points at this entry.
 */
package kd.bos.mc.resource;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 *
 * zookeeper保存校验
 *
 * @FileName: ZKSavePlugin.java
 */
public class ZKSavePlugin extends AbstractOperationServicePlugIn
{
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        // Entities are checked one by one. The first failure cancels the whole operation and
        // returns, so later entities are not checked.
        for (ExtendedDataEntity form : forms)
        {
            String name = Optional.ofNullable(form.getValue("name")).map(u -> ((OrmLocaleValue)u).getLocaleValue()).orElse(null);
            String url = (String)form.getValue("url");
            String rootPath = (String)form.getValue("rootpath");
            String username = (String)form.getValue("username");
            String psd = (String)form.getValue("password");

            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(url))
            {
                e.setCancelMessage("请输入表单必填项");
                e.setCancel(true);
                return;
            }
            // An empty root path passes; a non-empty one must start with a slash.
            if (StringUtils.isNotEmpty(rootPath) && !rootPath.startsWith("/"))
            {
                e.setCancelMessage("根目录必须以\"/\"开头");
                e.setCancel(true);
                return;
            }
            if (rootPath.contains("//"))
            {
                e.setCancelMessage("根目录格式不正确");
                e.setCancel(true);
                return;
            }
            // /开头，且长度大于1，去掉结尾的/
            if (rootPath.length() > 1)
            {
                // Example: "/mc/" is stored as "/mc"; the trimmed value is written back to the
                // entity, so it is what gets saved.
                rootPath = org.apache.commons.lang3.StringUtils.removeEnd(rootPath, "/");
                form.setValue("rootpath", rootPath);
            }
            if(!isUrlLegal(url)){
                e.setCancelMessage("url格式不正确");
                e.setCancel(true);
                return;
            }
            // A masked password means the user kept the saved one. When a row is found for this
            // entity's key, its password is decoded so the probes and the encryption below use the
            // plain value.
            if (CommonUtils.isCipherText(psd))
            {
                // 密码明文
                Object id = form.getBillPkId();
                DynamicObject zkObject = QueryServiceHelper.queryOne("mc_zookeeper_entity", "password",
                    new QFilter[] {new QFilter("id", "=", id)});
                if (Objects.nonNull(zkObject))
                {
                    psd = Encrypters.decode(zkObject.getString("password"));
                }
            }
            // The cluster check runs before the per-node probes, and a failure cancels the save
            // without probing.
            if(!Tools.checkZKCluster(url)){
                e.setCancelMessage("连接失败，zk地址格式有误或zk集群不可用");
                e.setCancel(true);
                return;
            }
            // 必须保证半数以上的zk节点可用
            int enableZK = 0;
            String[] urls = url.split(",");
            int length = urls.length;
            for (String _url : urls) {
                if (Tools.isAvailable(_url, rootPath, username, psd)) {
                    enableZK++;
                }
            }
            // Example: with 5 nodes, 5/2+1 = 3 must respond, so 2 reachable nodes cancel the save.
            if(enableZK < (length / 2 + 1)){
                e.setCancelMessage("连接失败，请检查zk地址格式以及zk服务是否可用");
                e.setCancel(true);
                return;
            }

            // 密码加密
            if (StringUtils.isNotEmpty(psd))
            {
                // Only a non-empty password is encoded; an empty one is saved as entered.
                form.setValue("password", Encrypters.encode(psd));
            }
        }
    }

    /**
     * The save is logged whatever the result. The environment sync below runs only when the save
     * succeeded.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        // Only the first selected row is logged and used for the environment sync.
        ExtendedDataEntity selectedRow = selectedRows.get(0);

        boolean result = getOperationResult().isSuccess();

        String name = Optional.ofNullable(selectedRow.getValue("name"))
            .map(u -> ((OrmLocaleValue)u).getLocaleValue()).orElse(null);
        String msg = result ? " 保存成功。" : " 保存失败。";

        Tools.addLog("mc_zookeeper_entity", "保存", "zookeeper [" + name + "]" + msg);
        if (!result)
        {
            return;
        }

        // 更新环境配置表数据的ZK相关字段
        long id = (long)selectedRow.getBillPkId();
        // These values are read from the selected row after the operation.
        String url = (String)selectedRow.getValue("url");
        String rootpath = (String)selectedRow.getValue("rootpath");
        String username = (String)selectedRow.getValue("username");
        String passwd = (String)selectedRow.getValue("password");

        // Loads only the four ZK fields of environments whose zookeeper field equals this id.
        DynamicObject[] envs = BusinessDataServiceHelper.load("mc_environment_entity",
            "zkurl,zkrootpath,zkusername,zkpassword",
            new QFilter[] {new QFilter("zookeeper", "=", id)});
        if (envs.length > 0)
        {
            for (DynamicObject env : envs)
            {
                env.set("zkurl", url);
                env.set("zkrootpath", rootpath);
                env.set("zkusername", username);
                env.set("zkpassword", passwd);
            }
        }
        // With no matching environments the array is empty and there is nothing to write.
        SaveServiceHelper.save(envs);
    }

    /**
     * Applies the same syntax rule as the edit form. Example: "host:70000" fails the range check,
     * and "host" fails for having no colon.
     */
    private static boolean isUrlLegal(String url){

        String[] urls = url.split(",");
        for (String _url : urls){
            String[] ipPort = _url.split(":");
            if (ipPort.length < 2) {
                return false;
            }
            try {
                int port = Integer.parseInt(ipPort[1]);
                if (port <0 || port>65535){
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
