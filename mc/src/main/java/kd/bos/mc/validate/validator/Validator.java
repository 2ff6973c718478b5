/*
 * Declares one no-argument validate call whose result type each validator chooses.
 */
package kd.bos.mc.validate.validator;

public interface Validator<R> {

    R validate();

}
