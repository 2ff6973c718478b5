// Stand-in for the host platform's kd.bos.form.events.ClosedCallBackEvent.
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
