// Stand-in for the host platform's kd.bos.form.field.DecimalEdit.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
