/*
 * Checked exception that carries a numeric licence error code. The message is the code text in
 * brackets, optionally followed by a label, and getMessage adds the cause's message on a new line.
 */
package com.kd.tenant.license;

/**
 * 许可文件错误：1000 内容格式错误，1001 无法获取内容，1002 系统时间早于上次运行时间
 */
public class LicenseFileErrorException extends Exception {

    private final int code;

    public LicenseFileErrorException(int code) {
        this(code, null, null);
    }

    public LicenseFileErrorException(int code, String label) {
        this(code, label, null);
    }

    public LicenseFileErrorException(int code, Throwable ex) {
        this(code, null, ex);
    }

    public LicenseFileErrorException(int code, String label, Throwable ex) {
        // Example: code 1000 with the label "REG" gives "[1000]许可文件内容错误: REG"; an unknown code
        // such as 1234 gives "[1234]许可文件错误".
        super(getCodeMessage(code) + (label == null ? "" : ": " + label), ex);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        String msg = super.getMessage();
        if (getCause() != null) {
            msg = msg + "\n Caused by " + getCause().getMessage();
        }
        return msg;
    }

    private static String getCodeMessage(int code) {
        switch (code) {
            case 1000:
                return "[1000]许可文件内容错误";
            case 1001:
                return "[1001]许可文件读取失败";
            case 1002:
                return "[1002]系统时间早于许可上次运行时间";
            default:
                return "[" + code + "]许可文件错误";
        }
    }
}
