// Stand-in for the host platform's kd.bos.list.ListFilterParameter: the filters a list opens with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();

    public ListFilterParameter() {
    }

    /**
     * The orderBy argument is dropped in this stub, while the platform's class keeps it as the
     * sort order of the list it opens.
     */
    public ListFilterParameter(QFilter filter, String orderBy) {
        setFilter(filter);
    }

    public void setFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
