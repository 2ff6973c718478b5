/*
 * Immutable connection details of one machine, built either from explicit values or from a machine
 * DynamicObject, with every field final and exposed only through getters.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 机器信息，密码为加密后的值
 */
public class Machine {

    private final String name;
    private final String ip;
    private final int port;
    private final String username;
    private final String password;
    /**
     * Stored alongside password and keyfile; this class does not choose between them.
     */
    private final boolean usekeyfile;
    private final String keyfile;

    public Machine(String name, String ip, int port, String username, String password, boolean usekeyfile, String keyfile) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.usekeyfile = usekeyfile;
        this.keyfile = keyfile;
    }

    public Machine(DynamicObject machine) {
        // Record keys differ from field names only for the login pair: loginuser fills username
        // and loginpassword fills password.
        this(machine.getString("name"), machine.getString("ip"), machine.getInt("port"), machine.getString("loginuser"),
                machine.getString("loginpassword"), machine.getBoolean("usekeyfile"), machine.getString("keyfile"));
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUsekeyfile() {
        return usekeyfile;
    }

    public String getKeyfile() {
        return keyfile;
    }
}
