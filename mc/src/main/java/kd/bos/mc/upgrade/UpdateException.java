/*
 * Unchecked exception that carries only a message, thrown by upgrade helpers such as BGUtils.
 */
package kd.bos.mc.upgrade;

/**
 * 升级相关的业务异常
 */
public class UpdateException extends RuntimeException {

    private static final long serialVersionUID = -2618233474125071522L;

    public UpdateException(String message) {
        super(message);
    }
}
