// Stand-in for the host platform's kd.bos.form.control.Toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
