// Stand-in for the host platform's kd.bos.form.operate.formop.NewEntry operation (adds an entry row).
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
