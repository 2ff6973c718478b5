/*
 * Adds, modifies or deletes one machine record of mc_machine_entity through the API, choosing the
 * action from the operation field and finding the machine by name. Connection details come from
 * the raw params map, not from annotated fields. Before a new or changed machine is saved,
 * isAvailable opens and closes an SSH session with the final credentials. A failed connection
 * throws into the single catch block, which turns every exception into an error result. Host and
 * port checks gate the add and modify paths, while delete refuses machines that MachineService
 * reports as still referenced.
 */
package kd.bos.mc.api.service;

import com.jcraft.jsch.JSchException;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.entity.MachineEntity;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;

/**
 * api机器管理
 *
 */
@McApiAuth(type = 5)
public class EditMachineService extends McApiService {
    @McApiParam
    public String name;
    @McApiParam(notNull = false)
    public String operation; // 操作，新增/修改/删除

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EditMachineService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            // These values are cast to String, so a non-string value in the map throws here and
            // ends in the catch block as an error.
            String ip = (String)params.get("ip");
            String port = (String)params.get("port");
            String userName = (String)params.get("username");
            String pwd = (String)params.get("password");
            // A missing or empty operation is treated as an add.
            if (StringUtils.isEmpty(operation)) {
                operation = "new";
            }
            if ("new".equals(operation)) {
                // Checks run in this order and stop at the first failure: all four connection
                // values present, name at most 100 characters, name not already used, host and
                // port format, then the live SSH test.
                if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(port) || StringUtils.isEmpty(userName) || StringUtils.isEmpty(pwd)) {
                    return error("有必填参数值为空或者没传。");
                } else if (name.length() > 100) {
                    return error("名称长度超过限制。");
                } else if (isNameExist(name)) {
                    return error(String.format("名称[%s]已存在", name));
                } else if (!isHostLegal(ip) || !isPortLegal(port)) {
                    return error("ip或端口格式不正确");
                } else {
                    isAvailable(userName, pwd, ip, port);
                }
                DynamicObject machine = BusinessDataServiceHelper.newDynamicObject("mc_machine_entity");
                // The same random id is also stored as masterid, and the password is saved only in
                // encoded form.
                Long id = CommonUtils.createRandomID();
                machine.set("id", id);
                machine.set("name", name);
                machine.set("ip", ip);
                machine.set("port", port);
                machine.set("loginuser", userName);
                machine.set("loginpassword", Encrypters.encode(pwd));
                Date time = new Date();
                machine.set("createtime", time);
                machine.set("modifytime", time);
                machine.set("masterid", id);
                machine.set("status", "C");
                machine.set("enable", 1);
                SaveServiceHelper.save(new DynamicObject[] { machine });
                Tools.addLog("mc_machine_entity", "新增", String.format("调用接口新增机器信息[%s]成功", name));
                return success(null);
            } else if ("modify".equals(operation)) {
                // Only the non-empty values among ip, port, username and password overwrite the
                // stored ones; the rest keep their saved values.
                DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", EntityUtils.getAllFieldStr(MachineEntity.class),
                        new QFilter[] { new QFilter("name", "=", name) });
                if (Objects.isNull(machine)) {
                    return error(String.format("机器信息[%s]不存在", name));
                }
                if (StringUtils.isNotEmpty(ip)) {
                    if (!isHostLegal(ip)) {
                        return error("ip格式不正确");
                    } else {
                        machine.set("ip", ip);
                    }
                }
                if (StringUtils.isNotEmpty(port)) {
                    if (!isPortLegal(port)) {
                        return error("端口格式不正确");
                    } else {
                        machine.set("port", port);
                    }
                }
                if (StringUtils.isNotEmpty(userName)) {
                    machine.set("loginuser", userName);
                }
                if (StringUtils.isNotEmpty(pwd)) {
                    machine.set("loginpassword", Encrypters.encode(pwd));
                }
                // The connection test uses the merged record with the stored password decoded, so
                // changing just the port still verifies it against the existing credentials.
                isAvailable(machine.getString("loginuser"), Encrypters.decode(machine.getString("loginpassword")), machine.getString("ip"),
                        machine.getString("port"));
                machine.set("modifytime", new Date());
                SaveServiceHelper.update(machine);
                Tools.addLog("mc_machine_entity", "修改", String.format("调用接口修改机器信息[%s]成功", name));
                return success(null);
            } else if ("delete".equals(operation)) {
                DynamicObject machine = MachineService.getMachineByName(name);
                if (Objects.isNull(machine)) {
                    return error(String.format("机器[%s]不存在", name));
                }
                // A machine that is still referenced is refused before any delete runs.
                if (MachineService.isMachineUsed(machine.getLong("id"))) {
                    return error(String.format("机器[%s]已存在引用", name));
                }
                DeleteServiceHelper.delete("mc_machine_entity", new QFilter[] { new QFilter("id", "=", machine.getLong("id")) });
                Tools.addLog("mc_machine_entity", "删除", String.format("调用接口删除机器信息[%s]成功", name));
                return success(null);
            } else {
                // Any value other than new, modify or delete, such as "remove", is rejected with
                // its name in the message.
                return error(String.format("操作类型[%s]不存在", operation));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    private boolean isNameExist(String name) {
        return QueryServiceHelper.exists("mc_machine_entity", new QFilter[] { new QFilter("name", "=", name) });
    }

    /**
     * Reports failure only by throwing, since it returns nothing; connect is given a timeout
     * argument of 3000, and disconnect runs in finally whether or not connect succeeded.
     */
    private void isAvailable(String userName, String pwd, String ip, String port) throws JSchException {
        JschUtils jschUtils = new JschUtils(userName, pwd, ip, Integer.parseInt(port), 3000);
        try {
            jschUtils.connect();
        } finally {
            jschUtils.disConnect();
        }
    }

    /**
     * 主机地址不含中文且长度不超过1000
     */
    private boolean isHostLegal(String ip) {
        String regex = "^[^\\u4e00-\\u9fa5]+$";
        // The + makes an empty string fail, and the length limit of 1000 applies on top of the
        // character rule.
        return ip.matches(regex) && ip.length() <= 1000;
    }

    private boolean isPortLegal(String port) {
        // isDigits rejects null, empty, signed and decimal strings, so "-1" and "80.0" fail here.
        if (!NumberUtils.isDigits(port)) {
            return false;
        }
        // Accepts 1 through 65535, so "0" and "70000" are refused; a digit string beyond int range
        // makes parseInt throw, which the caller's catch reports as an error.
        int _port = Integer.parseInt(port);
        return _port > 0 && _port <= 65535;
    }
}
