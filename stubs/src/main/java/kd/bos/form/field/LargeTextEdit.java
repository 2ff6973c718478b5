// Stand-in for the host platform's kd.bos.form.field.LargeTextEdit: a long text whose full value sits in "<key>_tag".
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {

    public String getTagFieldKey() {
        return key + "_tag";
    }
}
