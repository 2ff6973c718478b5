// Stand-in for the host platform's kd.bos.form.control.Button.
package kd.bos.form.control;

public class Button extends Control {
}
