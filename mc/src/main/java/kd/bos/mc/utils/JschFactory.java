/*
 * Creates an SSH helper for a machine and connects it. It uses the machine's key file and stored
 * private key when key-file login is set, and the plain connect otherwise.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.JSchException;

import java.io.IOException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;

/**
 * 按机器信息创建已连接的ssh客户端，用完由调用方disConnect
 */
public class JschFactory {

    private JschFactory() {
    }

    public static JschUtils getJschUtils(Machine machine) {
        JschUtils jschUtils = new JschUtils(machine);
        try {
            if (machine.isUsekeyfile()) {
                jschUtils.connect(machine.getKeyfile(), MachineService.getPrivateKey(machine.getName()));
            } else {
                jschUtils.connect();
            }
        } catch (JSchException | IOException e) {
            // Closes the half-opened session before throwing, so callers receive either a
            // connected helper or a KDException with code 701 naming the IP and port.
            jschUtils.disConnect();
            throw new KDException(e, new ErrorCode("701", "连接机器[%s:%s]失败：%s"), machine.getIp(), machine.getPort(), e.getMessage());
        }
        return jschUtils;
    }
}
