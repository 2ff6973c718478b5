/*
 * Generates a random update id with CommonUtils and logs it before returning it as a primitive
 * long.
 */
package kd.bos.mc.upgrade.self;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;

import org.slf4j.Logger;

/**
 * description: 升级ID通用工具类<br>
 */
public class UpdateIdUtils {

    private static final Logger logger = LoggerBuilder.gotLogger(UpdateIdUtils.class);

    public static long genUpdateId() {
        Long updateId = CommonUtils.createRandomID();
        logger.info("generate updateId {}", updateId);
        return updateId;
    }
}
