/*
 * Edit-form plugin for a ZooKeeper resource. After data loads it replaces any saved password with
 * a fixed mask, so the stored value is not displayed. The toolbar's test button checks the entered
 * connection. It validates the required fields, the root path and each host:port entry, trims a
 * trailing slash from the root path, calls Tools.checkZKCluster, and then probes each node with
 * Tools.isAvailable. When the password field still holds the mask and the record has a key, the
 * saved password is read and decoded for the probes. Success is reported only when a strict
 * majority of the listed nodes respond.
 */
package kd.bos.mc.resource;

import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * zookeeper编辑界面的插件，包括密码掩码显示、连接测试等
 *
 * @FileName: ZKFormPlugin.java
 */
public class ZKFormPlugin extends AbstractBasePlugIn
{

    @Override
    public void registerListener(EventObject e)
    {
        // Needed so that itemClick receives clicks from the toolbar named toolbarap.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterLoadData(EventObject e)
    {
        // `password` : 用户保存的密码
        String password = (String)getModel().getValue("password");

        // 页面上显示密码都是******，直接写死******
        if (StringUtils.isNotEmpty(password))
        {
            getModel().setValue("password", "******");
            // Clearing the changed flag keeps the model from treating the mask as a user edit.
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        if ("bar_test".equals(evt.getItemKey()))
        {
            String name = Optional.ofNullable(getModel().getValue("name"))
                .map(u -> ((OrmLocaleValue)u).getLocaleValue()).orElse(null);
            String url = (String)getModel().getValue("url");
            String rootPath = (String)getModel().getValue("rootpath");
            String username = (String)getModel().getValue("username");
            String psd = (String)getModel().getValue("password");
            // The checks run in order, and the first failure shows an error and ends the test.
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(url))
            {
                getView().showErrorNotification("请输入表单必填项");
                return;
            }

            // An empty root path passes this check. A non-empty one must start with a slash: "zk"
            // is rejected, "/zk" is accepted.
            if (StringUtils.isNotEmpty(rootPath) && !rootPath.startsWith("/"))
            {
                getView().showErrorNotification("根目录必须以\"/\"开头");
                return;
            }
            // Empty segments such as "/a//b" are rejected.
            if (rootPath.contains("//"))
            {
                getView().showErrorNotification("根目录格式不正确");
                return;
            }
            // /开头，且长度大于1，去掉结尾的/
            if (rootPath.length() > 1)
            {
                // Example: "/mc/" becomes "/mc", while "/" is kept because its length is 1.
                rootPath = org.apache.commons.lang3.StringUtils.removeEnd(rootPath, "/");
                // The trimmed path is written back to the model, so the form shows it and a later
                // save receives it.
                getModel().setValue("rootpath", rootPath);
            }

            if(!isUrlLegal(url)){
                getView().showErrorNotification("url格式不正确");
                return;
            }

            if(!Tools.checkZKCluster(url)){
                getView().showErrorNotification("连接失败，zk地址格式有误或zk集群不可用");
                return;
            }

            // The primary key is needed to look up the saved password; when it is null, the
            // password value is used as it stands.
            Object id = getModel().getDataEntity().getPkValue();

            // 密码为掩码时，从数据库读取已保存的密码
            if (CommonUtils.isCipherText(psd) && Objects.nonNull(id))
            {
                // 密码明文
                DynamicObject zk = QueryServiceHelper.queryOne("mc_zookeeper_entity", "password",
                    new QFilter[] {new QFilter("id", "=", id)});
                if (Objects.nonNull(zk))
                {
                    // If no row is found, the form value is used unchanged.
                    psd = Encrypters.decode(zk.getString("password"));
                }
            }

            int enableZK = 0;
            // Each comma-separated host:port entry is probed on its own with the same root path
            // and credentials.
            String[] urls = url.split(",");
            int length = urls.length;

            for (String _url : urls){
                if(Tools.isAvailable(_url,rootPath,username,psd)){
                    enableZK++;
                }
            }

            // With 3 nodes, 3/2+1 = 2 must respond; with 4 nodes, 3 must. Integer division makes
            // this a strict majority.
            if(enableZK < (length/2 + 1)){       // 必须保证半数以上的zk节点可用
                    getView().showErrorNotification("连接失败，请检查zk地址格式以及zk服务是否可用");
                }
            else {
                    getView().showSuccessNotification("连接成功");
            }
        }
    }

    /**
     * Each comma-separated entry needs a colon followed by an int from 0 to 65535; the host part
     * and any further ":" parts are not checked. Example: "h:2181,h2" fails on "h2", and "h:abc"
     * fails on the parse.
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
