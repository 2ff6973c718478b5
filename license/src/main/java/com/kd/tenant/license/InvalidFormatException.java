/*
 * Checked exception for malformed input whose getMessage appends the message of a wrapped
 * throwable, kept in its own field rather than as the standard cause, so getCause does not return
 * it.
 */
package com.kd.tenant.license;

public class InvalidFormatException extends Exception
{
    private Throwable sourceObject;

    public InvalidFormatException()
    {
        super("Invalid Format File!");
    }

    public InvalidFormatException(String msg) {
        super(msg);
    }

    public InvalidFormatException(String msg, Throwable ex)
    {
        super(msg);
        this.sourceObject = ex;
    }

    public InvalidFormatException(Throwable ex)
    {
        // ex must not be null, since its message is read here.
        super(ex.getMessage());
        this.sourceObject = ex;
    }

    public String getMessage()
    {
        String msg = super.getMessage();
        if (this.sourceObject != null) {
            msg = msg + "\n Caused by " + this.sourceObject.getMessage();
        }
        return msg;
    }
}
