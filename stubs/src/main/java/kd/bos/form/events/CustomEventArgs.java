// Stand-in for the host platform's kd.bos.form.events.CustomEventArgs.
package kd.bos.form.events;

public class CustomEventArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private String key;
    private String eventName;
    private String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
