/*
 * Holds the outcome of one validation check: a status code (Success, Warning or Failed), a
 * matching Chinese display label, the child check it belongs to, and an optional error code. Each
 * static factory sets the code and label together, and errorCode returns the same instance, so
 * validators chain it straight onto a factory call.
 */
package kd.bos.mc.validate;

import java.io.Serializable;

import kd.bos.mc.common.enums.ValidateChildType;

public class ValidateResult implements Serializable {
    public static final String CODE_SUCCESS = "Success";
    public static final String CODE_WARNING = "Warning";
    public static final String CODE_FAILED = "Failed";
    private static final long serialVersionUID = -5165353696531690794L;
    /**
     * Holds one of the CODE_ constants rather than a boolean. setSuccess changes only this field
     * and leaves state as the factory set it.
     */
    private String success;
    private String state;
    private ErrorCode errorCode;
    private ValidateChildType childType;

    public static ValidateResult success(ValidateChildType childType) {
        ValidateResult result = new ValidateResult();
        result.success = CODE_SUCCESS;
        result.state = "成功";
        result.childType = childType;
        return result;
    }

    public static ValidateResult warning(ValidateChildType childType) {
        ValidateResult result = new ValidateResult();
        result.success = CODE_WARNING;
        result.state = "成功(有警告)";
        result.childType = childType;
        return result;
    }

    public static ValidateResult failed(ValidateChildType childType) {
        ValidateResult result = new ValidateResult();
        result.success = CODE_FAILED;
        result.state = "失败";
        result.childType = childType;
        return result;
    }

    /**
     * Returns this so the call can follow a factory. Passing null leaves the result without an
     * error code.
     */
    public ValidateResult errorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public ValidateChildType getChildType() {
        return childType;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getState() {
        return state;
    }

}
