/*
 * Base for API handlers whose public annotated fields are filled from the request map by
 * beforeCustomService; a failure leaves a message in errorMessage, and static helpers wrap results
 * into ApiResult.
 */
package kd.bos.mc.api;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;

/**
 * 管理中心接口基类
 */
public abstract class McApiService {

    /**
     * Only set on failure and never cleared, so after a success it may still hold an earlier
     * message.
     */
    private String errorMessage;

    public abstract ApiResult doCustomService(Map<String, Object> params);

    /**
     * 将请求参数填入带有McApiParam的public字段
     *
     * @return 必填参数齐全时为true，否则错误信息见getErrorMessage
     */
    public boolean beforeCustomService(Map<String, Object> params) {
        // getFields covers public fields only, inherited ones included; annotated non-public
        // fields are ignored.
        for (Field field : getClass().getFields()) {
            McApiParam param = field.getAnnotation(McApiParam.class);
            if (param == null) {
                continue;
            }
            String name = param.name().isEmpty() ? field.getName() : param.name();
            Object value = params == null ? null : params.get(name);
            // Null or blank-after-trim counts as missing: a required one stops with an error, an
            // optional one keeps its current value.
            if (Objects.isNull(value) || value.toString().trim().isEmpty()) {
                if (param.notNull()) {
                    errorMessage = String.format("参数%s不能为空", name);
                    return false;
                }
                continue;
            }
            try {
                // String fields receive toString of any value; other types need a compatible
                // value, e.g. the text 5 into an int field throws IllegalArgumentException,
                // reported as a format error.
                field.set(this, field.getType() == String.class ? value.toString() : value);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                errorMessage = String.format("参数%s格式错误", name);
                return false;
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public static ApiResult error(String message) {
        return ApiResult.fail(message);
    }

    public static ApiResult error(int code, String message) {
        ApiResult result = ApiResult.fail(message);
        result.setErrorCode(String.valueOf(code));
        return result;
    }

    public static ApiResult success(Object data) {
        return ApiResult.success(data);
    }

    public static ApiResult success(String message, Object data) {
        ApiResult result = ApiResult.success(data);
        result.setMessage(message);
        return result;
    }
}
