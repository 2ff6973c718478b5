// Stand-in for the host platform's kd.bos.form.control.EntryGrid: the grid of an entry, with its selection.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final EntryState entryState = new EntryState();
    private final java.util.List<kd.bos.entity.report.CellStyle> cellStyles = new java.util.ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int... rows) {
        entryState.selectedRows = rows;
        entryState.focusRow = rows.length == 0 ? -1 : rows[0];
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public static class EntryState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
