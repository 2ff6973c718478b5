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

/**
 * 机器信息（mc_machine_entity）
 */
public class MachineService {

    private static final String ENTITY_NAME = "mc_machine_entity";

    private MachineService() {
    }

    /**
     * @return 机器，不存在时为null
     */
    public static Machine getMachineById(long id) {
        DynamicObject machine = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                "name,ip,port,loginuser,loginpassword,usekeyfile,keyfile", new QFilter[]{new QFilter("id", "=", id)});
        return Objects.isNull(machine) ? null : new Machine(machine);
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
        File file = new File(JschUtils.KEY_PATH, new File(keyFile).getName());
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), privateKey.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
