// Stand-in for the host platform's kd.bos.form.plugin.IFormPlugin: a form plug-in the form host calls.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);
}
