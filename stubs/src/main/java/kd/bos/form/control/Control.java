// Stand-in for the host platform's kd.bos.form.control.Control: a control of a form, by key, with the listeners
// plug-ins add to it (the form host calls them).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {

    protected String key;
    protected IFormView view;
    /** Listeners added to this control (click, item click, upload, row, cell, F7, list...). */
    protected final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public List<Object> getListeners() {
        return listeners;
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        listeners.add(listener);
    }

    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
        listeners.add(listener);
    }

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        listeners.add(listener);
    }
}
