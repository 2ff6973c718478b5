/*
 * Save-operation service plugin for the Redis resource form. Before the save transaction it takes
 * the first valid entity, turns whatever is in the password field back into plain text and stores
 * it freshly encrypted. It then checks the required fields and name uniqueness, and writes a
 * display connection string into deployinfo. Any exception from these steps cancels the save, with
 * the exception message as the cancel text. After the transaction it writes an operation log entry
 * saying whether the save succeeded, using the entity's localized name.
 */
package kd.bos.mc.resource;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.mc.service.RedisService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;

import org.apache.commons.lang3.StringUtils;

/**
 * redis的保存校验
 */
public class RedisSavePlugin extends AbstractOperationServicePlugIn
{
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        // Only the first valid entity is handled; processEncryptedDate fetches this same entity
        // again from the args.
        ExtendedDataEntity form = forms.get(0);
        // The primary key is passed both to the stored-password lookup and to the name-uniqueness
        // check.
        long id = (long) form.getBillPkId();
        try
        {
            // 密码解密
            processEncryptedDate(e, id);
            // 处理连接串信息
            processConnection(form, id);
        }
        catch (Exception exp)
        {
            // Validation errors and decryption or lookup errors end up here alike, so the user
            // sees the exception message and nothing is saved.
            e.setCancelMessage(exp.getMessage());
            e.setCancel(true);
        }
    }

    /**
     * 处理展示链接
     *
     * @param form
     *            当前操作表单
     * @param id
     *            表单id
     */
    private void processConnection(ExtendedDataEntity form, long id)
    {
        // The name is a localized value; a missing name becomes "" so that mustInArgsCheck rejects
        // it instead of failing on null.
        String name = Optional.ofNullable(form.getValue("name")).map(u -> ((OrmLocaleValue)u).getLocaleValue()).orElse("");
        String mode = (String)form.getValue("mode");
        // 1.必填项和名称唯一性校验
        mustInArgsCheck(id, name, mode);
        // 2.组合连接串
        form.setValue("deployinfo", composeDisplayConnection(form, mode));
    }

    /**
     * 密码check
     * <p>
     * `password` : 用户保存的密码，还原为明文后重新加密保存
     *
     * @param e 操作参数
     * @param id 当前实体id
     * @return
     * Redis 密码 明文
     */
    private String processEncryptedDate(BeforeOperationArgs e, long id)
    {
        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        // Reads the first valid entity again, the same one beforeExecuteOperationTransaction
        // validates.
        ExtendedDataEntity form = forms.get(0);
        // 表单中的密码，可能是掩码、密文或明文
        String origin = (String)form.getValue("password");
        // 密码解密
        String dwp = parsePsd(id, origin);
        // 加密后设置
        form.setValue("password", StringUtils.isEmpty(dwp) ? "" : Encrypters.encode(dwp));
        return dwp;
    }

    /**
     * 名称、模式必填项校验 和 名称重复校验
     *
     * @param id
     *            id
     * @param name
     *            名称
     * @param mode
     *            模式
     */
    private void mustInArgsCheck(long id, String name, String mode)
    {
        // Null and "" are treated alike, so an unset mode is rejected here before the switch in
        // composeDisplayConnection can see it.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(mode))
        {
            throw new RuntimeException("请输入表单必填项");
        }
        // A false result from RedisService aborts the save with the offending name in the message.
        if (!RedisService.uniqueName(id, name))
        {
            throw new RuntimeException("名称[" + name + "]已存在，请修改");
        }
    }

    /**
     * 解析真实密码
     *
     * @param id
     *            当前实体id
     * @param origin
     *            原始密码
     * <p>
     *      原始密码为掩码时，从数据库读取已保存的密码。
     *
     * @return 密码明文
     */
    private String parsePsd(long id, String origin)
    {
        String res = StringUtils.EMPTY;
        // A value that CommonUtils treats as masked means the user left the password unchanged, so
        // the saved password is read by id instead of using the form value.
        if (CommonUtils.isCipherText(origin))
        {
            String rdPsd = RedisService.getPassword(id);
            // 兼容未加密保存的密码
            res = Encrypters.isEncrypted(rdPsd) ? Encrypters.decode(rdPsd) : rdPsd;
        }
        else
        {
            // 明文密码直接返回
            if (!Encrypters.isEncrypted(origin))
            {
                // A value that is neither masked nor encrypted is taken as the plain password.
                return origin;
            }
            // A form value that is already encrypted is decoded so the caller can re-encode every
            // kind of input the same way.
            res = Encrypters.decode(origin);
        }
        return res;
    }

    /**
     * 组合展示连接信息
     *
     * @param form
     *            表单数据
     * @param mode
     *            部署方式
     * @return
     * 连接信息
     */
    private String composeDisplayConnection(ExtendedDataEntity form, String mode)
    {
        String displayConnect = StringUtils.EMPTY;
        // An unrecognised mode falls to default, and deployinfo is then set to an empty string.
        switch (mode)
        {
            case "redis":
                displayConnect = forRedis(form);
                break;
            case "cluster":
                displayConnect = forCluster(form);
                break;
            case "sentinel":
                displayConnect = forSentinel(form);
                break;
            default:
                break;
        }

        return displayConnect;
    }

    /**
     * 连接串显示字符串
     */
    private String forSentinel(ExtendedDataEntity form)
    {
        String master = (String)form.getValue("master");
        String sentinels = (String)form.getValue("sentinels");
        // Example: sentinels "h1:26379,h2:26379" with master "m" give
        // "sentinel:h1:26379;h2:26379/?mastername=m".
        return String.format("%s:%s/?mastername=%s", "sentinel",
            StringUtils.replace(sentinels, ",", ";"), master);
    }

    /**
     * 连接串显示字符串
     */
    private String forCluster(ExtendedDataEntity form)
    {
        String urls = (String)form.getValue("urls");
        // Commas become semicolons, so "a:7000,b:7001" is shown as "cluster:a:7000;b:7001".
        return String.format("%s:%s", "cluster", StringUtils.replace(urls, ",", ";"));
    }

    /**
     * 连接串显示字符串
     */
    private String forRedis(ExtendedDataEntity form)
    {
        String ip = (String)form.getValue("ip");
        // The cast unboxes the stored value as an Integer. Example: ip "host1" and port 6379 give
        // "redis:host1:6379".
        int port = (int)form.getValue("port");
        return String.format("%s:%s:%s", "redis", ip, port);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        ExtendedDataEntity selectedRow = selectedRows.get(0);

        // The log text follows the overall operation result, not the validation done before the
        // transaction.
        boolean result = getOperationResult().isSuccess();

        String name = Optional.ofNullable(selectedRow.getValue("name"))
            .map(u -> ((OrmLocaleValue)u).getLocaleValue()).orElse(null);
        String msg = result ? " 保存成功。" : " 保存失败。";

        Tools.addLog("mc_redis_entity", "保存", "Redis [" + name + "]" + msg);
    }
}
