/*
 * Read-only snapshot of a cluster record, copied field by field from a DynamicObject in the
 * constructor and exposed only through getters. Referenced machine records are turned into Machine
 * objects at the same moment from the values read then, so later edits to the DynamicObject do not
 * show here.
 */
package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * 集群信息
 */
public class Environment {

    private Long id;
    private String name;
    private String envNumber;
    private boolean isusekdcloud;
    private String service_url;
    private Machine appstore_machine;
    private String appstore_machine_path;
    private String appstore_machine_url;
    private Machine static_rs_machine;
    private String static_rs_machine_path;
    private String kdcloud_region;
    private String kdcloud_pid;
    private String kdcloud_cname;
    private String kdcloud_xconsoleukey;
    private String kdcloud_xapiclientid;
    private String kdcloud_xapiclientsecret;

    public Environment(DynamicObject env) {
        this.id = env.getLong("id");
        Object name = env.get("name");
        // A multilingual name is reduced to the single string that getLocaleValue returns, any
        // other value uses toString, and a missing name stays null.
        this.name = name instanceof OrmLocaleValue ? ((OrmLocaleValue) name).getLocaleValue()
                : (name == null ? null : name.toString());
        this.envNumber = env.getString("number");
        this.isusekdcloud = env.getBoolean("isusekdcloud");
        this.service_url = env.getString("serviceurl");
        // Each machine reference is optional. An empty reference leaves the field null instead of
        // building a Machine, so callers of getAppstore_machine and getStatic_rs_machine must
        // check for null.
        DynamicObject appStore = env.getDynamicObject("appstoremachine");
        this.appstore_machine = appStore == null ? null : new Machine(appStore);
        // Property keys do not follow the field names: path and url belong to the app store
        // machine, and static_rs_path goes with static_rs_machine.
        this.appstore_machine_path = env.getString("path");
        this.appstore_machine_url = env.getString("url");
        DynamicObject staticRs = env.getDynamicObject("static_rs_machine");
        this.static_rs_machine = staticRs == null ? null : new Machine(staticRs);
        this.static_rs_machine_path = env.getString("static_rs_path");
        // The kdcloud_ fields are read from the unprefixed keys region, pid, cname, xconsoleukey,
        // xapiclientid and xapiclientsecret.
        this.kdcloud_region = env.getString("region");
        this.kdcloud_pid = env.getString("pid");
        this.kdcloud_cname = env.getString("cname");
        this.kdcloud_xconsoleukey = env.getString("xconsoleukey");
        this.kdcloud_xapiclientid = env.getString("xapiclientid");
        this.kdcloud_xapiclientsecret = env.getString("xapiclientsecret");
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEnvNumber() {
        return envNumber;
    }

    public boolean getIsusekdcloud() {
        return isusekdcloud;
    }

    public String getService_url() {
        return service_url;
    }

    public Machine getAppstore_machine() {
        return appstore_machine;
    }

    public String getAppstore_machine_path() {
        return appstore_machine_path;
    }

    public String getAppstore_machine_url() {
        return appstore_machine_url;
    }

    public Machine getStatic_rs_machine() {
        return static_rs_machine;
    }

    public String getStatic_rs_machine_path() {
        return static_rs_machine_path;
    }

    public String getKdcloud_region() {
        return kdcloud_region;
    }

    public String getKdcloud_pid() {
        return kdcloud_pid;
    }

    public String getKdcloud_cname() {
        return kdcloud_cname;
    }

    public String getKdcloud_xconsoleukey() {
        return kdcloud_xconsoleukey;
    }

    public String getKdcloud_xapiclientid() {
        return kdcloud_xapiclientid;
    }

    public String getKdcloud_xapiclientsecret() {
        return kdcloud_xapiclientsecret;
    }
}
