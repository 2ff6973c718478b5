// Stand-in for the host platform's KSQL translation error.
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {

    public SqlTranslateException(String message) {
        super(message);
    }
}
