// Stand-in for the host platform's kd.bos.algo.DataSet: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Groups the rows not read yet by the given fields. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows.subList(next, rows.size()), fields);
    }

    @Override
    public void close() {
    }
}
