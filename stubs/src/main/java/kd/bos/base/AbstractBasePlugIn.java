// Stand-in for the host platform's kd.bos.base.AbstractBasePlugIn: the form plug-in base of base-data forms.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
