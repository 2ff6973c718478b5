// Stand-in for the host platform's kd.bos.form.events.BeforeCreateListDataProviderArgs.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private kd.bos.mvc.list.ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source, kd.bos.mvc.list.ListDataProvider listDataProvider) {
        super(source);
        this.listDataProvider = listDataProvider;
    }

    public kd.bos.mvc.list.ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(kd.bos.mvc.list.ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
