// Stand-in for the host platform's data model of an open form: one DynamicObject, its entries by key, and the
// propertyChanged calls to the form's plug-ins when a value changes (not between beginInit and endInit).
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class HostModel implements IDataModel {

    private final HostView view;
    private DynamicObject data;
    private boolean dataChanged;
    private int init;
    private final Map<String, Integer> currentRows = new HashMap<>();

    HostModel(HostView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        // a field of an entry: the value on the entry's current row
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
        DynamicProperty property = target.getDataEntityType().getProperty(key);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (Objects.equals(old, now)) {
            return;
        }
        dataChanged = true;
        if (init == 0) {
            DynamicProperty p = property != null ? property : new DynamicProperty(key, "any", null, null);
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, old, now)}));
        }
    }

    /** The entry holding a field, or null for a field of the head. */
    String entryOf(String key) {
        if (data.getDataEntityType().getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : data.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind()) && p.getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub, which hands back the same object either way, while
        // on the platform the flag decides whether the entry rows come with the data entity.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return data.getDynamicObjectCollection(key);
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String key) {
        return currentRows.getOrDefault(key, getEntryRowCount(key) == 0 ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    @Override
    public int createNewEntryRow(String key) {
        // This stub only appends the row and moves the current row to it, firing no row events,
        // while on the platform adding an entry row raises the plug-ins' afterAddRow event.
        getEntryEntity(key).addNew();
        int row = getEntryRowCount(key) - 1;
        currentRows.put(key, row);
        dataChanged = true;
        return row;
    }

    @Override
    public int createNewEntryRow(String key, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(key);
        DynamicObject newRow = rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType());
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, newRow);
        resequence(rows);
        currentRows.put(key, at);
        dataChanged = true;
        return at;
    }

    @Override
    public void deleteEntryRow(String key, int row) {
        // No row events reach the plug-ins here, while the platform raises beforeDeleteRow and
        // afterDeleteRow around a deletion.
        getEntryEntity(key).remove(row);
        resequence(getEntryEntity(key));
        currentRows.remove(key);
        dataChanged = true;
    }

    /** Like the platform, the rows' seq follows their position after a row is inserted or deleted. */
    private static void resequence(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        currentRows.remove(key);
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
