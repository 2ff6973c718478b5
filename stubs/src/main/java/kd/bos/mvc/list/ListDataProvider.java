// Stand-in for the host platform's kd.bos.mvc.list.ListDataProvider: gives a list its rows, a page at a time,
// from the in-memory store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.FormMeta;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private DynamicObjectType entityType = new DynamicObjectType("list");
    private QFilter[] filters = new QFilter[0];
    private final QueryResult queryResult = new QueryResult();

    /** Called by the list host before it asks for data. */
    public void setQuery(String entity, QFilter[] filters) {
        this.entityType = FormMeta.entityType(entity);
        this.filters = filters;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = EntityStore.load(entityType.getName(), filters);
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        page.addAll(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + limit)));
        queryResult.setDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }

    public static class QueryResult {
        private long dataCount;
        private long billDataCount;
        private DynamicObjectCollection collection;

        public void setDataCount(long dataCount) {
            this.dataCount = dataCount;
        }

        public void setBillDataCount(long billDataCount) {
            this.billDataCount = billDataCount;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}
