/*
 * Reads and checks SSH machine records in mc_machine_entity and writes private keys to key files.
 * getMachineById wraps a record in Machine, and checkMachineInform decides whether that Machine
 * holds enough to log in. isMachineUsed looks for references from clusters and from the management
 * center's own configuration. createKeyFile places a key under JschUtils.KEY_PATH.
 */
package kd.bos.mc.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.JschUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 机器信息（mc_machine_entity）
 */
public class MachineService {

    private static final String ENTITY_NAME = "mc_machine_entity";
    /**
     * Self-configuration keys whose value holds a machine id.
     */
    private static final String[] SELF_CONF_MACHINE_KEYS = {"patchwarehousemachine", "mcappstoremachine", "mcstaticresourcemachine"};

    private MachineService() {
    }

    /**
     * @return 机器，不存在时为null
     */
    public static Machine getMachineById(long id) {
        // Loads the login details, including the password and key file, for the Machine wrapper.
        DynamicObject machine = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                "name,ip,port,loginuser,loginpassword,usekeyfile,keyfile", new QFilter[]{new QFilter("id", "=", id)});
        return Objects.isNull(machine) ? null : new Machine(machine);
    }

    public static DynamicObject getMachineByName(String name) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id,name", new QFilter[]{new QFilter("name", "=", name)});
    }

    /**
     * 机器是否被集群(应用仓库、静态资源)或管理中心自身配置引用
     */
    public static boolean isMachineUsed(long id) {
        // A cluster references the machine as its app store machine or its static resource
        // machine.
        QFilter envFilter = new QFilter("appstoremachine", "=", id).or("static_rs_machine", "=", id);
        // Self configuration stores the id as text, so the id is converted before comparing: id 7
        // matches value "7".
        QFilter confFilter = new QFilter("key", "in", SELF_CONF_MACHINE_KEYS).and("value", "=", String.valueOf(id));
        return QueryServiceHelper.exists("mc_environment_entity", envFilter.toArray())
                || QueryServiceHelper.exists("mc_selfconf_entity", confFilter.toArray());
    }

    /**
     * 机器信息完整: 地址、端口、用户, 以及密码或密钥文件
     */
    public static boolean checkMachineInform(Machine machine) {
        // A null machine, a blank address or user, or a port of 0 or below fails at once.
        if (Objects.isNull(machine) || StringUtils.isBlank(machine.getIp()) || machine.getPort() <= 0
                || StringUtils.isBlank(machine.getUsername())) {
            return false;
        }
        // Key-file mode needs a non-blank key file path, while password mode only needs a
        // non-empty password.
        return machine.isUsekeyfile() ? StringUtils.isNotBlank(machine.getKeyfile()) : StringUtils.isNotEmpty(machine.getPassword());
    }

    public static String getPrivateKey(String name) {
        DynamicObject machine = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "privatekey_tag",
                new QFilter[]{new QFilter("name", "=", name)});
        return Objects.isNull(machine) ? null : machine.getString("privatekey_tag");
    }

    /**
     * 将私钥写入密钥文件
     */
    public static File createKeyFile(String privateKey, String keyFile) throws IOException {
        // Only the file name of keyFile is kept, so "/any/dir/id_rsa" becomes KEY_PATH/id_rsa.
        // Files.write with default options creates the file or overwrites an existing one.
        File file = new File(JschUtils.KEY_PATH, new File(keyFile).getName());
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), privateKey.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
