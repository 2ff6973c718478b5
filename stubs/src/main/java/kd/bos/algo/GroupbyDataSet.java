// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet: groups the rows of a DataSet by key fields and
// aggregates a field per group; finish() gives one row per group (keys, then the aggregates), in first-seen order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final List<Row> rows;
    private final String[] keys;
    private final List<Object[]> aggs = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] keys) {
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        aggs.add(new Object[] {function, field, alias});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<List<Object>, Object[]> values = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row.get(k));
            }
            Object[] aggValues = values.computeIfAbsent(key, x -> {
                Map<String, Object> group = new LinkedHashMap<>();
                for (int i = 0; i < keys.length; i++) {
                    group.put(keys[i], x.get(i));
                }
                groups.put(x, group);
                Object[] init = new Object[aggs.size()];
                for (int i = 0; i < init.length; i++) {
                    init[i] = ((CustomAggFunction) aggs.get(i)[0]).newAggValue();
                }
                return init;
            });
            for (int i = 0; i < aggs.size(); i++) {
                aggValues[i] = ((CustomAggFunction) aggs.get(i)[0]).addValue(aggValues[i], row.get((String) aggs.get(i)[1]));
            }
        }
        List<Row> result = new ArrayList<>();
        groups.forEach((key, group) -> {
            for (int i = 0; i < aggs.size(); i++) {
                group.put((String) aggs.get(i)[2], ((CustomAggFunction) aggs.get(i)[0]).getResult(values.get(key)[i]));
            }
            result.add(new Row(group));
        });
        return new DataSet(result);
    }
}
