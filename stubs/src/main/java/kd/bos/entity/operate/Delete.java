// Stand-in for the host platform's kd.bos.entity.operate.Delete operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
