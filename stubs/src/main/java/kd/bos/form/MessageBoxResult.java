// Stand-in for the host platform's kd.bos.form.MessageBoxResult ("OK" answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel
}
