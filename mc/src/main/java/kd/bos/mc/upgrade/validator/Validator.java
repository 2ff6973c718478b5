/*
 * Base of a composable validation chain.
 */
package kd.bos.mc.upgrade.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传校验链：先执行自身校验，再依次执行追加的校验，不通过时抛出异常
 */
public abstract class Validator {

    private final List<Validator> validators = new ArrayList<>();

    /**
     * Returns this, so calls chain as a.add(b).add(c).
     */
    public Validator add(Validator validator) {
        validators.add(validator);
        return this;
    }

    public void validate() {
        // The validator's own check runs before the added ones, and the first exception stops the
        // chain. Added validators run their own children too, which gives a depth-first order.
        doValidate();
        validators.forEach(Validator::validate);
    }

    protected abstract void doValidate();
}
