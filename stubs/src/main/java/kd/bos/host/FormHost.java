// Stand-in for the host platform's form host: opens a form by its id, the way the platform does (metadata from
// forms/<formId>.json, model new or loaded by id from the store, plug-ins created and their life cycle called).
package kd.bos.host;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public class FormHost {

    /** Opens a form with new data. */
    public static HostView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    /** Opens a form on a stored record. */
    public static HostView open(String formId, Object pkId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.EDIT);
        return open(p, null);
    }

    /** Opens the list of an entity. */
    public static HostView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return open(p, null);
    }

    public static HostView open(FormShowParameter param, HostView parent) {
        HostView view = new HostView(param, parent);
        view.open();
        return view;
    }
}
