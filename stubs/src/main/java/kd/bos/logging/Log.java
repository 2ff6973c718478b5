// Stand-in for the host platform's kd.bos.logging.Log: a thin face over slf4j.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable e);
}
