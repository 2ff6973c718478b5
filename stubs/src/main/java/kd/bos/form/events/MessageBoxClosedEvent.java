// Stand-in for the host platform's kd.bos.form.events.MessageBoxClosedEvent.
package kd.bos.form.events;

public class MessageBoxClosedEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private String callBackId;
    private kd.bos.form.MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, kd.bos.form.MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public kd.bos.form.MessageBoxResult getResult() {
        return result;
    }
}
