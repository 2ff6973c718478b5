/*
 * Implements Validator with a list of ValidateResult as its result type.
 */
package kd.bos.mc.validate.validator;

import java.util.List;

import kd.bos.mc.validate.ValidateResult;

public class UploadValidator implements Validator<List<ValidateResult>> {
    @Override
    public List<ValidateResult> validate() {
        return null;
    }
}
