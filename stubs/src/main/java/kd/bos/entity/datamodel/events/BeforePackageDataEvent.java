// Stand-in for the host platform's kd.bos.entity.datamodel.events.BeforePackageDataEvent.
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private kd.bos.dataentity.entity.DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, kd.bos.dataentity.entity.DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getPageData() {
        return pageData;
    }
}
