/*
 * Types of server that hold a patch repository, each with an int code and a display name; the
 * codes run from 1 to 3 in declaration order.
 */
package kd.bos.mc.common.enums;

/**
 * 补丁仓库所在服务器类型
 */
public enum ServerType {
    WINDOW(1, "Windows"),
    NGINX(2, "Nginx"),
    LINUX(3, "Linux");

    private int code;

    private String name;

    ServerType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
