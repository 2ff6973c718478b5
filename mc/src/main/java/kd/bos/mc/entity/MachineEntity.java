/*
 * Constant field keys of the machine entity, for reading or writing its records by name.
 */
package kd.bos.mc.entity;

/**
 * Field keys of the machine entity.
 */
public class MachineEntity {
    /**
     * Changing any value here changes which stored field every user of that constant addresses.
     */
    public static final String ENTITY_NAME = "mc_machine_entity";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String LOGIN_USER = "loginuser";
    public static final String LOGIN_PASSWORD = "loginpassword";
    public static final String USE_KEY_FILE = "usekeyfile";
    public static final String KEY_FILE = "keyfile";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    public static final String MASTER_ID = "masterid";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
}
