// Stand-in for the host platform's kd.bos.logging.LogFactory: hands out slf4j-backed logs.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void warn(String msg) {
                logger.warn(msg);
            }

            public void error(String msg) {
                logger.error(msg);
            }

            public void error(String msg, Throwable e) {
                logger.error(msg, e);
            }
        };
    }
}
