// Stand-in for the host platform's kd.bos.list.BillList: the grid of a list form, its rows and selection.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.ListExpandListener;
import kd.bos.list.events.CreateListDataProviderListener;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private DynamicObjectCollection pageData = new DynamicObjectCollection();
    private Runnable refresher = this::loadByProvider;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The form host sets the selection (the rows a user ticked; the first is focused). */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
        focusRowPkId = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
    }

    /** The entry whose rows the list shows ("" for the head). */
    public String getEntryEntity() {
        return "";
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void clearSelection() {
        setSelectedRows(new ListSelectedRowCollection());
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }

    public void setPageData(DynamicObjectCollection pageData) {
        this.pageData = pageData;
    }

    public void setRefresher(Runnable refresher) {
        this.refresher = refresher;
    }

    public void refresh() {
        refresher.run();
    }

    public void refreshData() {
        refresher.run();
    }

    /** A list inside a form: the rows come from the provider its listener creates. */
    private void loadByProvider() {
        for (Object l : listeners) {
            if (l instanceof CreateListDataProviderListener) {
                BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, null);
                ((CreateListDataProviderListener) l).createListDataProvider(args);
                if (args.getListDataProvider() != null) {
                    pageData = args.getListDataProvider().getData(0, 10000);
                }
            }
        }
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        listeners.add(listener);
    }

    public void addListExpandListener(ListExpandListener listener) {
        listeners.add(listener);
    }
}
