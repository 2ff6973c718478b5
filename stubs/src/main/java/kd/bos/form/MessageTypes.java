// Stand-in for the host platform's kd.bos.form.MessageTypes.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
