// Stand-in for the host platform's kd.bos.entity.operate.Donothing operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
