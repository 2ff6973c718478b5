/*
 * Holds a validation error's code, message and solution text, and formats the code and message for
 * display.
 */
package kd.bos.mc.validate;

import java.io.Serializable;

/**
 * 校验错误码：编码、描述及解决方案（链接）
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 2385216306947617201L;

    private String errorCode;
    private String message;
    private String solution;

    public ErrorCode(String errorCode, String message) {
        // The two-argument form stores an empty solution.
        this(errorCode, message, "");
    }

    public ErrorCode(String errorCode, String message, String solution) {
        this.errorCode = errorCode;
        this.message = message;
        // A null solution is stored as "", so getSolution never returns null.
        this.solution = solution == null ? "" : solution;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getSolution() {
        return solution;
    }

    /**
     * 界面显示的描述，如 [MC-001-005]集群下无启用数据中心。
     */
    public String getFormatMessage() {
        // For code "E1" and message "bad" this gives "[E1]bad".
        return String.format("[%s]%s", errorCode, message);
    }
}
