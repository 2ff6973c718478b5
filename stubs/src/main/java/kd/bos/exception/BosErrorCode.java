// Stand-in for the host platform's kd.bos.exception.BosErrorCode: the error codes the code names.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode configRedisConfig = new ErrorCode("bos.configRedisConfig", "redis config error: %s");
}
