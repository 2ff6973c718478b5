/*
 * Unchecked exception carrying the message for an upload or patch validation failure.
 */
package kd.bos.mc.upload;

/**
 * 补丁上传异常
 */
public class UploadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UploadException(String message) {
        super(message);
    }
}
