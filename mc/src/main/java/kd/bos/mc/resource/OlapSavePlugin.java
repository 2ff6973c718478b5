/*
 * Checks each entity of a save before the transaction and rewrites its password field, then writes
 * one log line after the transaction. The first entity that fails a check cancels the whole
 * operation with a message and ends the loop, so entities checked earlier keep any password
 * already rewritten. Checks run in a fixed order: password length, then required fields, then port
 * digits.
 */
package kd.bos.mc.resource;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.ksql.util.StringUtil;
import kd.bos.login.utils.StringUtils;
import kd.bos.mc.service.OlapService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;

/**
 * Server-side save checks: password length, required fields and a numeric port. For an existing
 * record, the password is stored encrypted.
 */
public class OlapSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        for (ExtendedDataEntity form : forms) {

            // The name field holds a locale value, so the text for the current locale is read; a
            // missing field gives null, which the required check rejects.
            String name = Optional.ofNullable(form.getValue("name"))
                    .map(u -> ((OrmLocaleValue) u).getLocaleValue()).orElse(null);
            String number = (String) form.getValue("number");
            String ip = (String) form.getValue("ip");
            // A null port becomes "null" here. It passes the emptiness check but fails the digits
            // check below.
            String port = String.valueOf(form.getValue("port"));
            String userName = (String) form.getValue("username");
            String psd = (String) form.getValue("password");

            //密码长度
            if(psd != null && psd.length()>50){
                // Length is checked before the required fields, so a 51-character password reports
                // this message even when other fields are empty.
                e.setCancelMessage("密码长度不可超过50个字符。");
                e.cancel = true;
                return;
            }

            // 校验必填项
            if (StringUtil.isEmpty(name) || StringUtil.isEmpty(number) || StringUtil.isEmpty(ip) ||
                    StringUtil.isEmpty(userName) || StringUtil.isEmpty(psd) || StringUtil.isEmpty(port)) {
                e.setCancelMessage("请填写表单必选项。");
                e.cancel = true;
                return;
            }

            //端口校验值
            if (!Tools.validateValue(port, "^\\d+$")) {
                // For example "8080" passes, while "80a", "-1" or "null" fails.
                e.setCancelMessage("端口号不合法。");
                e.cancel = true;
                return;
            }

            // A new record has no primary key yet, so it skips the branch below and its password
            // is written back as entered.
            Long id = (Long) form.getBillPkId();
            //已有单据：密文沿用数据库中的密码，明文则加密
            if (Objects.nonNull(id)) {
                // A cipher-text value is swapped for the password stored for this id; if nothing
                // is stored, the submitted value is kept.
                if (CommonUtils.isCipherText(psd)) {
                    String encryptedPwd = OlapService.getPassword(id);
                    if (StringUtils.isNotEmpty(encryptedPwd)) {
                        psd = encryptedPwd;
                    }
                } else {
                    psd = Encrypters.encode(psd);
                }
            }
            form.setValue("password", psd);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        // Only the first selected row is logged.
        ExtendedDataEntity selectedRow = selectedRows.get(0);
        // The log names the record by its number, not its name.
        String number = (String) selectedRow.getValue("number");
        Tools.addLog("mc_olap_entity","保存", String.format("多维数据库%s,保存成功。",number));
    }
}
