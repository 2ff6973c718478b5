/*
 * Checks and prepares an environment (cluster) record before its save transaction, then logs the
 * outcome afterwards. Only the first valid entity is processed. The ZooKeeper connection is taken
 * either from a referenced zookeeper record, which is copied onto the inline fields, or from the
 * inline fields themselves. The root path is normalised and the password is kept or encrypted. The
 * address format, the root path and majority reachability are then checked in order, and any
 * failure cancels the save with a message. Entry values marked for encryption are turned into
 * ciphertext. Finally the gray-upgrade sign is pushed to ZooKeeper and an audit record is written.
 */
package kd.bos.mc.environment;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class EnvironmentSavePlugin extends AbstractOperationServicePlugIn {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EnvironmentSavePlugin.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        // Only the first valid entity is handled; an empty list makes this get throw.
        ExtendedDataEntity form = forms.get(0);

        if (UserUtils.isGuestUser()) {
            e.setCancelMessage("当前用户无集群编辑权限。");
            e.cancel = true;
            return;
        }

        DynamicObject zk = (DynamicObject) form.getValue("zookeeper");
        String conf_zk_str;
        String conf_zk_root;
        String conf_zk_username;
        String conf_zk_pwd;
        // With no referenced zookeeper, the inline fields are the source; otherwise the referenced
        // values overwrite them, so both sources agree when syncGrayUpgradeSign reads them later.
        if (Objects.isNull(zk)) {

            conf_zk_str = (String) form.getValue("zkurl");
            conf_zk_root = (String) form.getValue("zkrootpath");
            conf_zk_username = (String) form.getValue("zkusername");
            // Strips every trailing slash but keeps a lone root: "/kd//" becomes "/kd", while "/"
            // stays "/".
            while (conf_zk_root.length() > 1 && StringUtils.endsWith(conf_zk_root, "/")) {
                conf_zk_root = StringUtils.removeEnd(conf_zk_root, "/");
            }
            form.setValue("zkrootpath", conf_zk_root);

            String zkPd = (String) form.getValue("zkpassword");
            // a masked password means it was not changed: keep the stored ciphertext
            if (CommonUtils.isCipherText(zkPd)) {
                // The stored ciphertext is reloaded by bill id and written back, and its decoded
                // form is used only for the connection checks below.
                DynamicObject query =
                        QueryServiceHelper.queryOne(
                                "mc_environment_entity", "zkpassword", new QFilter[]{new QFilter("id", "=", form.getBillPkId())});
                String _zkPwd = query.getString("zkpassword");
                form.setValue("zkpassword", _zkPwd);
                conf_zk_pwd = Encrypters.decode(_zkPwd);
            } else {
                // A plain non-empty password is stored encrypted, but the plain text is kept in
                // conf_zk_pwd for the connection checks.
                if (kd.bos.util.StringUtils.isNotEmpty(zkPd) && !Encrypters.isEncrypted(zkPd)) {
                    form.setValue("zkpassword", Encrypters.encode(zkPd));
                }
                conf_zk_pwd = zkPd;
            }

        } else {
            conf_zk_str = zk.getString("url");
            conf_zk_root = zk.getString("rootpath");
            String dwp = zk.getString("password");
            String username = zk.getString("username");

            form.setValue("zkurl", conf_zk_str);
            form.setValue("zkrootpath", conf_zk_root);
            form.setValue("zkusername", username);
            form.setValue("zkpassword", dwp);

            conf_zk_username = username;
            // The referenced record's password is stored as is on the form and decoded only for
            // the checks.
            conf_zk_pwd = Encrypters.decode(dwp);
        }

        if (!Tools.checkZKCluster(conf_zk_str)) {
            e.setCancelMessage("配置ZK地址格式错误(ip:port)或集群不可用");
            e.cancel = true;
            return;
        }

        // An empty root path is accepted; only a non-empty one must start with "/".
        if ((StringUtils.isNoneEmpty(new CharSequence[]{conf_zk_root})) && (!conf_zk_root.startsWith("/"))) {
            e.setCancelMessage("配置ZK根路径必须以'/'开头");
            e.cancel = true;
            return;
        }

        String[] urls = conf_zk_str.split(",");

        // Majority threshold is length / 2 + 1: three addresses need 2 reachable, four need 3, and
        // one needs 1.
        int length = urls.length, enableZK = 0;

        for (String _url : urls) {
            // Each comma-separated address is tried separately with the same root, username and
            // decoded password.
            if (Tools.isAvailable(_url, conf_zk_root, conf_zk_username, conf_zk_pwd)) {
                enableZK++;
            }
        }
        // a majority of the ZK nodes must be reachable
        if (enableZK < length / 2 + 1) {
            e.setCancelMessage("连接失败，请检查zk服务是否可用或zk信息是否正确");
            e.setCancel(true);
            return;
        }

        // Only rows flagged isencrypt are changed, and every changed row has its value_tag cleared
        // to an empty string.
        DynamicObjectCollection col = (DynamicObjectCollection) form.getValue("entryentity");
        Object id = form.getBillPkId();
        for (DynamicObject object : col) {
            boolean isencrypt = object.getBoolean("isencrypt");
            String value = object.getString("value");
            String tag = "";

            if (isencrypt) {
                // A row with id 0 has no stored copy to restore from, so a masked value is
                // replaced by the encrypted default from its confproperty.
                if (object.getLong("id") == 0L) {
                    if (CommonUtils.isCipherText(value)) {
                        String _value = Encrypters.encode(object.getDynamicObject("confproperty").getString("value"));
                        object.set("value", _value);
                        object.set("value_tag", tag);
                    } else {
                        if (kd.bos.util.StringUtils.isNotEmpty(value)) {

                            String _value;
                            // On a row with id 0, a value that is already encrypted is not kept;
                            // it is replaced by the encrypted confproperty default.
                            if (Encrypters.isEncrypted(value)) {
                                _value = Encrypters.encode(object.getDynamicObject("confproperty").getString("value"));
                            } else {
                                _value = Encrypters.encode(value);
                            }
                            object.set("value", _value);
                            object.set("value_tag", tag);
                        }
                    }
                } else if (CommonUtils.isCipherText(value)) {
                    // The stored row is looked up by its entry id, so deleted or reordered rows
                    // do not shift the restored ciphertext.
                    DynamicObject dynamicObject =
                            BusinessDataServiceHelper.loadSingle(
                                    "mc_environment_entity", "entryentity.value", new QFilter[]{new QFilter("id", "=", id)});
                    DynamicObject stored = dynamicObject == null ? null
                            : dynamicObject.getDynamicObjectCollection("entryentity").stream()
                            .filter(r -> r.getLong("id") == object.getLong("id")).findFirst().orElse(null);
                    // If no stored row has this id, the encrypted confproperty default is used
                    // instead.
                    if (stored != null) {
                        object.set("value", stored.getString("value"));
                        object.set("value_tag", tag);
                    } else {
                        String _value = Encrypters.encode(((DynamicObject) object.get("confproperty")).getString("value"));
                        object.set("value", _value);
                        object.set("value_tag", tag);
                    }
                } else if (kd.bos.util.StringUtils.isNotEmpty(value)) {
                    // Values that are already encrypted are kept unchanged, so they are never
                    // encrypted twice.
                    if (Encrypters.isEncrypted(value)) {
                        object.set("value", value);
                        object.set("value_tag", tag);
                        continue;
                    }
                    String _value = Encrypters.encode(value);
                    object.set("value", _value);
                    object.set("value_tag", tag);
                }
            }
        }

        // Runs only after every check has passed and entry values are final, so the sign and the
        // audit record see the values that will be saved.
        syncGrayUpgradeSign(form);

        EnvironmentConfigAudit audit = new EnvironmentConfigAudit(form);
        audit.auditLog();
    }

    /**
     * Builds the ZooKeeper URL from the same source as the save checks. When both username and
     * password are set, it appends the root path and credentials as a query, for example "h:2181"
     * with "/kd" gives "h:2181/kd/?user=u&password=p". A failed deploy is only logged, so it never
     * cancels the save.
     */
    private void syncGrayUpgradeSign(ExtendedDataEntity form) {
        DynamicObject zk = (DynamicObject) form.getValue("zookeeper");
        String number = (String) form.getValue("number");

        String zkUrl;
        String zkRootPath;
        String zkPassword;
        String zkUsername;

        if (Objects.isNull(zk)) {
            zkUrl = (String) form.getValue("zkurl");
            zkRootPath = (String) form.getValue("zkrootpath");
            zkPassword = (String) form.getValue("zkpassword");
            zkUsername = (String) form.getValue("zkusername");
        } else {
            zkUrl = zk.getString("url");
            zkRootPath = zk.getString("rootpath");
            zkPassword = zk.getString("password");
            zkUsername = zk.getString("username");
        }

        // Only one trailing slash is removed here; the save path has already stripped repeated
        // ones from the inline root.
        if (zkRootPath.endsWith("/")) {
            zkRootPath = zkRootPath.substring(0,zkRootPath.length() - 1);
        }

        if(StringUtils.isNotEmpty(zkUsername) && StringUtils.isNotEmpty(zkPassword)) {
            zkUrl = zkUrl +zkRootPath + "/?user=" + zkUsername + "&password=" + Encrypters.decode(zkPassword);
        }
        boolean grayUpgrade = (boolean) form.getValue("grayupgrade");

        try {
            GrayAppUtils.deployGrayUpgradeSign(number, zkUrl, zkRootPath, grayUpgrade);
        } catch (Exception e) {
            // the password is masked before the url is logged
            LOGGER.error("同步灰度升级标记位失败, 集群编码:{}, zkUrl:{}, zkRootPath:{}, grayUpgrade:{}",
                    number, zkUrl == null ? null : zkUrl.replaceFirst("(?s)&password=.*", "&password=***"),
                    zkRootPath, grayUpgrade, e);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The first non-blank bill number among the selected rows names the cluster in the log; if
        // none is non-blank, the last row's value is used.
        List<ExtendedDataEntity> list = e.getSelectedRows();
        String value = "";
        for (ExtendedDataEntity entity : list) {
            value = entity.getBillNo();
            if (StringUtils.isNotBlank(value))
                break;
        }
        boolean result = this.getOperationResult().isSuccess();
        // Only the "save" operation is logged, with the success or failure text taken from the
        // operation result.
        if (e.getOperationKey().equals("save")) {
            final String msg = result ? "保存成功。" : "保存失败。";
            Tools.addLog("mc_environment_entity", "保存", "保存集群" + value + "，" + msg);
        }
    }
}
