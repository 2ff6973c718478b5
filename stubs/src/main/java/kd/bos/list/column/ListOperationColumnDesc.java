// Stand-in for the host platform's kd.bos.list.column.ListOperationColumnDesc: a list's operation column.
package kd.bos.list.column;

public class ListOperationColumnDesc {

    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
