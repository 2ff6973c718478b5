/*
 * Hands out an SLF4J logger named after the given class.
 */
package kd.bos.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理中心日志
 */
public class LoggerBuilder {

    private LoggerBuilder() {
    }

    public static Logger gotLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
