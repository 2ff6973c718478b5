/*
 * Checks and tests the SSH login details of a machine record inside the save operation, before its
 * transaction runs, then logs how the save ended. beforeExecuteOperationTransaction validates the
 * first valid entity. Where the form still holds stored values, it puts back the password or key
 * saved in mc_machine_entity, and it encrypts a newly typed password. It then opens and closes a
 * JschUtils connection using either the key file or the password, and any failure cancels the
 * save. afterExecuteOperationTransaction logs the record name and the success flag for the "save"
 * key.
 */
package kd.bos.mc.resource;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class MachineSavePlugin extends AbstractOperationServicePlugIn{

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MachineSavePlugin.class);
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        // Only the first valid entity is read and rewritten; any further entities in the same
        // operation are not checked here.
        ExtendedDataEntity form = forms.get(0);
        String name = Optional.ofNullable(form.getValue("name")).map(u -> ((OrmLocaleValue)u).getLocaleValue()).orElse(null);
        String ip = (String) form.getValue("ip");
        int port = (Integer)form.getValue("port");
        String loginuser = (String) form.getValue("loginuser");
        String psd = (String) form.getValue("loginpassword");
        boolean usekeyfile = (boolean) form.getValue("usekeyfile");
        String keyfile = (String) form.getValue("keyfile");
        String privateKey = (String) form.getValue("privatekey_tag");

        String _psd = "",_keyfile="",_privateKey="";

        String regex = "^[^\\u4e00-\\u9fa5]+$";
        if(!ip.matches(regex)){
            e.setCancelMessage("请输入正确的ip地址");
            e.setCancel(true);
            return;
        }

        if(!usekeyfile && StringUtils.isEmpty(psd)) {
            e.setCancelMessage("请输入密码");
            e.setCancel(true);
            return;
        }

        if(usekeyfile && StringUtils.isEmpty(privateKey)) {
            e.setCancelMessage("未获取到密钥，请重新上传");
            e.setCancel(true);
            return;
        }

        //使用数据库密码,密钥
        DynamicObjectCollection query = QueryServiceHelper.
                query("mc_machine_entity","loginpassword,keyfile,privatekey_tag",
                        new QFilter[]{new QFilter("id","=",form.getBillPkId())});
        // For a record not yet stored the query returns nothing, and the three stored values stay
        // "".
        if(!query.isEmpty()){
            _psd = ((DynamicObject) query.get(0)).getString("loginpassword");
            _keyfile = ((DynamicObject) query.get(0)).getString("keyfile");
            _privateKey = ((DynamicObject) query.get(0)).getString("privatekey_tag");
        }

        //编辑页
        if (CommonUtils.isCipherText(psd)) {
            form.setValue("loginpassword",_psd);
        } else if(StringUtils.isNotEmpty(psd)){
            form.setValue("loginpassword", Encrypters.encode(psd));
        }

        // The password is read back from the entity after the step above, so it is the stored or
        // newly encrypted value.
        Machine machine= new Machine(name,ip,port,loginuser, (String) form.getValue("loginpassword"),usekeyfile,keyfile);
        JschUtils jsch = new JschUtils(machine);
        try {
            if (usekeyfile) {
                //使用数据库密码
                if(StringUtils.isNotEmpty(psd)){
                    form.setValue("loginpassword",_psd);
                }
                jsch.connect(keyfile, privateKey);
            } else {
                //未使用密钥
                if (StringUtils.isNotEmpty(privateKey)){
                    //使用数据库密钥
                    form.setValue("keyfile",_keyfile);
                    form.setValue("privatekey_tag",_privateKey);
                }
                jsch.connect();
            }
        } catch (Exception exp) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exp));
            Tools.addLog("mc_machine_entity","保存", String.format("连接失败，%s",ExceptionUtils.getExceptionStackTraceMessage(exp)));
            e.setCancelMessage("连接失败，详情请查看相关日志。");
            e.setCancel(true);
        }finally {
            jsch.disConnect();
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> list = e.getSelectedRows();
        String value = "";
        // Uses the first non-blank name among the selected rows; if there is none, the last row's
        // name is logged, or "" when no rows are selected.
        for (ExtendedDataEntity entity : list) {
            value = entity.getDataEntity().getString("name");
            if (StringUtils.isNotBlank(value)) {
                break;
            }
        }
        boolean result = getOperationResult().isSuccess();
        if (e.getOperationKey().equals("save")){
            String msg = result ? "保存成功。" : "保存失败。";
            Tools.addLog("mc_machine_entity", "保存","保存机器信息" + value + "，" + msg);
        }
    }


}
