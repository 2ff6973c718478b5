// Stand-in for the host platform's kd.bos.form.field.events.ListExpandListener.
package kd.bos.form.field.events;

public interface ListExpandListener {

    void expandClick(ListExpandEvent evt);
}
